/*
 * The extras choose one of three modes. An "IdFunzione" above 0 lists that function's modules
 * through moduli. Otherwise the objects come from "idList", or from the list module named by
 * "titolo" found by moduloLista. In those last two modes the objects go to
 * Utility.buildObjectList, while module rows open through createIntentForTO and avviaActivity with
 * a usage statistic.
 */
package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.ui.adapters.TypefacedSimpleAdapter;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A home function's modules ("IdFunzione" > 0), each opened as from Home; the objects of "idList"
 * (comma-separated ids); or, with "IdFunzione" 0, the lists of the list module named "titolo".
 * Objects open through Utility's object list.
 */
public class TipoOggettoListaActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_oggetto_list);
        // The search field of the shared layout is not used on this screen.
        findViewById(R.id.etSearch).setVisibility(View.GONE);

        LinearLayout ll = (LinearLayout) findViewById(R.id.llOggettoListaBody);
        TextView tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
        tvTitolo.setTag("@@titolo");
        String titolo = getIntent().getStringExtra("titolo");
        String idList = getIntent().getStringExtra("idList");
        long idFunzione = getIntent().getLongExtra("IdFunzione", 0);

        if (idFunzione > 0) {
            Funzione funzione = null;
            // The loop does not stop at the first match, so with repeated ids the last function
            // wins. An unknown id leaves the title and the body empty.
            for (Funzione f : ApplicationData.getFunzioni()) {
                if (f.getId() == idFunzione)
                    funzione = f;
            }
            if (funzione != null) {
                tvTitolo.setText(funzione.getNome());
                moduli(ll, funzione);
            }
        } else {
            tvTitolo.setText(titolo);
            List<Map<String, Object>> oggetti = new ArrayList<Map<String, Object>>();
            // Stays 0 in idList mode and is passed to buildObjectList as such.
            long idTipoOggetto = 0;
            if (idList != null) {
                // Entries are trimmed, so "12, 7" gives ids 12 and 7. Each entry must parse as a
                // long, and ids with no object are skipped.
                for (String sId : idList.split(",")) {
                    Map<String, Object> obj = ApplicationData.findOggetto(Long.parseLong(sId.trim()));
                    if (obj != null)
                        oggetti.add(obj);
                }
            } else {
                // No matching list module leaves the object list empty.
                TipoOggetto lista = moduloLista(titolo);
                if (lista != null) {
                    oggetti = lista.getOggetti();
                    idTipoOggetto = lista.getIdTipoOggetto();
                }
            }
            Utility.buildObjectList(this, ll, oggetti, idTipoOggetto, true, false);
        }

        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
    }

    /** One row per module of the function; a tap opens it as a home button would. */
    private void moduli(LinearLayout ll, final Funzione funzione) {
        final List<TipoOggetto> moduli = funzione.getTipiOggetto();
        List<Map<String, Object>> righe = new ArrayList<Map<String, Object>>();
        for (TipoOggetto to : moduli) {
            Map<String, Object> riga = new HashMap<String, Object>();
            riga.put("descrizione", to.getNomeTipoOggetto());
            righe.add(riga);
        }

        ListView lv = new ListView(this);
        lv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lv.setAdapter(new TypefacedSimpleAdapter(this, righe, R.layout.com_raltalix_simple_row_layout,
                new String[] { "descrizione" }, new int[] { R.id.tvSimpleDescrizione }));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position maps straight to moduli, because righe was built from it in the same
                // order.
                TipoOggetto to = moduli.get(position);
                Intent i = createIntentForTO(null, TipoOggettoListaActivity.this, to);
                // The statistic records the module with its function as parent.
                Statistica stat = new Statistica(TipoOggettoListaActivity.this, to.getIdTipoOggetto(),
                        StatsManager.StatsType.MODULO, funzione.getId(), StatsManager.StatsType.FUNZIONE);
                avviaActivity(TipoOggettoListaActivity.this, stat, to, i);
            }
        });
        ll.addView(lv);
    }

    /** The list module with that name among the home functions' modules (the caller passes no id). */
    private static TipoOggetto moduloLista(String nome) {
        for (Funzione f : ApplicationData.getFunzioni()) {
            if (f.getTipiOggetto() == null)
                continue;
            for (TipoOggetto to : f.getTipiOggetto()) {
                String base = to.getTipoBaseTipoOggetto();
                // Four base-type names count as a list module, compared ignoring case.
                boolean lista = "Lista".equalsIgnoreCase(base) || "List".equalsIgnoreCase(base)
                        || "GRUPPO".equalsIgnoreCase(base) || "GROUP".equalsIgnoreCase(base);
                // The name must match exactly, the first match in function order wins, and a null
                // name matches nothing.
                if (lista && nome != null && nome.equals(to.getNomeTipoOggetto()))
                    return to;
            }
        }
        return null;
    }
}
