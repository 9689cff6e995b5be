package com.raltalix.quavovel.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.TipoOggetto;

import java.util.Map;

/**
 * Credits (side drawer): the objects of the module tagged CREDITS, each opened as from a list,
 * and the app version.
 */
public class CreditsActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_credits);

        TipoOggetto credits = moduloCredits();
        // Without a CREDITS module, the title and list keep their layout defaults; the version is
        // still shown.
        if (credits != null) {
            ((TextView) findViewById(R.id.tvTitoloList)).setText(credits.getNomeTipoOggetto());
            Utility.buildObjectList(this, (LinearLayout) findViewById(R.id.llCreditsBody), credits.getOggetti(),
                    credits.getIdTipoOggetto(), true, false);
        }
        ((TextView) findViewById(R.id.tvVersione)).setText(getString(R.string.credits_versione, Utility.getAppFullVersion(this)));

        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
    }

    /** The CREDITS module, found through its objects (the drawer shows Credits only when it has some). */
    private static TipoOggetto moduloCredits() {
        if (ApplicationData.getOggetti() == null)
            return null;
        for (Map<String, Object> o : ApplicationData.getOggetti()) {
            // Null entries and non-numeric ids are skipped. Any Number type is accepted, so
            // integer and floating ids both resolve.
            Object idTo = o != null ? o.get("IdTipoOggetto") : null;
            TipoOggetto to = idTo instanceof Number ? ApplicationData.findTipoOggetto(((Number) idTo).longValue()) : null;
            // The first object whose module is tagged CREDITS (case ignored) decides the module.
            if (to != null && "CREDITS".equalsIgnoreCase(to.getTag()))
                return to;
        }
        return null;
    }
}
