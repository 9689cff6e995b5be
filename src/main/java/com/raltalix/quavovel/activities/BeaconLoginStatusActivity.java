/*
 * Shows whether the current user is checked in to one beacon check-in session, picked by the
 * "idSessione" intent extra, and lets a detected beacon start a check-in or check-out for it.
 * onCreate finds the session and user and builds one BeaconsManager. onStart then finds the
 * current state, locally in v1 or from the server's last movement in v2, draws the status circle
 * and starts scanning. A beacon hit stops the scan and opens a confirm dialog, and performCheckIn
 * sends the movement. The fields checkInDone, sessione and beaconMan are shared by all these
 * steps, and checkInDone decides which action the next beacon offers.
 */
package com.raltalix.quavovel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.application.services.BeaconsManager;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.CarriedOutCheckIn;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.services.CheckInService;
import com.raltalix.quavovel.exceptions.InternetConnectionException;
import com.raltalix.quavovel.gateways.WebApiGateway;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.CustomCircledImageView;
import com.raltalix.quavovel.utils.PermissionsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getQuavovelContext, used by both v2 paths to get the CheckInService, comes from DeaActivity.
 */
public class BeaconLoginStatusActivity extends DeaActivity {

    private CustomCircledImageView ivStatus;
    private TextView tvStatus, tvCheckin, tvUsername, tvTag, tvAdvise;
    private LinearLayout llBtnModifica;
    /**
     * Read once in onCreate from ApplicationData.USER_FULL() and may be null; the v2 calls and the
     * success messages read its id and full name without a null check.
     */
    private EvtUser evtUser;
    /**
     * Session whose id matches the "idSessione" extra; when none matches it stays null and onStart
     * leaves for the home screen before any other method reads it.
     */
    private SessioneCheckin sessione;
    /**
     * One scanner per activity instance, started by the status logic and stopped on detection and
     * in onStop.
     */
    private BeaconsManager beaconMan;
    /**
     * True while the user counts as checked in, so the next beacon offers a check-out. v1 reads it
     * from the local beacon-login record and v2 from the server's last movement.
     */
    private boolean checkInDone;
    /**
     * Limits the missing-photo dialog to one showing per activity instance, because
     * showUserPicture can run again on every layout pass.
     */
    private boolean photoAlertShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_beaconloginstatus);

        ivStatus = (CustomCircledImageView) findViewById(R.id.ivStatus);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvCheckin = (TextView) findViewById(R.id.tvCheckin);
        tvUsername = (TextView) findViewById(R.id.tvUsername);
        tvTag = (TextView) findViewById(R.id.tvTagBeaconLoginStatus);
        tvAdvise = (TextView) findViewById(R.id.tv_advise);
        llBtnModifica = (LinearLayout) findViewById(R.id.ll_btn_modifica);

        // USER_FULL() may return null; only the username and tag setters below guard against that.
        evtUser = ApplicationData.USER_FULL();
        sessione = findSession();

        if (evtUser != null) tvUsername.setText(getString(R.string.user_beacon, evtUser.getUser()));
        if (sessione != null) tvCheckin.setText(sessione.getNome());

        if (evtUser != null && evtUser.getTag() != null && !evtUser.getTag().trim().isEmpty()) {
            tvTag.setText(evtUser.getTag());
            tvTag.setVisibility(View.VISIBLE);
        } else {
            tvTag.setVisibility(View.GONE);
        }

        // Initial value from the local record; the v2 path in onStart replaces it with the
        // server's answer once getLastMovement succeeds.
        checkInDone = sessione != null && ApplicationData.isBeaconLogged(sessione.getId());

        // The scanner watches the beacons of every active beacon check-in session, not only
        // sessione, so a beacon from another active session also triggers the dialog for this
        // session.
        List<SessioneCheckin> sessioniCheckIn = ApplicationData.getSessioniAttiveCheckinBeacon();
        BeaconsManager.BeaconList list = new BeaconsManager.BeaconList();
        for (SessioneCheckin sc : sessioniCheckIn) {
            list.add(sc.getBeaconsUuid(), sc.getBeaconsMajor(), sc.getBeaconsMinor(), 0);
        }

        beaconMan = new BeaconsManager(this, list);
        beaconMan.setOnBeaconDetected(new BeaconsManager.OnBeaconDetected() {
            @Override
            public void beaconDetected(BeaconsManager.BeaconList beacons) {
                // stop scanning so the dialog is shown only once
                beaconMan.stopService();
                // onBeaconDetected reads checkInDone at the moment of detection, so the dialog
                // matches the state last drawn.
                onBeaconDetected();
            }
        });

        // Applies the app font to the whole window content after all views are found.
        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

        tvStatus.setTextColor(Color.WHITE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // findSession returns null for an unknown id; onCreate skips the session's fields then.
        if (sessione == null) {
            goToHome();
            return;
        }

        // USE_NEW_CHECKIN picks the server-driven v2 flow; otherwise the local v1 flow runs.
        if (ConfigConstants.USE_NEW_CHECKIN) {
            handleMonitorWithV2();
        } else {
            // Read again on every start, because a check-in done earlier through performCheckIn
            // writes the local record.
            checkInDone = ApplicationData.isBeaconLogged(sessione.getId());

            if (!checkInDone) {
                // In v1 scanning runs only before check-in, so no beacon can trigger a check-out
                // on this path.
                beaconMan.startService(false);
            }

            // The listener is added on each onStart and not removed, so the status drawing runs
            // again on every layout pass of the view tree.
            ivStatus.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (checkInDone) {
                        setCheckInDone();
                    } else {
                        setCheckInNotYetDone();
                    }
                }
            });
        }
    }

    /**
     * Asks the server for the user's last movement in this session behind a progress dialog, which
     * complete() dismisses. On success handleMovementResponse sets checkInDone, draws the status
     * and starts scanning; on failure scanning stays stopped.
     */
    private void handleMonitorWithV2() {
        CheckInService checkInService = getQuavovelContext().getDomainService(CheckInService.class);
        final ProgressDialog progress = ProgressDialog.show(this,
                getString(R.string.app_name),
                getString(R.string.please_wait));
        checkInService.getLastMovement(sessione.getId(),
                evtUser.getId(),
                new TaskCompleteHandler<CarriedOutCheckIn>() {

                    @Override
                    protected void success(CarriedOutCheckIn result) {
                        handleMovementResponse(result);
                    }

                    @Override
                    protected void failure(Exception e) {
                        // on connection errors show an alert and then go to home
                        if (e instanceof InternetConnectionException) {
                            Utility.showAlert(BeaconLoginStatusActivity.this, getString(R.string.app_name), e.getMessage(), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    goToHome();
                                }
                            });
                        } else {
                            // Non-connection errors default to the _010 text. A WebApiError swaps
                            // in the server's own message, and four known messages are mapped to
                            // localized strings, compared ignoring case; any other server text is
                            // shown as sent. The user stays on this screen.
                            String message = getString(R.string._010);

                            if (e instanceof WebApiGateway.WebApiError) {
                                message = ((WebApiGateway.WebApiError) e).getErrorMessage();
                                if ("user not found".equalsIgnoreCase(message)) {
                                    message = getString(R.string._003);
                                } else if ("session not found".equalsIgnoreCase(message)) {
                                    message = getString(R.string._004);
                                } else if ("unauthorized user for the session".equalsIgnoreCase(message)) {
                                    message = getString(R.string._005);
                                } else if ("movement already registered".equalsIgnoreCase(message)) {
                                    message = getString(R.string._006);
                                }
                            }
                            Utility.showAlert(BeaconLoginStatusActivity.this, message);
                        }
                    }

                    @Override
                    protected void complete() {
                        progress.dismiss();
                    }
                });
    }

    /**
     * Handles a successful WebApi response for a check-in/out/movement requested
     *
     * @param result
     */
    private void handleMovementResponse(CarriedOutCheckIn result) {
        // Parses a date that the code treats as "no date", compared below against the movement's
        // dates; the parser uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            Date dataCmp = sdf.parse("0001-01-01T00:00:00");

            // Three states come from the dates. With no result, or DataIn empty or equal to the
            // no-date value, no check-in exists. With DataIn set and DataOut empty or equal to the
            // no-date value, the user is checked in. With both set, the last stay is closed.
            // Example: DataIn set and DataOut equal to the no-date value takes the second branch,
            // so checkInDone becomes true.
            if (result == null || result.getDataIn() == null || result.getDataIn().equals(dataCmp)) {
                // Check-In required
                checkInDone = false;

                setCheckInNotYetDone();

                // Scanning starts so that a beacon can offer the check-in.
                beaconMan.startService(false);
            } else if (result.getDataOut() == null || result.getDataOut().equals(dataCmp)) {
                // Check-Out required
                checkInDone = true;

                setCheckInDone();

                // Without isCanCheckOut the scanner stays stopped, so a beacon cannot offer a
                // check-out for this session.
                if (sessione.isCanCheckOut()) {
                    beaconMan.startService(false);
                }
            } else {
                // Last CarriedOutCheckIn is out. So you can type a new Check-In
                checkInDone = false;

                // Draws the check-out state but leaves checkInDone false, so the next beacon
                // offers a new check-in.
                setCheckOutDone();

                beaconMan.startService(false);
            }
        } catch (ParseException e) {
        }
    }

    /**
     * The message and the positive button both follow checkInDone: a check-out prompt while
     * checked in, otherwise a check-in prompt naming the event. Cancel only closes the dialog, and
     * the scanner stopped by the detection callback stays stopped.
     */
    private void onBeaconDetected() {
        String message = null;

        if (checkInDone) {
            message = getString(R.string.beacon_checkout, ApplicationData.USER(), sessione.getNome());
        } else {
            message = getString(R.string.beacon_checkin, ApplicationData.evento().getDenominazione(), ApplicationData.USER(), sessione.getNome());
        }

        int positiveButtonRes = checkInDone ? R.string.checkout : R.string.checkin;

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(positiveButtonRes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        performCheckIn();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Sends one movement for sessione. v2 goes through CheckInService and sends a check-in when
     * checkInDone is false and a check-out otherwise. v1 calls the HTTP endpoint, and its reply
     * handling always marks the session as logged.
     */
    private void performCheckIn() {
        if (ConfigConstants.USE_NEW_CHECKIN) {
            // v2
            final boolean checkIn = !checkInDone;
            CheckInService checkInService =
                    getQuavovelContext().getDomainService(CheckInService.class);
            final ProgressDialog progress = ProgressDialog.show(this,
                    getString(R.string.app_name),
                    getString(R.string.please_wait));

            checkInService.setMovement(sessione.getId(),
                    evtUser.getId(),
                    "",
                    CarriedOutCheckIn.Source.BEACON,
                    checkIn,
                    new TaskCompleteHandler<JsonElement>() {
                        @Override
                        protected void success(JsonElement result) {
                            // The reply must hold a "Movement" object. It is mapped to
                            // CarriedOutCheckIn and passed through handleMovementResponse, so the
                            // circle and scanner update before any alert.
                            JsonObject data = result.getAsJsonObject().get("Movement").getAsJsonObject();
                            CarriedOutCheckIn mov = WebApiGateway.gson().fromJson(data.toString(), CarriedOutCheckIn.class);
                            handleMovementResponse(mov);
                            // Show session name and post message
                            JsonObject jsonData = result.getAsJsonObject();
                            String message = getString(R.string.user) + ": " + evtUser.getFullName();
                            JsonObject session;
                            // Session data may come under "Session" or "Sessione". With neither
                            // key the method returns after the status update and shows no alert.
                            if(jsonData.has("Session")) {
                                session = jsonData.get("Session").getAsJsonObject();
                            } else {
                                if(jsonData.has("Sessione")) {
                                    session = jsonData.get("Sessione").getAsJsonObject();
                                } else {
                                    return;
                                }
                            }
                            message += "\n" + getString(R.string.session) + ": "
                                    + session.get("Nome").getAsString();
                            // Uses checkInDone as just set from the returned movement. Example: a
                            // successful check-in returns DataIn set and DataOut at the no-date
                            // value, checkInDone becomes true, and the check-in-ok title is shown.
                            String title = BeaconLoginStatusActivity.this.checkInDone ?
                                    getString(R.string.beacon_checkinok) :
                                    getString(R.string.beacon_checkoutok);
                            if (BeaconLoginStatusActivity.this.checkInDone) {
                                if (session.has("CheckinPostMessage")) {
                                    String extraMsg = "";
                                    JsonArray checkInPostMessage;
                                    // The post messages may arrive as a JSON array or as a string
                                    // holding one, which is parsed with Gson.
                                    if (session.get("CheckinPostMessage").isJsonArray()) {
                                        checkInPostMessage = session.get("CheckinPostMessage").getAsJsonArray();
                                    } else {
                                        checkInPostMessage = WebApiGateway.gson().fromJson(session.get("CheckinPostMessage").getAsString(), JsonArray.class);
                                    }
                                    // Takes the first entry whose Culture equals
                                    // ApplicationData.LINGUA ignoring case, so "IT" matches "it".
                                    // If none matches, it falls back to the first entry. User
                                    // variables are filled in, and Html.fromHtml turns markup into
                                    // plain text for the alert.
                                    for (int i = 0; i < checkInPostMessage.size(); i++) {
                                        JsonObject postMessage = checkInPostMessage.get(i).getAsJsonObject();
                                        if (postMessage.has("Culture") &&
                                                postMessage.get("Culture").getAsString().equalsIgnoreCase(ApplicationData.LINGUA)) {
                                            extraMsg = Utility.replaceUserVars(getApplicationContext(), evtUser, postMessage.get("Valore").getAsString());
                                            break;
                                        }
                                    }
                                    if (extraMsg.isEmpty() && checkInPostMessage.size() > 0) {
                                        // fallback
                                        String msg = checkInPostMessage.get(0).getAsJsonObject().get("Valore").getAsString();
                                        extraMsg = Utility.replaceUserVars(getApplicationContext(), evtUser, msg);
                                    }
                                    if (!extraMsg.isEmpty()) {
                                        message += "\n\n" + Html.fromHtml(extraMsg).toString();
                                    }
                                }
                            } else {
                                // The same language choice and fallback as the check-in branch,
                                // applied to the check-out messages.
                                if (session.has("CheckoutPostMessage")) {
                                    String extraMsg = "";
                                    JsonArray checkOutPostMessage;
                                    if (session.get("CheckoutPostMessage").isJsonArray()) {
                                        checkOutPostMessage = session.get("CheckoutPostMessage").getAsJsonArray();
                                    } else {
                                        checkOutPostMessage = WebApiGateway.gson().fromJson(session.get("CheckoutPostMessage").getAsString(), JsonArray.class);
                                    }
                                    for (int i = 0; i < checkOutPostMessage.size(); i++) {
                                        JsonObject postMessage = checkOutPostMessage.get(i).getAsJsonObject();
                                        if (postMessage.has("Culture") &&
                                                postMessage.get("Culture").getAsString().equalsIgnoreCase(ApplicationData.LINGUA)) {
                                            extraMsg = Utility.replaceUserVars(getApplicationContext(), evtUser, postMessage.get("Valore").getAsString());
                                            break;
                                        }
                                    }
                                    if (extraMsg.isEmpty() && checkOutPostMessage.size() > 0) {
                                        // fallback
                                        String msg = checkOutPostMessage.get(0).getAsJsonObject().get("Valore").getAsString();
                                        extraMsg = Utility.replaceUserVars(getApplicationContext(), evtUser, msg);
                                    }
                                    if (!extraMsg.isEmpty()) {
                                        message += "\n\n" + Html.fromHtml(extraMsg).toString();
                                    }
                                }
                            }

                            Utility.showAlert(BeaconLoginStatusActivity.this, title, message, null);
                        }

                        @Override
                        protected void failure(Exception e) {
                            // Maps the same server messages as handleMonitorWithV2, plus "movement
                            // not found". A connection error shows its own message but, unlike
                            // handleMonitorWithV2, does not leave the screen.
                            String message = getString(R.string._010);
                            String title = checkIn ? getString(R.string.beacon_checkinko) :
                                    getString(R.string.beacon_checkoutko);
                            if (e instanceof WebApiGateway.WebApiError) {
                                message = ((WebApiGateway.WebApiError) e).getErrorMessage();
                                if ("user not found".equalsIgnoreCase(message)) {
                                    message = getString(R.string._003);
                                } else if ("session not found".equalsIgnoreCase(message)) {
                                    message = getString(R.string._004);
                                } else if ("unauthorized user for the session".equalsIgnoreCase(message)) {
                                    message = getString(R.string._005);
                                } else if ("movement already registered".equalsIgnoreCase(message)) {
                                    message = getString(R.string._006);
                                } else if ("movement not found".equalsIgnoreCase(message)) {
                                    message = getString(R.string._007);
                                }
                            } else if (e instanceof InternetConnectionException) {
                                message = e.getMessage();
                            }
                            Utility.showAlert(BeaconLoginStatusActivity.this, title, message, null);
                        }

                        @Override
                        protected void complete() {
                            progress.dismiss();
                        }
                    });
        } else {
            // v1
            AsyncTask<Void, Void, String> requestBeaconCheckinTask = new AsyncTask<Void, Void, String>() {

                private ProgressDialog progress;

                @Override
                protected void onPreExecute() {
                    // Shown on the UI thread before the request and dismissed first thing in
                    // onPostExecute.
                    progress = Utility.showWaitDialog(BeaconLoginStatusActivity.this, true);
                }

                @Override
                protected String doInBackground(Void... params) {
                    String response = null;
                    try {
                        // The query holds the event, user and session ids. The reply bytes are
                        // decoded with the platform default charset, and any exception leaves the
                        // response null, which shows no_checkin.
                        String url = "https://export.events.example/api/checkin/checkin.ashx?m=setMovimentoBeacon";
                        url += "&IdEvento=" + ApplicationData.ID_EVENTO();
                        url += "&idUser=" + ApplicationData.ID_USER();
                        url += "&idSessione=" + sessione.getId();
                        byte[] buff = IoUtils.readRemoteFile(url);
                        response = new String(buff);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(String result) {
                    progress.dismiss();

                    if (result == null || result.length() == 0) {
                        Utility.showAlert(BeaconLoginStatusActivity.this, R.string.no_checkin);
                    } else {
                        // Success is found by a plain substring match on this exact text, with one
                        // space after the colon; a reply spaced any other way takes the error
                        // branch.
                        if (result.contains("\"status\": \"ok\"")) {
                            // Writes the local login first and reads it back, so checkInDone
                            // matches the record that onStart checks.
                            ApplicationData.BEACONLOGIN(sessione.getId());
                            checkInDone = ApplicationData.isBeaconLogged(sessione.getId());
                            setCheckInDone();
                            String message = getString(R.string.user) + ": " + evtUser.getFullName();
                            try {
                                // A JSONException here stops adding detail, but the alert below
                                // still shows the message built so far.
                                JSONObject objRes = new JSONObject(result);
                                if (objRes.has("result")) {
                                    JSONObject session = objRes.getJSONObject("result");
                                    message += "\n" + getString(R.string.session) + ": "
                                            + session.getString("Nome");
                                    if (session.has("CheckinPostMessage")) {
                                        String extraMsg = "";
                                        JSONArray checkInPostMessage = session
                                                .getJSONArray("CheckinPostMessage");
                                        for (int i = 0; i < checkInPostMessage.length(); i++) {
                                            JSONObject postMessage = checkInPostMessage.getJSONObject(i);
                                            if (postMessage.has("Culture") &&
                                                    postMessage.getString("Culture").equalsIgnoreCase(ApplicationData.LINGUA)) {
                                                extraMsg = Utility.replaceUserVars(getApplicationContext(), evtUser, postMessage.getString("Valore"));
                                                break;
                                            }
                                        }
                                        if (extraMsg.isEmpty() && checkInPostMessage.length() > 0) {
                                            // fallback
                                            extraMsg = Utility.replaceUserVars(getApplicationContext(), evtUser, checkInPostMessage.getJSONObject(0).getString("Valore"));
                                        }
                                        if (!extraMsg.isEmpty()) {
                                            // Unlike v2, the v1 post message is appended as
                                            // received, with no Html conversion.
                                            message += "\n\n" + extraMsg;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                            Utility.showAlert(BeaconLoginStatusActivity.this, message);
                        } else {
                            // Reads the "error" field and turns it into text through
                            // HomeActivity.getStringByErrorMessage; a reply that is not JSON or
                            // lacks the field shows no_checkin.
                            try {
                                JSONObject obj = new JSONObject(result);
                                String error = obj.getString("error");
                                String message = HomeActivity.getStringByErrorMessage(BeaconLoginStatusActivity.this, error);
                                Utility.showAlert(BeaconLoginStatusActivity.this, message);
                            } catch (Exception ex) {
                                Utility.showAlert(BeaconLoginStatusActivity.this, R.string.no_checkin);
                            }
                        }
                    }
                }
            };
            requestBeaconCheckinTask.execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The beacon permission request resumes scanning only when the beacon permissions are
            // now all granted. A denial leaves the scanner stopped without a message.
            case PermissionsUtils.REQUEST_CODE_FOR_PERMISSION_BEACON: {
                if (PermissionsUtils.checkForPermissionsBeacon(BeaconLoginStatusActivity.this)) {
                    beaconMan.startService(false);
                }
            }

            break;
            default:
                // Any other request code goes to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * The extra defaults to 0 when absent. The search covers every check-in session from
     * getSessioniCheckin, not only the active beacon ones, and returns the first id match, or null
     * when none matches.
     */
    private SessioneCheckin findSession() {
        long idSessione = getIntent().getLongExtra("idSessione", 0);
        for (SessioneCheckin checkin : ApplicationData.getSessioniCheckin()) {
            if (checkin.getId() == idSessione)
                return checkin;
        }
        return null;
    }

    /**
     * With a required user photo, the status text and edit button are hidden and the photo is
     * ringed in the check-out color. Otherwise the circle is a plain fill in that color with the
     * check-out-ok text.
     */
    private void setCheckOutDone() {

        tvUsername.setVisibility(View.VISIBLE);

        if (sessione.isBeaconsRequiredUserPhoto()) {
        	
        	tvStatus.setVisibility(View.GONE);
            llBtnModifica.setVisibility(View.GONE);
            
            showUserPicture(Color.parseColor("#194fa2"));
        } else {
        	ivStatus.setBitmap(null);
            ivStatus.setBorderWidth(0);
            ivStatus.setFillColor(Color.parseColor("#194fa2"));
            tvStatus.setText(R.string.beacon_checkoutok);
            tvStatus.setVisibility(View.VISIBLE);
            llBtnModifica.setVisibility(View.GONE);
        }
    }

    /**
     * The same layout as setCheckOutDone, with the check-in color and the check-in-ok text.
     */
    private void setCheckInDone() {

        tvUsername.setVisibility(View.VISIBLE);

        if (sessione.isBeaconsRequiredUserPhoto()) {
        	
        	tvStatus.setVisibility(View.GONE);
            llBtnModifica.setVisibility(View.GONE);
            
            showUserPicture(Color.parseColor("#a5c23a"));
        } else {
        	ivStatus.setBitmap(null);
            ivStatus.setBorderWidth(0);
            ivStatus.setFillColor(Color.parseColor("#a5c23a"));
            tvStatus.setText(R.string.beacon_checkinok);
            tvStatus.setVisibility(View.VISIBLE);
            llBtnModifica.setVisibility(View.GONE);
        }
    }

    /**
     * Red marks a missing check-in. In the photo case the edit button shows only while no check-in
     * with a photo has been recorded yet, so once one exists the photo can no longer be changed
     * from here.
     */
    private void setCheckInNotYetDone() {
        if (sessione.isBeaconsRequiredUserPhoto()) {
            tvStatus.setVisibility(View.GONE);

            int count = ApplicationData.countCheckInPerformedWithPhoto();
            if (count == 0) {
                llBtnModifica.setVisibility(View.VISIBLE);
                setButtonStyle();
            } else {
                llBtnModifica.setVisibility(View.GONE);
            }

            showUserPicture(Color.RED);
        } else {
        	tvStatus.setVisibility(View.VISIBLE);
            llBtnModifica.setVisibility(View.GONE);
            
            ivStatus.setBitmap(null);
            ivStatus.setBorderWidth(0);
            ivStatus.setFillColor(Color.RED);        	
        }
    }

    private void setButtonStyle() {

        // The advise text gets the theme's default button colors whenever this runs.
        tvAdvise.setTextColor(ThemeSettings.Buttons.textColorDefault());
        tvAdvise.setBackgroundColor(ThemeSettings.Buttons.fillColorDefault(127));

        // Reached only from setCheckInNotYetDone's photo branch. If checkInDone were true here,
        // the else branch would hide the button again.
        if (sessione.isBeaconsRequiredUserPhoto() && !checkInDone) {

            Drawable backgroundDrawable = ThemeSettings.Buttons.getBackgroundDrawableDefault();

            // setBackground exists from API 16 on; older devices use setBackgroundDrawable
            // instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                llBtnModifica.setBackground(backgroundDrawable);
            } else {
                llBtnModifica.setBackgroundDrawable(backgroundDrawable);
            }

            Utility.setViewGroupTextColor(llBtnModifica, Color.DKGRAY);
        } else {
            llBtnModifica.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the picture path from ApplicationData.USER_FULL() again rather than from evtUser, and
     * calls isEmpty on it, so the path must not be null. A failed or cancelled load leaves the
     * circle as it was.
     */
    private void showUserPicture(final int bulletFillColor) {
        String pictureFilePath = ApplicationData.USER_FULL().getCheckInPictureUrl();

        if (!pictureFilePath.isEmpty()) {

            ImageLoader.getInstance().loadImage(pictureFilePath, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    // The border is 30 dp scaled by screen density; with density 2.0 it is 60 px
                    // wide.
                    int borderWidth = Math.round(30 * Utility.getDensity(BeaconLoginStatusActivity.this));

                    ivStatus.setBitmap(loadedImage);
                    ivStatus.setBorderColor(bulletFillColor);
                    ivStatus.setBorderWidth(borderWidth);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });

        } else if (!photoAlertShown) {
            // Without a stored picture the user must choose: Yes opens the camera, No returns to
            // the home screen.
            String msgAlert = getString(R.string.alert_checkin_beacon_foto);
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setMessage(msgAlert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // takePhotoAction ignores its View argument, so null is fine here; it
                            // is public with a View parameter so a layout click handler can also
                            // call it.
                            takePhotoAction(null);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            goToHome();
                        }
                    }).show();
            // Set right after show(), so later layout passes that redraw the status do not stack
            // more dialogs.
            photoAlertShown = true;
        }
    }

    private void goToHome() {
        Intent intent = new Intent(BeaconLoginStatusActivity.this, HomeActivity.class);
        // CLEAR_TASK with NEW_TASK empties the task, so the home screen starts as its only
        // activity and this one is removed without a finish call.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void takePhotoAction(View v) {
        // The file name is built from the user id, so user 42 gives "42_checkin_picture.jpg". When
        // the camera closes, onStart runs again and draws the status afresh.
        String pictureFileName = ApplicationData.ID_USER() + "_checkin_picture.jpg";
        startActivity(new Intent(this, CameraCircleActivity.class).putExtra(CameraCircleActivity.SAVE_FILE_NAME, pictureFileName));
    }

    @Override
    protected void onStop() {
        // Scanning stops whenever the screen leaves view; onStart decides again whether to restart
        // it.
        beaconMan.stopService();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result to the superclass; no request code is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the home screen is opened with a cleared
        // task, so back always ends on home.
        super.onBackPressed();

        goToHome();
    }
}
