/*
 * Lists the event's participants sorted by name, with a name search, and a tap opens
 * ViewProfileActivity with the participant's id. EvtUserParticipantService.load fills
 * EvtUserParticipantsRepository. On both done and error, mostra copies and sorts the repository
 * data into partecipanti, and filtra refills the adapter from that list. The search box starts
 * hidden, is shown only for lists longer than ten, and each edit calls filtra on the current
 * sorted list.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.EvtUserParticipant;
import com.raltalix.quavovel.domain.services.EvtUserParticipantService;
import com.raltalix.quavovel.repositories.EvtUserParticipantsRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Partecipanti dell'evento (modulo USER_LIST, titolo nell'extra "TITLE"), con ricerca per nome;
 * un tocco apre il profilo (ViewProfileActivity, che li ritrova in EvtUserParticipantsRepository).
 */
public class PartecipantsActivity extends DeaActivity {

    /**
     * Sorted copy of the repository data; it is empty until the first callback, and mostra
     * replaces it each time.
     */
    private List<EvtUserParticipant> partecipanti = new ArrayList<EvtUserParticipant>();
    /**
     * Holds only the rows that match the current search, so list positions refer to this filtered
     * set.
     */
    private PartecipantiAdapter adapter;
    private EditText etSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_partecipants);

        String titolo = getIntent().getStringExtra("TITLE");
        if (titolo != null && !titolo.isEmpty())
            ((TextView) findViewById(R.id.tvTitoloList)).setText(titolo);

        adapter = new PartecipantiAdapter();
        ListView lvPartecipanti = (ListView) findViewById(R.id.lv_participants);
        lvPartecipanti.setAdapter(adapter);
        lvPartecipanti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PartecipantsActivity.this, ViewProfileActivity.class);
                // The adapter is indexed rather than partecipanti, because a search shrinks the
                // visible rows.
                intent.putExtra(ViewProfileActivity.PARAM_USER_ID, adapter.getItem(position).getId());
                startActivity(intent);
            }
        });

        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.setVisibility(View.GONE);
        etSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                filtra(s.toString());
            }
        });

        // Senza rete il servizio ripiega sull'ultima lista salvata e segnala l'errore.
        final ProgressDialog progress = Utility.showWaitDialog(this, true);
        EvtUserParticipantService.load(this, new AsyncCallback<Boolean>() {
            @Override
            public void done(Boolean result) {
                progress.dismiss();
                // The Boolean result is not used; the repository is read the same way whatever it
                // holds.
                mostra();
            }

            @Override
            public void error(Exception e) {
                progress.dismiss();
                mostra();
                // If the repository still has data after an error, the saved list shows without an
                // alert; the alert appears only when there is nothing to show.
                if (partecipanti.isEmpty())
                    Utility.showAlert(PartecipantsActivity.this, R.string.download_error);
            }
        });
    }

    private void mostra() {
        // Copied into a new list, so sorting does not reorder the repository's own list.
        partecipanti = new ArrayList<EvtUserParticipant>(EvtUserParticipantsRepository.instance().getData());
        Collections.sort(partecipanti, new Comparator<EvtUserParticipant>() {
            @Override
            public int compare(EvtUserParticipant a, EvtUserParticipant b) {
                // Lower-casing both names makes the order ignore case; for example, "anna" sorts
                // before "Bruno".
                return a.getFullName().toLowerCase().compareTo(b.getFullName().toLowerCase());
            }
        });
        etSearch.setVisibility(partecipanti.size() > 10 ? View.VISIBLE : View.GONE);
        // Reapplies any text already typed, so a reload keeps the current search.
        filtra(etSearch.getText().toString());
    }

    /**
     * Come la ricerca del networking: nome completo, senza accenti ne' maiuscole.
     */
    private void filtra(String testo) {
        // An empty search matches every name, because every string contains the empty string.
        String cerca = Utility.stripAccent(testo).toLowerCase();
        adapter.clear();
        for (EvtUserParticipant p : partecipanti) {
            // Both sides are accent-stripped and lower-cased, so typing "jose" finds "José".
            if (Utility.stripAccent(p.getFullName()).toLowerCase().contains(cerca))
                adapter.add(p);
        }
    }

    private class PartecipantiAdapter extends ArrayAdapter<EvtUserParticipant> {

        PartecipantiAdapter() {
            // Starts with its own empty list, which filtra fills through clear and add.
            super(PartecipantsActivity.this, 0, new ArrayList<EvtUserParticipant>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.com_raltalix_simple_tworow_layout, parent, false);
                // Theme background and text colour are set only when a row is inflated; recycled
                // rows keep them.
                v.setBackground(ThemeSettings.Cell.getBackgroundDrawable());
                Utility.setViewGroupTextColor((ViewGroup) v, ThemeSettings.Cell.textColor());
            }
            EvtUserParticipant p = getItem(position);

            ((TextView) v.findViewById(R.id.tvSimpleDescrizione)).setText(p.getFullName());
            TextView tvAzienda = (TextView) v.findViewById(R.id.tvSimpleDescrizione2);
            tvAzienda.setText(p.getFullAzienda());
            // An empty company hides the second line, so the name stands alone.
            tvAzienda.setVisibility(p.getFullAzienda().isEmpty() ? View.GONE : View.VISIBLE);

            ImageView ivImage = (ImageView) v.findViewById(R.id.ivSimpleIcon);
            View ivFaIcon = v.findViewById(R.id.ivFaIcon);
            String img = p.getPictureUrl();
            // Both views are toggled on every bind, because a recycled row may come from a
            // participant in the other case.
            if (!img.isEmpty()) {
                ivImage.setVisibility(View.VISIBLE);
                ivFaIcon.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(img, ivImage);
            } else {
                ivImage.setVisibility(View.GONE);
                ivFaIcon.setVisibility(View.VISIBLE);
            }
            return v;
        }
    }
}
