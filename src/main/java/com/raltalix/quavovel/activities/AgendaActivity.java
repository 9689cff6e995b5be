/*
 * Shows one module's agenda one day at a time. onCreate works out the module and title from the
 * intent, groups the module's appointments by calendar day into mGiorni, and wires the
 * previous/next buttons and row taps. It then opens the day that holds the requested appointment.
 * mostraGiorno is the one place that changes the day: it updates mGiorno, the heading, the arrows
 * and a fresh row adapter, and every listener reads mGiorno.
 */
package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.ui.adapters.AgendaListContentAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * The programme of an agenda module ("IdTipoOggetto", "titolo") one day at a time, with previous
 * and next day; "IdAppuntamento" opens the agenda of that appointment at its day. Rows come from
 * AgendaListContentAdapter (my agenda / calendar toggle, linked objects); a tap on a row with a
 * detail opens it.
 */
public class AgendaActivity extends DeaActivity {

    /**
     * Appointments split by day, in ascending time order. An inner list is created only when an
     * appointment is about to be added, so none is empty, and mostraGiorno relies on that when it
     * reads the first entry. mGiorno is the index of the day on screen.
     */
    private final List<List<Appuntamento>> mGiorni = new ArrayList<List<Appuntamento>>();
    private int mGiorno;
    private SimpleDateFormat mFormatoGiorno;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_agenda);
        getLayoutInflater().inflate(R.layout.com_raltalix_agenda_navigazione, (ViewGroup) findViewById(R.id.rlAgendaBackAndNext), true);

        long idTipoOggetto = getIntent().getLongExtra("IdTipoOggetto", 0);
        String titolo = getIntent().getStringExtra("titolo");
        // When an appointment is found, its module replaces the one from the intent. If no title
        // was passed, that module's name becomes the title.
        Appuntamento scelto = ApplicationData.findAppuntamentoInAgenda(getIntent().getLongExtra("IdAppuntamento", 0));
        if (scelto != null) {
            idTipoOggetto = scelto.getIdTipoOggetto();
            TipoOggetto to = ApplicationData.findTipoOggetto(idTipoOggetto);
            if (titolo == null && to != null)
                titolo = to.getNomeTipoOggetto();
        }

        TextView tvTitolo = (TextView) findViewById(R.id.tvTitolo);
        if (titolo != null) {
            tvTitolo.setText(titolo);
            tvTitolo.setTag("@@titolo");
        } else {
            tvTitolo.setVisibility(View.GONE);
        }

        // days as in the rows' times: in the event's time zone
        mFormatoGiorno = new SimpleDateFormat("dd MMMM yyyy");
        // The yyyyMMdd key decides which day an appointment belongs to. Giving both formatters the
        // same zone keeps the grouping and the heading in agreement.
        SimpleDateFormat chiave = new SimpleDateFormat("yyyyMMdd");
        if (ApplicationData.evento() != null && ApplicationData.evento().getTimeZoneIANA() != null) {
            TimeZone tz = TimeZone.getTimeZone(ApplicationData.evento().getTimeZoneIANADefault());
            mFormatoGiorno.setTimeZone(tz);
            chiave.setTimeZone(tz);
        }

        // The copy is sorted so that the appointments of one day are adjacent; unsorted, one day
        // could split into several groups. Example: two appointments on the same day give equal
        // keys and share a list, and one on the next day gets a new key, so mGiorni ends with two
        // lists.
        List<Appuntamento> agenda = new ArrayList<Appuntamento>(ApplicationData.findAgenda(idTipoOggetto));
        Collections.sort(agenda, new Comparator<Appuntamento>() {
            @Override
            public int compare(Appuntamento a1, Appuntamento a2) {
                return a1.getDataOra().compareTo(a2.getDataOra());
            }
        });
        String giorno = null;
        for (Appuntamento a : agenda) {
            String g = chiave.format(a.getDataOra());
            if (!g.equals(giorno)) {
                mGiorni.add(new ArrayList<Appuntamento>());
                giorno = g;
            }
            mGiorni.get(mGiorni.size() - 1).add(a);
        }

        findViewById(R.id.btnAgendaIndietro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostraGiorno(mGiorno - 1);
            }
        });
        findViewById(R.id.btnAgendaAvanti).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostraGiorno(mGiorno + 1);
            }
        });

        ListView lvAgenda = (ListView) findViewById(R.id.lvAgenda);
        lvAgenda.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is used as an index into the shown day's list, the same list
                // that was handed to the adapter.
                apriDettaglio(mGiorni.get(mGiorno).get(position));
            }
        });

        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

        // Finds the day and the position of the requested appointment. When there is none, mGiorno
        // keeps its default 0 and the first day opens at its top.
        int posizione = 0;
        for (int g = 0; g < mGiorni.size(); g++) {
            if (mGiorni.get(g).contains(scelto)) {
                mGiorno = g;
                posizione = mGiorni.get(g).indexOf(scelto);
            }
        }
        mostraGiorno(mGiorno);
        lvAgenda.setSelection(posizione);
    }

    private void mostraGiorno(int g) {
        // Out-of-range requests leave the screen unchanged, and so does any request while the
        // agenda is empty.
        if (g < 0 || g >= mGiorni.size())
            return;
        mGiorno = g;
        List<Appuntamento> appuntamenti = mGiorni.get(g);

        TextView tvGiorno = (TextView) findViewById(R.id.tvAgendaGiorno);
        tvGiorno.setText(mFormatoGiorno.format(appuntamenti.get(0).getDataOra()).toLowerCase());
        // INVISIBLE rather than GONE keeps the arrows' space, so the heading does not shift on the
        // first or last day.
        findViewById(R.id.btnAgendaIndietro).setVisibility(g > 0 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btnAgendaAvanti).setVisibility(g < mGiorni.size() - 1 ? View.VISIBLE : View.INVISIBLE);

        ListView lvAgenda = (ListView) findViewById(R.id.lvAgenda);
        lvAgenda.setAdapter(new AgendaListContentAdapter(this, R.layout.com_raltalix_agenda_row_layout, appuntamenti, this, handler));
    }

    /** An appointment's detail, as in my agenda: a message with its text, ratable if the module is. */
    private void apriDettaglio(Appuntamento app) {
        // A detail counts only if it has more than five visible characters once the HTML is
        // stripped and the text trimmed. For example, <p>Ok</p> leaves Ok, of length 2, and
        // nothing opens.
        if (app.getDettaglio() == null || Html.fromHtml(app.getDettaglio()).toString().trim().length() <= 5)
            return;
        Intent intent = new Intent(this, MessaggioActivity.class);
        intent.putExtra("subject", app.getTitolo() == null ? app.getTesto() : app.getTitolo());
        intent.putExtra("body", app.getDettaglio().trim());
        TipoOggetto to = ApplicationData.findTipoOggetto(app.getIdTipoOggetto());
        // The appointment id is passed only when the module has rating enabled.
        if (to != null && to.isRating())
            intent.putExtra("idAppuntamento", app.getId());
        startActivity(intent);
    }
}
