package com.raltalix.quavovel.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.IQuavovelContext;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.services.CacheControlService;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;

/**
 * Avvio dell'app: login dell'app al server, download di parametri, evento e contenuti (o avvio
 * dalla cache), push, eventuale login dell'utente, poi la Home. Le schermate di login tornano qui
 * (extra fromLogin, no_main e fromQr dal login con QR, com.parse.Data dallo "salta").
 */
public class SplashActivity extends DeaActivity {

    private static final long SPLASH_TIME = 2000;

    private ImageView ivSplash;
    private View llWait;
    private Drawable splash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_splash);

        ivSplash = (ImageView) findViewById(R.id.ivSplash);
        llWait = findViewById(R.id.llSplashWait);

        // nessun evento scelto (app multi evento): prima la scelta
        if (ApplicationData.ID_EVENTO() <= 0) {
            // QUAVOVEL_READY picks the variant styled for the generic app.
            startActivity(new Intent(this, ConfigConstants.QUAVOVEL_READY ? SceltaEventoActivity.class : EventiActivity.class));
            finish();
            return;
        }

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // cookie di sessione dell'app: senza, il server non e' raggiungibile
                boolean raggiungibile = true;
                try {
                    // A failed login is tolerated when a local cache exists: the app then starts
                    // from the cache.
                    IoUtils.login(SplashActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    raggiungibile = false;
                }
                boolean cache = IoUtils.isLocalCacheBuilded();
                if (!raggiungibile && !cache)
                    return false;

                // attesa solo se c'e' qualcosa da scaricare
                boolean aggiornato = cache;
                // If the check throws, aggiornato keeps the value of cache, so a built cache shows
                // no wait panel.
                try {
                    aggiornato = cache && ((IQuavovelContext) getApplicationContext()).getDomainService(CacheControlService.class).isUpToDate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The wait panel is shown on the UI thread, in onProgressUpdate.
                if (!aggiornato)
                    publishProgress();

                ContentDownloader.downloadAll(SplashActivity.this, false, true);

                Evento evento = ApplicationData.evento();
                // An event still missing after the download ends in the no-data alert.
                if (evento == null)
                    return false;

                // l'immagine gia' messa in cache da readEvento; non di nuovo al ritorno dal login
                if (ConfigConstants.SHOW_SPLASH && evento.hasSplashscreen() && !getIntent().getBooleanExtra("fromLogin", false)) {
                    try {
                        splash = Utility.createDrawable(evento.getSplashscreen());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                if (ConfigConstants.SHOW_WAIT)
                    llWait.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // The user may have left while the background work ran.
                if (isFinishing())
                    return;
                llWait.setVisibility(View.GONE);
                if (!ok) {
                    Utility.showAlert(SplashActivity.this, R.string.splash_no_data, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    return;
                }

                // l'evento e' gia' salvato da setEvento; qui il suo id per il prossimo avvio
                ApplicationData.ID_EVENTO(SplashActivity.this, ApplicationData.ID_EVENTO());
                Utility.initPushProvider(SplashActivity.this);

                // The splash stays for SPLASH_TIME, 2000 ms, before moving on.
                if (splash != null) {
                    ivSplash.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ivSplash.setImageDrawable(splash);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            avanti();
                        }
                    }, SPLASH_TIME);
                } else {
                    avanti();
                }
            }
        }.execute();
    }

    private void avanti() {
        // The delayed call may arrive after the user has left the splash.
        if (isFinishing())
            return;

        // l'evento richiede il login: torna qui a login fatto o saltato
        if (ApplicationData.evento().isAutenticazione() && !ApplicationData.LOGGED) {
            Intent i;
            // Any QR, social or new-user login goes through SigninActivity; otherwise the plain
            // login is used.
            if (ConfigConstants.USE_QRCODE_LOGIN || ConfigConstants.USE_SOCIAL_LOGIN || ConfigConstants.ALLOW_NEW_USER)
                i = new Intent(this, SigninActivity.class);
            else
                i = new Intent(this, LoginActivity.class);
            // Tells the login screen which activity to return to.
            i.putExtra("clazz", SplashActivity.class.getName());
            i.putExtra("HIDE_ACTION_BAR", true);
            // The push payload is carried through the login so it is still present when the flow
            // comes back here.
            i.putExtra("com.parse.Data", getIntent().getStringExtra("com.parse.Data"));
            startActivity(i);
            finish();
            return;
        }

        // un solo watcher: un nuovo avvio (login, cambio evento) sostituisce il precedente
        getQuavovelContext().stopBackgroundWatcher();
        getQuavovelContext().startBackgroundWatcher();

        Intent i;
        // Set by the QR login, which comes back here with fromQr.
        if (getIntent().getBooleanExtra("no_main", false)) {
            // login con QR: prima il profilo, che poi apre la Home
            i = new Intent(this, ProfileActivity.class);
            i.putExtra("fromQr", getIntent().getBooleanExtra("fromQr", false));
            i.putExtra("fromLogin", true);
        } else {
            i = new Intent(this, HomeActivity.class);
        }
        startActivity(i);
        finish();
    }
}
