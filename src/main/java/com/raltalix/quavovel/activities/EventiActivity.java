/*
 * Lets the user pick the event the app runs on. caricaEventi downloads the list off the main
 * thread, sorts it by event date in the direction set by EVENTI_LIST_ASC, and installs an
 * EventiContentAdapter that the search box filters. entraConCodice looks up a single event by a
 * typed code. Both paths end in scegliEvento, which asks for a password when the event needs one.
 * apriEvento then stores the new event id and restarts the app from SplashActivity on a fresh
 * task.
 */
package com.raltalix.quavovel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.ui.adapters.EventiContentAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lista degli eventi (app multi-evento): ricerca per nome, ingresso con il codice dell'evento se
 * EVENT_CODE, password per gli eventi privati; l'evento scelto diventa l'evento dell'app e si
 * riparte dallo SplashActivity.
 */
public class EventiActivity extends DeaActivity {

    /**
     * Null until caricaEventi's onPostExecute runs, and replaced with a new adapter on each load
     * rather than updated.
     */
    private EventiContentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_eventi);

        // A subclass can override mostraCodiceEvento to show or hide the code entry independently
        // of the config flag.
        if (mostraCodiceEvento())
            findViewById(R.id.llCodiceEvento).setVisibility(View.VISIBLE);

        ListView lvEventi = (ListView) findViewById(R.id.lvEventi);
        lvEventi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition asks the current adapter, so while a search filter is active
                // the position refers to the filtered rows, not to the downloaded list.
                scegliEvento((Evento) parent.getItemAtPosition(position));
            }
        });

        EditText etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                // Guards against typing that happens before the first adapter exists.
                if (adapter != null)
                    adapter.getFilter().filter(s);
            }
        });

        caricaEventi();
    }

    protected boolean mostraCodiceEvento() {
        return ConfigConstants.EVENT_CODE;
    }

    private void caricaEventi() {
        final ProgressDialog progress = Utility.showWaitDialog(this, true);
        new AsyncTask<Void, Void, List<Evento>>() {
            @Override
            protected List<Evento> doInBackground(Void... params) {
                try {
                    List<Evento> eventi = ContentDownloader.readEventi();
                    if (eventi != null) {
                        Collections.sort(eventi, new Comparator<Evento>() {
                            @Override
                            public int compare(Evento a, Evento b) {
                                // Compares event dates, and the sign is flipped when
                                // EVENTI_LIST_ASC is false; for example, events on day 1 and day 5
                                // come out as day 5, then day 1.
                                int c = a.getDataEvento().compareTo(b.getDataEvento());
                                return ConfigConstants.EVENTI_LIST_ASC ? c : -c;
                            }
                        });
                    }
                    return eventi;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Evento> eventi) {
                progress.dismiss();
                if (eventi == null) {
                    Utility.showAlert(EventiActivity.this, R.string.download_error);
                    // After the alert the screen still gets an adapter over an empty list, so the
                    // empty-state label shows and the search listener has an adapter to filter.
                    eventi = new ArrayList<Evento>();
                }
                adapter = new EventiContentAdapter(EventiActivity.this, R.layout.com_raltalix_eventi_row_layout, eventi);
                ((ListView) findViewById(R.id.lvEventi)).setAdapter(adapter);
                findViewById(R.id.tvNessunEvento).setVisibility(eventi.isEmpty() ? View.VISIBLE : View.GONE);
                // The search box appears only when there are more than 10 events: 10 events hide
                // it and 11 show it.
                findViewById(R.id.etSearch).setVisibility(eventi.size() > 10 ? View.VISIBLE : View.GONE);
            }
        }.execute();
    }

    /**
     * Has the public View-argument shape that a layout onClick attribute requires; a blank or
     * whitespace-only code returns before any dialog or request.
     */
    public void entraConCodice(View v) {
        final String codice = ((EditText) findViewById(R.id.etCodiceEvento)).getText().toString().trim();
        if (codice.isEmpty())
            return;
        final ProgressDialog progress = Utility.showWaitDialog(this, true);
        new AsyncTask<Void, Void, Evento>() {
            @Override
            protected Evento doInBackground(Void... params) {
                try {
                    // A null from readEvento, or any exception caught below, ends in the
                    // wrong-code alert in onPostExecute.
                    return ContentDownloader.readEvento(codice);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Evento evento) {
                progress.dismiss();
                if (evento == null)
                    Utility.showAlert(EventiActivity.this, R.string.eventi_codice_errato);
                else
                    scegliEvento(evento);
            }
        }.execute();
    }

    /**
     * Un evento privato con password la chiede, come DeaActivity.cambioEvento.
     */
    private void scegliEvento(final Evento evento) {
        // A password is asked only when the event is private and its stored password is not blank;
        // a private event with an empty password opens directly.
        if (evento.isEventoPrivato() && evento.getPassword() != null && evento.getPassword().trim().length() > 0) {
            final EditText etPassword = new EditText(this);
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etPassword.setHint(R.string.insert_password);

            new AlertDialog.Builder(this)
                    .setTitle(evento.getDenominazioneConLinguaDefault())
                    .setMessage(R.string.insert_password)
                    .setCancelable(true)
                    .setView(etPassword)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String password = etPassword.getText().toString();
                            // The comparison ignores case, so typing "abc" matches a stored "ABC";
                            // the typed text, not the stored one, is then saved in preferences
                            // before the event opens.
                            if (password.trim().length() > 0 && password.equalsIgnoreCase(evento.getPassword())) {
                                getQuavovelContext().getPrefHelper().eventPassword(password);
                                apriEvento(evento);
                            } else {
                                Utility.showToast(EventiActivity.this, getString(R.string.invalid_password));
                            }
                            // Dismissed in both outcomes; after a wrong password the toast shows
                            // and the user has to tap the event again.
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            apriEvento(evento);
        }
    }

    private void apriEvento(Evento evento) {
        // Lasciando un altro evento se ne chiude la sessione; da questa schermata caseLogout non
        // riapre lo splash.
        if (ApplicationData.ID_EVENTO() != evento.getId())
            OptionsActivity.caseLogout(this, true);

        // Set even when the chosen event is already the current one, and only after any logout of
        // the previous event.
        ApplicationData.ID_EVENTO(this, evento.getId());

        Intent i = new Intent(this, SplashActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, this one included,
        // so Back cannot return to the previous event's screens.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
