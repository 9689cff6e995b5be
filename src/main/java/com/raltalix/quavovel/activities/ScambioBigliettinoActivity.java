/*
 * On first creation the QR scanner opens after the camera permission is confirmed, either at once
 * or via onRequestPermissionsResult. The scanned code comes back through onActivityResult, and
 * scambia resolves it in a background task. That task looks up the user, reloading the user list
 * once if needed, and posts the contact only if it is not yet local. It returns the user, null for
 * an unknown code, or the Exception, and onPostExecute branches on these three outcomes.
 */
package com.raltalix.quavovel.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.internal.LinkedTreeMap;
import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.services.QuavovelService;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUserChat;
import com.raltalix.quavovel.domain.services.EvtUserChatService;
import com.raltalix.quavovel.domain.services.ScambioBigliettiService;

import retrofit2.Response;

/**
 * Scambio del biglietto da visita (lead retrieval): si legge il QR code del badge di un
 * partecipante, si registra lo scambio sul server e in locale e si apre il suo profilo con le note
 * (ViewProfileActivity, IS_NEW_CONTACT).
 */
public class ScambioBigliettinoActivity extends DeaActivity {

    /**
     * Keeps the scanner result apart from other activity results, which go to super.
     */
    private static final int QRCODE_REQUEST_CODE = 201;
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 202;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_scambio_bigliettino);

        ViewGroup btnScansiona = (ViewGroup) findViewById(R.id.btnScansiona);
        btnScansiona.setBackground(ThemeSettings.Buttons.getBackgroundDrawable());
        Utility.setViewGroupTextColor(btnScansiona, ThemeSettings.Buttons.textColor());

        // Only on first creation; a recreated screen does not reopen the scanner.
        if (savedInstanceState == null)
            scansiona(null);
    }

    public void scansiona(View v) {
        if (Utility.checkPermissions(this, PERMISSION_CAMERA_REQUEST_CODE, Manifest.permission.CAMERA))
            apriScanner();
    }

    private void apriScanner() {
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("filtro", "GOAPP_CHECKIN_USR");
        startActivityForResult(intent, QRCODE_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the permission is denied nothing happens, and the scan button can request it again.
        if (requestCode == PERMISSION_CAMERA_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            apriScanner();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != QRCODE_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_OK && data != null && data.getStringExtra("data") != null) {
            scambia(data.getStringExtra("data"));
        }
    }

    private void scambia(final String qrCode) {
        final ProgressDialog progress = Utility.showWaitDialog(this, true);
        new AsyncTask<Void, Void, Object>() {
            // Set in doInBackground and read in onPostExecute; it also drives the toast and the
            // IS_NEW_CONTACT extra.
            private boolean giaPresente;

            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // Il badge e' il QrCode dell'utente; se manca nella lista si riscarica.
                    EvtUserChat utente = EvtUserChatService.findByQRCode(qrCode);
                    // The user list is reloaded at most once; a code still unknown after that
                    // yields null and the invalid QR alert.
                    if (utente == null) {
                        EvtUserChatService.load(getApplicationContext());
                        utente = EvtUserChatService.findByQRCode(qrCode);
                    }
                    if (utente == null)
                        return null;

                    ScambioBigliettiService sbService = getQuavovelContext().getDomainService(ScambioBigliettiService.class);
                    // An existing contact skips the server call, so scanning the same badge twice
                    // registers it only once.
                    giaPresente = sbService.alreadyAddedInContactList(utente.getId());
                    if (!giaPresente) {
                        LinkedTreeMap<String, Object> body = new LinkedTreeMap<String, Object>();
                        body.put("ID_E", ApplicationData.ID_EVENTO());
                        body.put("ID_UR", ApplicationData.ID_USER());
                        body.put("ID_UO", utente.getId());
                        String cookie = getQuavovelContext().getPrefHelper().authCookie();
                        Response<ServiceResponse<QuavovelService.MyContactSendResponse>> response =
                                ServiceFactory.getService().sendContact(cookie, body).execute();
                        ServiceResponse<QuavovelService.MyContactSendResponse> wsResponse = response.body();
                        // A null body, as for an error status, becomes a generic download error.
                        if (wsResponse == null)
                            throw new Exception(getString(R.string.download_error));
                        // A non-empty server error string is shown as the exception message.
                        if (wsResponse.error != null && !wsResponse.error.isEmpty())
                            throw new Exception(wsResponse.error);
                        // The contact is saved locally only after the server accepted it.
                        sbService.add(wsResponse.result.contact);
                    }
                    return utente;
                } catch (Exception e) {
                    // Errors are returned rather than thrown so that onPostExecute reports them on
                    // the UI thread.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                progress.dismiss();
                if (result instanceof Exception) {
                    Utility.traceAndNotifyError(ScambioBigliettinoActivity.this, (Exception) result);
                } else if (result == null) {
                    Utility.showAlert(ScambioBigliettinoActivity.this, R.string.invalid_qr_code);
                } else {
                    if (giaPresente)
                        Utility.showToast(ScambioBigliettinoActivity.this, R.string.scambio_gia_presente);
                    Intent intent = new Intent(ScambioBigliettinoActivity.this, ViewProfileActivity.class);
                    intent.putExtra(ViewProfileActivity.PARAM_USER_ID, ((EvtUserChat) result).getId());
                    intent.putExtra(ViewProfileActivity.PARAM_IS_NEW_CONTACT, !giaPresente);
                    startActivity(intent);
                    // Closing this screen means Back from the profile does not return to the
                    // scanner.
                    finish();
                }
            }
        }.execute();
    }
}
