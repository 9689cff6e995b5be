/*
 * Lets the user change the password. conferma checks the three fields, sends the old and new
 * password to the server on a worker thread, and handles the reply back on the UI thread.
 * leggiRisposta turns the raw reply into a ServiceResponse envelope. On success, passwordCambiata
 * updates the stored password, the expiry and the cached user, then picks the next screen. The
 * expired flag is set once in onCreate and later decides that destination.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.synchro.ContentDownloader;

import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * Cambio password dell'utente (extra "user", "idUser"); DeaActivity.startActivity lo impone quando
 * la password e' scaduta, e allora dopo il cambio l'app riparte dallo SplashActivity; altrimenti
 * torna alla schermata precedente, o alla Home se e' la prima del task.
 */
public class CambioPasswordActivity extends DeaActivity {

    private EditText edOldPassword;
    private EditText edNewPassword;
    private EditText edConfirmPassword;
    /**
     * True when the stored password expiry had already passed when the screen opened. It chooses
     * between restarting the app and simply closing after a change.
     */
    private boolean scaduta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_cambio_password);

        edOldPassword = (EditText) findViewById(R.id.edOldPassword);
        edNewPassword = (EditText) findViewById(R.id.edNewPassword);
        edConfirmPassword = (EditText) findViewById(R.id.edConfirmPassword);

        String user = getIntent().getStringExtra("user");
        TextView tvUsername = (TextView) findViewById(R.id.tvUsername);
        if (user != null)
            tvUsername.setText(getString(R.string.user) + ": " + user);
        else
            tvUsername.setVisibility(View.GONE);

        scaduta = ApplicationData.USER_SCAD_PWD().before(new Date());
        if (scaduta)
            findViewById(R.id.tvScaduta).setVisibility(View.VISIBLE);

        ViewGroup btnConferma = (ViewGroup) findViewById(R.id.btnConferma);
        btnConferma.setBackground(ThemeSettings.Buttons.getBackgroundDrawable());
        Utility.setViewGroupTextColor(btnConferma, ThemeSettings.Buttons.textColor());
    }

    /**
     * The checks run in order: first the old password must be non-empty and the new one not blank,
     * then the confirmation must be equal. For example, a new password made only of spaces fails
     * the first check, while a valid one is sent untrimmed.
     */
    public void conferma(View v) {
        final String oldP = edOldPassword.getText().toString();
        final String newP = edNewPassword.getText().toString();

        if (oldP.isEmpty() || newP.trim().isEmpty()) {
            Utility.showToast(this, R.string.cambio_pwd_campi);
            return;
        }
        if (!newP.equals(edConfirmPassword.getText().toString())) {
            Utility.showToast(this, R.string.cambio_pwd_diverse);
            return;
        }

        // Without an idUser extra, the logged-in user's id is used.
        final long idUser = getIntent().getLongExtra("idUser", ApplicationData.ID_USER());
        final ProgressDialog progress = Utility.showWaitDialog(this, true);
        // The server call runs off the UI thread. The dialog dismissal and every result branch are
        // posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ServiceResponse<EvtUser> res = leggiRisposta(ContentDownloader.changePassword(idUser, oldP, newP));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        // Success needs a parsed envelope whose status is ok in any letter case.
                        // Otherwise the alert adds the download error when nothing was parsed, or
                        // the server's error text when there is one.
                        if (res != null && "ok".equalsIgnoreCase(res.status)) {
                            passwordCambiata(newP, res.result);
                        } else {
                            String msg = getString(R.string.cambio_pwd_ko);
                            if (res == null)
                                msg += "\n" + getString(R.string.download_error);
                            else if (res.error != null && !res.error.isEmpty())
                                msg += "\n" + res.error;
                            Utility.showAlert(CambioPasswordActivity.this, msg);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * La risposta e' la busta {status, error, result} con l'utente aggiornato; null se manca o
     * non si legge.
     */
    private static ServiceResponse<EvtUser> leggiRisposta(Object risposta) {
        if (risposta == null)
            return null;
        // Come i client Retrofit: le date dell'utente sono stringhe transient, escluso solo static.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .excludeFieldsWithModifiers(Modifier.STATIC)
                .create();
        try {
            // Any parse failure is logged and becomes null, which conferma reports the same way as
            // a missing reply.
            return gson.fromJson(risposta.toString(), new TypeToken<ServiceResponse<EvtUser>>() {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void passwordCambiata(String newP, EvtUser utente) {
        // Nuova scadenza dal server (null = nessuna), cosi' il controllo di DeaActivity.startActivity
        // non riporta qui; la password serve anche al nuovo login di ContentDownloader.downloadAll.
        ApplicationData.PASSWORD(newP);
        ApplicationData.USER_SCAD_PWD(utente != null ? utente.getDataScadenzaPassword() : null);
        EvtUser u = ApplicationData.USER_FULL();
        // The cached full user also gets the new password.
        if (u != null)
            u.setPass(newP);

        Utility.showToast(this, R.string.cambio_pwd_ok);
        if (scaduta) {
            // imposto al login: l'app riparte per l'utente, come dopo il login
            Intent i = new Intent(this, SplashActivity.class);
            // NEW_TASK together with CLEAR_TASK drops the whole back stack, so nothing opened
            // before the change stays behind the splash screen.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else if (isTaskRoot())
            startActivity(new Intent(this, HomeActivity.class));
        // Every branch closes this screen. When it was the only screen in its task, HomeActivity
        // is started first so the app does not simply exit.
        finish();
    }
}
