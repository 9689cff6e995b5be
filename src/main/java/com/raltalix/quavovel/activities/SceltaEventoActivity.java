package com.raltalix.quavovel.activities;

import android.graphics.Color;
import android.view.ViewGroup;

/**
 * Scelta dell'evento nell'app generica (QUAVOVEL_READY): la stessa lista di EventiActivity, con la
 * barra nel colore dell'app generica (DeaActivity colora allo stesso modo la barra di stato).
 */
public class SceltaEventoActivity extends EventiActivity {

    @Override
    protected void onActionBarBuildComplete(ViewGroup actionBar) {
        super.onActionBarBuildComplete(actionBar);
        // Set after super so this colour replaces the one set there.
        actionBar.setBackgroundColor(Color.parseColor("#194fa2"));
    }
}
