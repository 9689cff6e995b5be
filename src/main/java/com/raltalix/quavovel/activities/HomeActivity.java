/*
 * Builds the home screen of the current event, with a grid of function buttons three to a row that
 * is rebuilt from ApplicationData on create and on every updateUI. When beacons are enabled, it
 * starts a BeaconsManager, sends its detections to BackgroundBeaconDetected, and stops it in
 * onDestroy. When CHECK_UPDATE is on, it asks EventoVersioneAppService for the server build,
 * stores whether that build is newer, and offers the download page if the update is required.
 * llButtons is assigned before buildButtons first runs, and beaconMan stays null unless beacons
 * are started.
 */
package com.raltalix.quavovel.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.application.receivers.BackgroundBeaconDetected;
import com.raltalix.quavovel.application.services.BeaconsManager;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Beacon;
import com.raltalix.quavovel.domain.models.EventoVersioneApp;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.domain.services.EventoVersioneAppService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * La Home: i tasti delle funzioni dell'evento (con il badge dei moduli segnalati dai push), il menu
 * laterale, i messaggi dei beacon in background e il controllo degli aggiornamenti dell'app.
 */
public class HomeActivity extends DeaActivity {

    /**
     * Buttons per row; it also divides the screen width to give each button's width.
     */
    private static final int COLONNE = 3;

    private LinearLayout llButtons;
    /**
     * Stays null when the event has no beacons enabled, which is why onDestroy checks it.
     */
    private BeaconsManager beaconMan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_home);

        llButtons = (LinearLayout) findViewById(R.id.llHomeButtons);
        buildButtons();

        if (ApplicationData.BEACON())
            startBeacons();

        if (ConfigConstants.CHECK_UPDATE)
            checkForUpdates();
    }

    @Override
    public void onDestroy() {
        if (beaconMan != null)
            beaconMan.stopService();
        super.onDestroy();
    }

    /**
     * Anche dopo "Aggiorna dati" (com.quavovel.action.UPDATE_UI) e i badge dei push.
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        buildButtons();
    }

    @Override
    protected boolean showBackButton() {
        return false;
    }

    @Override
    protected String getEventBackgroundUrl() {
        return ApplicationData.evento() != null ? ApplicationData.evento().getSfondo() : "";
    }

    private void buildButtons() {
        // Clearing first makes repeated calls from updateUI rebuild the grid instead of appending
        // to it.
        llButtons.removeAllViews();

        Preferences p = Preferences.instance(this);
        String moduleIds = p.moduleToBadge();
        int moduleBadgeCount = p.moduleToBadgeCount();
        View.OnClickListener listener = getFunzioniClickListener();
        // Each button gets a third of the screen width; for example, 1080 px gives 360 px, so
        // three buttons fill a row.
        int larghezza = Utility.getDisplaySize(this).x / COLONNE;
        LayoutInflater inflater = LayoutInflater.from(this);

        List<Funzione> funzioni = ApplicationData.findFunzioniHome();
        LinearLayout riga = null;
        for (int i = 0; i < funzioni.size(); i++) {
            // A new row starts at indices 0, 3, 6 and so on, so 7 functions give rows of 3, 3 and
            // 1; riga is never null when used, because index 0 always creates it.
            if (i % COLONNE == 0) {
                riga = new LinearLayout(this);
                riga.setOrientation(LinearLayout.HORIZONTAL);
                riga.setGravity(ConfigConstants.CENTER_HOME_BUTTONS ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT);
                llButtons.addView(riga, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            Funzione f = funzioni.get(i);
            // Inflated against riga without attaching, so the row's layout params are created and
            // the width override applies before addView.
            View button = inflater.inflate(R.layout.com_raltalix_home_button, riga, false);
            button.getLayoutParams().width = larghezza;
            button.setTag(f);
            button.setOnClickListener(listener);

            ImageLoader.getInstance().displayImage(Utility.drawableUrl(f.getImmagine()), (ImageView) button.findViewById(R.id.ivHomeButton));
            TextView tvNome = (TextView) button.findViewById(R.id.tvHomeButton);
            tvNome.setText(f.getNome());
            tvNome.setTextColor(ThemeSettings.textColorDefault());

            // come nel menu laterale: il conteggio salvato, sul tasto con un modulo segnalato
            TextView tvBadge = (TextView) button.findViewById(R.id.tv_badge);
            for (TipoOggetto to : f.getTipiOggetto()) {
                // The saved module ids are one string searched by substring; the first matching
                // module type shows the single saved count and stops the loop, and a count of 0
                // shows no badge.
                if (moduleIds.contains(String.valueOf(to.getId())) && moduleBadgeCount > 0) {
                    tvBadge.setText(String.valueOf(moduleBadgeCount));
                    tvBadge.setVisibility(View.VISIBLE);
                    break;
                }
            }
            riga.addView(button);
        }

        // Runs after all buttons are added, so the font pass reaches every button now inside
        // llButtons.
        Utility.setAppFont(llButtons, this);
    }

    /**
     * Messaggi dei beacon dell'evento, per tutta la vita della Home (anche sotto altre schermate).
     */
    private void startBeacons() {
        BeaconsManager.BeaconList list = new BeaconsManager.BeaconList();
        for (Beacon b : ApplicationData.getBeacons()) {
            list.add(b.getUuid(), b.getMajor(), b.getMinor(), 0);
        }
        beaconMan = new BeaconsManager(this, list);
        beaconMan.setOnBeaconDetected(new BeaconsManager.OnBeaconDetected() {
            @Override
            public void beaconDetected(BeaconsManager.BeaconList value) {
                BackgroundBeaconDetected.instance(HomeActivity.this).beaconDetected(value);
            }
        });
        beaconMan.startService(true);
    }

    /**
     * Versione dell'app sul server: il build (EventoVersioneApp.getBuild) oltre il versionCode
     * accende la voce "Aggiorna l'app" del menu; se obbligatoria, apre subito la pagina di download.
     */
    private void checkForUpdates() {
        EventoVersioneAppService service = getQuavovelContext().getDomainService(EventoVersioneAppService.class);
        service.checkForUpdates(new TaskCompleteHandler<EventoVersioneApp>() {
            @Override
            protected void success(EventoVersioneApp versione) {
                int build = 0;
                try {
                    // If the installed versionCode cannot be read, build stays 0 and any server
                    // build above 0 counts as new.
                    build = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean nuova = versione != null && versione.getBuild() > build;
                // Saved before the isFinishing check, so the update flag is stored even when this
                // screen is already closing.
                Preferences.instance(HomeActivity.this).updateAvailable(nuova);
                if (isFinishing())
                    return;
                updateUI();
                // nuova is true only when versione is not null, so isRequired is never called on
                // null.
                if (nuova && versione.isRequired()) {
                    Utility.showAlert(HomeActivity.this, R.string.update_required, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getQuavovelContext().getDomainService(EventoVersioneAppService.class).openDownloadPage();
                        }
                    });
                }
            }

            @Override
            protected void failure(Exception e) {
                e.printStackTrace();
            }
        });
    }
}
