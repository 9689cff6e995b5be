/*
 * Presents the sign-in screen for the current event. It builds a list of login choices, each shown
 * or hidden by ConfigConstants flags and the current event and client ids, and sends a tapped row
 * to one of six handlers by the row's "case" number. Social logins through the Facebook and
 * LinkedIn SDKs, and the QR scanner, each build or fetch an EvtUser through the ServiceFactory
 * service and copy it into the static ApplicationData session fields. Most navigation goes through
 * the overridden startActivity. On a user's first login it turns chat on and saves the user, then
 * may retarget the intent to the class named by this screen's "clazz" extra, sometimes after a
 * full content download. Pressing back can reset all event state and reopen event selection when
 * no other app task would remain.
 */
package com.raltalix.quavovel.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.dto.PushParams;
import com.google.zxing.client.android.CaptureActivity;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.repositories.EvtUserChatsRepository;
import com.raltalix.quavovel.repositories.EvtUserParticipantsRepository;
import com.raltalix.quavovel.repositories.EvtUserRecentChatsRepository;
import com.raltalix.quavovel.repositories.EvtUserRepository;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.adapters.TypefacedSimpleAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SigninActivity extends DeaActivity {

    /**
     * Collects Facebook login results. It is created in onCreate, and onActivityResult forwards
     * every result to it, so onActivityResult relies on onCreate having reached the creation step.
     */
    private CallbackManager mCallbackManager;
    /**
     * Passed to startActivityForResult for the scanner. onActivityResult decodes a QR result only
     * when both this code and RESULT_OK match.
     */
    private static final int QRCODE_REQUEST_CODE = 101;
    /**
     * Tags the runtime permission request made by caseQrCode, so onRequestPermissionsResult can
     * recognise its answer.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 102;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_options);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitoloList);
        tvTitle.setText(R.string.signin);

        // A caller can hide the action bar by passing HIDE_ACTION_BAR. When the extra is absent,
        // the default of false keeps the bar visible.
        boolean hideActionBar = getIntent().getBooleanExtra("HIDE_ACTION_BAR", false);

        if (hideActionBar)
            findViewById(R.id.actionbar).setVisibility(View.GONE);

        // An extra message view is made visible only for event id 445.
        if (ApplicationData.ID_EVENTO() == 445) {
            findViewById(R.id.text_message_bea_2017).setVisibility(View.VISIBLE);
        }

        // When either flag holds, the event name replaces the title set above, and the title gets
        // a 20 dp bottom margin converted to pixels. For example, at density 2.0 the margin
        // becomes round(40.0) = 40 px.
        if (ConfigConstants.QUAVOVEL_READY || !ConfigConstants.EVENTO_SINGOLO) {
            tvTitle = (TextView) findViewById(R.id.tvTitoloList);
            tvTitle.setText(ApplicationData.evento().getDenominazione());

            // Copies the current layout params so width and height stay unchanged and only the
            // margin differs.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tvTitle.getLayoutParams());
            lp.setMargins(0, 0, 0, Math.round(20 * Utility.getDensity(this)));
            tvTitle.setLayoutParams(lp);
        }


        // List setup and Facebook setup share this single catch. Any failure logs the stack trace
        // and skips the remaining steps, while the screen itself still shows.
        try {
            ListView lv = (ListView) findViewById(R.id.lvOptions);

            // Each row is a map that the adapter reads through the keys in from. The "case" value
            // is never displayed; it only selects the handler when the row is clicked.
            List<Map<String, Object>> data = new ArrayList<>();
            Map<String, Object> item;

            // Social rows appear only when social login is enabled. The LinkedIn row (case 1) is
            // then left out for client id 197, and the Facebook row (case 2) for event id 341.
            if (ConfigConstants.USE_SOCIAL_LOGIN) {
                if (ApplicationData.ID_CLIENTE() != 197) {
                    item = new HashMap<>();
                    item.put("descrizione", getString(R.string.signin_linkedin));
                    item.put("icon", R.drawable.ico_linkedin);
                    item.put("icon-fa", R.string.fa_linkedin_square);
                    item.put("case", 1);
                    data.add(item);
                }

                if (ApplicationData.ID_EVENTO() != 341) {
                    item = new HashMap<>();
                    item.put("descrizione", getString(R.string.signin_facebook));
                    item.put("icon", R.drawable.ico_facebook);
                    item.put("icon-fa", R.string.fa_facebook_square);
                    item.put("case", 2);
                    data.add(item);
                }
            }

            // The QR row (case 5) leads to caseQrCode, which on Android M and later first needs
            // camera and storage permissions.
            if (ConfigConstants.USE_QRCODE_LOGIN) {
                item = new HashMap<>();
                item.put("descrizione", getString(R.string.signin_qrcode));
                item.put("icon", R.drawable.ico_linkedin);
                item.put("icon-fa", R.string.fa_qrcode);
                item.put("case", 5);
                data.add(item);
            }

            // The built-in login row (case 3) is left out for event id 395 only.
            if (ApplicationData.ID_EVENTO() != 395) {
                item = new HashMap<>();
                item.put("descrizione", getString(R.string.signin_quavovel));
                item.put("icon", R.drawable.ico_adduser);
                item.put("icon-fa", R.string.fa_sign_in);
                item.put("case", 3);
                data.add(item);
            }

            if (ConfigConstants.ALLOW_NEW_USER) {
                item = new HashMap<>();
                item.put("descrizione", getString(R.string.new_user));
                item.put("icon", R.drawable.ico_user);
                item.put("icon-fa", R.string.fa_user_plus);
                item.put("case", 4);
                data.add(item);
            }

            if (ConfigConstants.CAN_SKIP_AUTHENTICATION) {
                item = new HashMap<>();
                item.put("descrizione", getString(R.string.skip));
                item.put("icon", R.drawable.ico_user);
                item.put("icon-fa", R.string.fa_forward);
                item.put("case", 6);
                data.add(item);
            }

            String[] from = {"descrizione", "icon", "icon-fa"};
            int[] to = {R.id.tvSimpleDescrizione, R.id.ivFaIcon};

            TypefacedSimpleAdapter adapter = new TypefacedSimpleAdapter(
                    this, data,
                    R.layout.com_raltalix_simple_row_layout, from, to);

            lv.setAdapter(adapter);

            // The set of rows varies with configuration, so the click is dispatched by the row's
            // stored "case" value rather than its position. For example, with social login off,
            // position 0 may be case 5 or case 3.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Map<String, Object> row = (Map<String, Object>) parent.getItemAtPosition(position);
                    // Unboxes the Integer stored under "case". Every row built above puts one
                    // there.
                    int scelta = (int) row.get("case");

                    switch (scelta) {
                        case 1:
                            caseLinkedin();
                            break;

                        case 2:
                            caseFacebook();
                            break;

                        case 3:
                            caseQuavovel();
                            break;

                        case 4:
                            caseNewUser();
                            break;

                        case 5:
                            caseQrCode();
                            break;

                        case 6:
                            caseSalta();
                            break;
                    }
                }
            });

            // The SDK is initialised before its CallbackManager and LoginManager are used on the
            // lines that follow.
            FacebookSdk.sdkInitialize(getApplicationContext());

            // Next initialise the CallbackManager.
            mCallbackManager = CallbackManager.Factory.create();

            // Next register a new FacebookCallback to LoginManager.registerCallback()
            LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            handleFacebook();
                        }

                        @Override
                        public void onCancel() {
                            // A cancel still continues to handleFacebook when an access token
                            // already exists, for example one kept from an earlier login.
                            if (AccessToken.getCurrentAccessToken() != null) {
                                handleFacebook();
                            }
                        }

                        @Override
                        public void onError(FacebookException error) {
                            // On error the user only sees an alert with the message, and no login
                            // takes place.
                            Log.e("fb", error.toString());
                            Utility.showAlert(SigninActivity.this, error.getMessage());
                        }
                    }

            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

    }

    @Override
    public boolean showHeaderImage() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The reset logic runs only when QUAVOVEL_READY is set; otherwise back behaves normally.
        if (ConfigConstants.QUAVOVEL_READY) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Looks at up to 10 running tasks. It counts those whose base activity is not this
            // screen, not a launcher, not the splash screen, and not the home screen when the
            // event requires authentication.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
            int countBaseActivity = 0;

            for (ActivityManager.RunningTaskInfo t : tasks)
                if (!t.baseActivity.getClassName().equals(getClass().getCanonicalName()) &&
                        !t.baseActivity.getClassName().toLowerCase().contains("launcher") &&
                        !t.baseActivity.getClassName().equals(SplashActivity.class.getCanonicalName()) &&
                        !(ApplicationData.evento().isAutenticazione() && t.baseActivity.getClassName().equals(HomeActivity.class.getCanonicalName())))
                    countBaseActivity++;

            // A count of zero means going back would leave nothing of the app running. So instead
            // this clears caches, event data, the four user repositories, beacon and check-in
            // state, then opens event selection.
            if (countBaseActivity == 0) {
                IoUtils.clearCache();
                IoUtils.clearCache();

                ApplicationData.ID_EVENTO(0L);
                ApplicationData.setEvento(null);
                ApplicationData.setOggetti(null);
                ApplicationData.setFunzioni(null);
                ApplicationData.setGruppi(null);
                ApplicationData.setRepository(null);
                ApplicationData.setAgende(null);

                EvtUserChatsRepository.instance().clear();
                EvtUserParticipantsRepository.instance().clear();
                EvtUserRecentChatsRepository.instance().clear();
                EvtUserRepository.instance().clear();

                ApplicationData.BEACON(false);
                ApplicationData.BEACONLOGOUT();
                ApplicationData.setSessioniCheckin(null);

                Intent i = new Intent(this, SceltaEventoActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // NO_HISTORY keeps the event selection screen off the back stack once the user
                // leaves it, and CLEAR_TASK makes it the only activity in a fresh task.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Calls super.startActivity directly, skipping this class's override, which would
                // otherwise run the first-login step and the "clazz" rerouting.
                super.startActivity(i);
            } else
                super.onBackPressed();
        } else
            super.onBackPressed();
    }

    /**
     * Marks the session as logged in with no user: the group string is empty and every user field
     * is null. After the user dismisses the skip message, the app restarts from the splash screen
     * in a new cleared task.
     */
    private void caseSalta() {
        ApplicationData.LOGGED = true;
        ApplicationData.GROUPS("", false);
        ApplicationData.USER(null);
        ApplicationData.ID_USER(null);
        ApplicationData.USER_SCAD_PWD(null);
        ApplicationData.USER_CESS(null);

        Utility.showAlert(this, R.string.skip_message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent i = new Intent(getBaseContext(), SplashActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Passes the "com.parse.Data" extra from this screen's intent on to the splash
                // screen. A missing extra is passed as null.
                i.putExtra("com.parse.Data", getIntent().getStringExtra("com.parse.Data"));
                // Goes through the overridden startActivity, so a "clazz" extra on this screen's
                // own intent can still retarget or delay this launch.
                startActivity(i);
            }
        });
    }

    private void caseQrCode() {
        // Before Android M, permissions are granted at install time, so the scanner opens
        // directly. From M on, camera and storage-read permission must both be granted. Otherwise
        // both are requested, and the scanner opens later from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openQrScanner();

            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_CAMERA_REQUEST_CODE);
            }

        } else {
            openQrScanner();
        }
    }

    /**
     * Opens the ZXing capture screen with a "filtro" extra. Its result comes back to
     * onActivityResult under QRCODE_REQUEST_CODE.
     */
    private void openQrScanner() {
        String filtro = "GOAPP_CHECKIN_USR";
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("filtro", filtro);
        startActivityForResult(intent, QRCODE_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CAMERA_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                boolean perm = true;

                // Combines every grant result with a logical AND, so a single denial of either
                // camera or storage keeps the scanner closed.
                for (int gr : grantResults)
                    perm = perm && gr == PackageManager.PERMISSION_GRANTED;

                if (perm) {
                    openQrScanner();

                }
                // Returns after handling this code. Any other request code matches no case and
                // does nothing here.
                return;
            }
        }
    }

    /**
     * The Graph request and the save run inside doInBackground because executeAndWait and
     * call.execute both block. The progress dialog covers the wait and is dismissed in
     * onPostExecute.
     */
    private void handleFacebook() {
        new AsyncTask<Void, Void, ServiceResponse<EvtUser>>() {
            private ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progress = Utility.showWaitDialog(SigninActivity.this, true);
            }

            @Override
            protected ServiceResponse<EvtUser> doInBackground(Void... params) {
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        null);

                Bundle parameters = new Bundle();
                // Names the Graph fields requested for the current token. Each read below has its
                // own try, so a field that is absent leaves only that EvtUser property unset while
                // the rest still fill in.
                parameters.putString("fields", "id,email,first_name,last_name,website,picture,work");
                request.setParameters(parameters);

                GraphResponse response = request.executeAndWait();

                JSONObject object = response.getJSONObject();

                // Builds a new user marked as created in the app, tied to the current event id,
                // and given a fixed password.
                EvtUser u = new EvtUser();
                u.setPass("quavovel");
                u.setCreatoInApp(true);
                u.setIdEvento(ApplicationData.ID_EVENTO());

                try {
                    // The Facebook email serves as both the login name and the email address.
                    u.setUser(object.getString("email"));
                } catch (Exception ex) {
                }

                try {
                    u.setEmail(object.getString("email"));
                } catch (Exception ex) {
                }

                try {
                    u.setNome(object.getString("first_name"));
                } catch (Exception ex) {
                }

                try {
                    u.setCognome(object.getString("last_name"));
                } catch (Exception ex) {
                }

                try {
                    u.setBio(object.getString("bio"));
                } catch (Exception ex) {
                }

                try {
                    u.setUrl(object.getString("website"));
                } catch (Exception ex) {
                }

                try {
                    // Company and role come only from the first entry of the work array, for
                    // example work[0].employer.name. If that array is empty or missing, both stay
                    // unset.
                    u.setAzienda(object.getJSONArray("work").getJSONObject(0).getJSONObject("employer").getString("name"));
                } catch (Exception e) {
                }

                try {
                    u.setRuolo(object.getJSONArray("work").getJSONObject(0).getJSONObject("position").getString("name"));
                } catch (Exception e) {
                }

                try {
                    u.setPictureUrl(object.getJSONObject("picture").getJSONObject("data").getString("url"));
                } catch (Exception e) {
                }

                try {
                    // The profile link is the Facebook base address followed by the account id
                    // returned in "id".
                    u.setFacebook("https://www.facebook.com/" + object.getString("id"));
                } catch (Exception e) {
                }

                // The saved AUTH_COOKIE is sent together with the built user to saveUser. The
                // reply body carries status, result and error, which onPostExecute checks.
                String cookie = Utility.loadUserPreference(SigninActivity.this, "AUTH_COOKIE");

                Call<ServiceResponse<EvtUser>> call = ServiceFactory.getService().saveUser(cookie, u);

                ServiceResponse<EvtUser> serviceResponse;

                // An IOException gives null. For a non-success HTTP reply, Retrofit's body() also
                // returns null.
                try {
                    Response<ServiceResponse<EvtUser>> res = call.execute();
                    serviceResponse = res.body();
                } catch (IOException e) {
                    e.printStackTrace();

                    serviceResponse = null;
                }

                return serviceResponse;
            }

            @Override
            protected void onPostExecute(ServiceResponse<EvtUser> res) {
                super.onPostExecute(res);

                progress.dismiss();

                // Only a status of "ok", compared case-insensitively, logs the user in. A reply
                // with any other status shows its error text.
                if (res != null && res.status.equalsIgnoreCase("ok")) {
                    EvtUser u = res.result;

                    // Copies the server's returned user, not the locally built one, into the
                    // ApplicationData session fields that later screens read.
                    ApplicationData.LOGGED = true;
                    ApplicationData.GROUPS(u.getGroups(), true);
                    ApplicationData.USER(u.getUser());
                    ApplicationData.PASSWORD(u.getPass());
                    ApplicationData.ID_USER(Long.valueOf(u.getId()));
                    ApplicationData.USER_SCAD_PWD(u.getDataScadenzaPassword());
                    ApplicationData.USER_CESS(u.getDataCessazioneUtente());
                    ApplicationData.USER_FULL(u);

                    // Starts the push provider, then subscribes the chat channel "chat_" plus the
                    // user id only if the user has chat enabled and the library is ready. For
                    // example, id 57 gives "chat_57".
                    Utility.initPushProvider(SigninActivity.this);

                    if (u.isChat() && PushManager.libraryInitialized())
                        PushManager.provider().subscribeChannel("chat_" + u.getId());

                    // Opens the profile screen with this screen's extras. A failure while copying
                    // the extras is swallowed, so the navigation still happens.
                    Intent intent = new Intent(SigninActivity.this, ProfileActivity.class);
                    intent.putExtra("fromLogin", true);

                    try {
                        Bundle b = getIntent().getExtras();
                        intent.putExtras(b);
                    } catch (Exception ex) {
                    }

                    startActivity(intent);
                    // finish removes the sign-in screen from the back stack. The startActivity
                    // call above goes through the override, which may retarget it by "clazz".
                    finish();
                } else if (res != null) {
                    Utility.showAlert(SigninActivity.this, res.error);
                }
            }
        }.execute();
    }

    /**
     * Opens the app's own login screen. Inside the override, a target ending in LoginActivity
     * keeps its component; with a "clazz" set it also gets this screen's extras again.
     */
    private void caseQuavovel() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("options", true);
        intent.putExtra("fromLogin", true);

        try {
            Bundle b = getIntent().getExtras();
            intent.putExtras(b);
        } catch (Exception ex) {
        }

        startActivity(intent);
    }

    private void caseLinkedin() {
        // Requests the basic-profile and email-address scopes. Profile data is fetched only after
        // onAuthSuccess.
        Scope scope = Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS);
        LISessionManager.getInstance(this).init(this, scope, new AuthListener() {
            @Override
            public void onAuthSuccess() {
                // Selects first name, last name, picture, email and public profile link from the
                // signed-in member, returned as JSON.
                String url = "https://api.linkedin.com/v1/people/~:(first-name,last-name,picture-url,email-address,public-profile-url)?format=json";
                APIHelper.getInstance(SigninActivity.this).getRequest(SigninActivity.this, url, new ApiListener() {
                    @Override
                    public void onApiSuccess(ApiResponse apiResponse) {
                        JSONObject object = apiResponse.getResponseDataAsJson();

                        // Repeats the Facebook path: the JSON is mapped to a new EvtUser off the
                        // main thread, saved through saveUser, and the reply is handled in
                        // onPostExecute.
                        new AsyncTask<JSONObject, Void, ServiceResponse<EvtUser>>() {
                            private ProgressDialog progress;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                progress = Utility.showWaitDialog(SigninActivity.this, true);
                            }

                            @Override
                            protected ServiceResponse<EvtUser> doInBackground(JSONObject... params) {
                                JSONObject object = params[0];

                                EvtUser u = new EvtUser();
                                u.setPass("quavovel");
                                u.setCreatoInApp(true);
                                u.setIdEvento(ApplicationData.ID_EVENTO());

                                try {
                                    // As in the Facebook path, emailAddress becomes both the login
                                    // name and the email.
                                    u.setUser(object.getString("emailAddress"));
                                } catch (Exception ex) {
                                }

                                try {
                                    u.setEmail(object.getString("emailAddress"));
                                } catch (Exception ex) {
                                }

                                try {
                                    u.setNome(object.getString("firstName"));
                                } catch (Exception ex) {
                                }

                                try {
                                    u.setCognome(object.getString("lastName"));
                                } catch (Exception ex) {
                                }

                                try {
                                    u.setPictureUrl(object.getString("pictureUrl"));
                                } catch (Exception ex) {
                                }

                                try {
                                    u.setLinkedin(object.getString("publicProfileUrl"));
                                } catch (Exception ex) {
                                }

                                ServiceResponse<EvtUser> response;

                                // Reading the cookie and executing the call share this try, but
                                // only an IOException is caught and turned into a null response.
                                try {
                                    String cookie = Utility.loadUserPreference(SigninActivity.this, "AUTH_COOKIE");

                                    Call<ServiceResponse<EvtUser>> call = ServiceFactory.getService().saveUser(cookie, u);

                                    Response<ServiceResponse<EvtUser>> res = call.execute();
                                    response = res.body();
                                } catch (IOException e) {
                                    e.printStackTrace();

                                    response = null;
                                }

                                return response;
                            }

                            @Override
                            protected void onPostExecute(ServiceResponse<EvtUser> res) {
                                super.onPostExecute(res);

                                progress.dismiss();

                                if (res != null && res.status.equalsIgnoreCase("ok")) {
                                    EvtUser u = res.result;

                                    ApplicationData.LOGGED = true;
                                    // A null group list from the server is stored as "0".
                                    ApplicationData.GROUPS(u.getGroups() == null ? "0" : u.getGroups(), true);
                                    ApplicationData.USER(u.getUser());
                                    ApplicationData.PASSWORD(u.getPass());
                                    ApplicationData.ID_USER(Long.valueOf(u.getId()));
                                    ApplicationData.USER_SCAD_PWD(u.getDataScadenzaPassword());
                                    ApplicationData.USER_CESS(u.getDataCessazioneUtente());
                                    ApplicationData.USER_FULL(u);

                                    // Sets up push differently from the Facebook path. PushParams
                                    // receives the built channel list and the user id, and the
                                    // chat channel is set only for a non-zero id. The channels are
                                    // subscribed only when a device id is already stored.
                                    List<String> pushChannel = Utility.buildPushChannel(SigninActivity.this);
                                    PushParams.instance().setPushChannels(pushChannel).setUserId(ApplicationData.ID_USER());
                                    if (ApplicationData.ID_USER() != 0)
                                        PushParams.instance().setChatChannel("chat_" + ApplicationData.ID_USER());

                                    String playerId = Preferences.instance(SigninActivity.this).pushClientDeviceId();

                                    if (!playerId.isEmpty())
                                        PushManager.provider().subscribeChannels(playerId, pushChannel);

                                    Intent intent = new Intent(SigninActivity.this, ProfileActivity.class);
                                    // NEW_TASK with CLEAR_TASK removes this screen along with the
                                    // rest of the task, so there is no explicit finish here.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                    try {
                                        Bundle b = getIntent().getExtras();

                                        // Copies the extras one by one through getString. A
                                        // non-string extra therefore arrives as null.
                                        for (String k : b.keySet())
                                            intent.putExtra(k, b.getString(k));
                                    } catch (Exception ex) {
                                    }

                                    // Put after the copy so that this value overrides any
                                    // "fromLogin" extra copied from the source.
                                    intent.putExtra("fromLogin", true);

                                    startActivity(intent);
                                } else if (res != null) {
                                    Utility.showAlert(SigninActivity.this, res.error);
                                }
                            }
                        }.execute(object);
                    }

                    @Override
                    public void onApiError(LIApiError liApiError) {
                        // A profile fetch error is only logged; the user sees no alert.
                        Log.d("LI", liApiError.toString());
                    }
                });
            }

            @Override
            public void onAuthError(LIAuthError liAuthError) {
                // An authorisation error is only logged, and the screen stays as it was.
                Log.d("LI", liAuthError.toString());
            }
        }, true);
    }

    private void caseFacebook() {
        // Asks for these read permissions. The result returns through onActivityResult to
        // mCallbackManager, then to the callback registered in onCreate, and finally to
        // handleFacebook.
        List<String> permission = Arrays.asList("public_profile", "email", "user_about_me", "user_work_history", "user_website");

        LoginManager.getInstance().logInWithReadPermissions(this, permission);
    }

    /**
     * Opens the profile screen to register a new user. The "clazz" extra set here is meant for the
     * profile screen; the override below reads "clazz" from this screen's own intent, not from
     * this one.
     */
    private void caseNewUser() {
        Intent i = new Intent(this, ProfileActivity.class);

        Bundle b = getIntent().getExtras();
        if (b != null)
            i.putExtras(b);

        i.putExtra("fromLogin", true);
        i.putExtra("clazz", SplashActivity.class.getName());

        startActivity(i);
    }

    /**
     * Runs a one-time step for each user id. With no "__PRIMO_LOGIN__" preference yet for the
     * stored user, it turns chat on, saves the user without waiting for or checking the reply, and
     * stores "PL" so the step never repeats. Any exception, such as having no stored user, skips
     * the step silently.
     */
    @Override
    public void startActivity(final Intent intent) {
        try {
            EvtUser u = ApplicationData.USER_FULL();

            String primoLogin = Utility.loadUserPreference(this, "__PRIMO_LOGIN__" + u.getId(), "");
            if (primoLogin.length() == 0) {
                if (!u.isChat()) {
                    u.setChat(true);
                    ApplicationData.USER_FULL(u);

                    String cookie = Utility.loadUserPreference(this, "AUTH_COOKIE");

                    ServiceFactory.getService().saveUser(cookie, u).enqueue(new Callback<ServiceResponse<EvtUser>>() {
                        @Override
                        public void onResponse(Call<ServiceResponse<EvtUser>> call, Response<ServiceResponse<EvtUser>> response) {
                        }

                        @Override
                        public void onFailure(Call<ServiceResponse<EvtUser>> call, Throwable t) {
                        }
                    });
                }

                Utility.saveUserPreference(this, "__PRIMO_LOGIN__" + u.getId(), "PL");
            }
        } catch (Exception ex) {
        }

        // Intents marked "no_main", as the QR login sends, skip all rerouting and start unchanged.
        if (!intent.getBooleanExtra("no_main", false)) {
            // clazz comes from the intent that opened this screen. A "fromQr" flag on the outgoing
            // intent forces the profile screen instead.
            String clazz = getIntent().getStringExtra("clazz");

            if (intent.getBooleanExtra("fromQr", false))
                clazz = ProfileActivity.class.getName();

            // With no clazz, only "fromLogin" is added before the plain start at the end of the
            // method.
            if (clazz != null) {
                // A LoginActivity target keeps its component. It receives this screen's extras
                // plus "fromLogin" and starts immediately.
                if (intent.getComponent().getClassName().endsWith("LoginActivity")) {
                    if (!intent.getComponent().getClassName().endsWith("LoginActivity"))
                        intent.setComponent(new ComponentName(this, clazz));

                    Bundle b = getIntent().getExtras();

                    if (b != null)
                        intent.putExtras(b);

                    intent.putExtra("fromLogin", true);

                    super.startActivity(intent);
                } else {
                    // Any other target except the profile screen is delayed. The cache is cleared
                    // and all content is downloaded in the background, then the intent is
                    // retargeted to clazz. A profile screen target starts unchanged.
                    if (!intent.getComponent().getClassName().endsWith("ProfileActivity")) {
                        final String clazz2 = clazz;
                        new AsyncTask<Void, Void, Void>() {
                            private ProgressDialog progress;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                progress = Utility.showWaitDialog(SigninActivity.this, true);
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    IoUtils.clearCache();
                                    // A failure in either the cache clear or the download is only
                                    // logged, and onPostExecute still starts the retargeted
                                    // intent.
                                    ContentDownloader.downloadAll(getApplicationContext(), false, true);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                progress.dismiss();

                                try {
                                    // This branch never sees a LoginActivity target, since that
                                    // case was handled above, so the component is always replaced
                                    // by the class named in clazz2.
                                    if (!intent.getComponent().getClassName().endsWith("LoginActivity"))
                                        intent.setComponent(new ComponentName(SigninActivity.this, clazz2));

                                    Bundle b = getIntent().getExtras();

                                    if (b != null)
                                        intent.putExtras(b);

                                    intent.putExtra("fromLogin", true);

                                    // Calls the superclass directly so the download and retarget
                                    // do not run a second time through this override.
                                    SigninActivity.super.startActivity(intent);
                                } catch (Exception ex) {
                                }
                            }
                        }.execute();

                        // Returns at once because the actual start happens later, in
                        // onPostExecute.
                        return;
                    } else
                        super.startActivity(intent);
                }
                return;
            }

            // Reached only when no clazz is set; the intent then gets "fromLogin" and starts
            // through the final call below.
            intent.putExtra("fromLogin", true);
        }

        super.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to both login SDKs before the QR check, so their login flows can
        // complete whichever screen returned.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        LISessionManager.getInstance(this).onActivityResult(this, requestCode, resultCode, data);

        if (requestCode == QRCODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String qrCode = data.getStringExtra("data");
            String idUser;

            try {
                // The scanned text is split on underscores. Part 4 is taken as the user id and
                // part 3 as the event id; for example "A_B_C_12_345" gives user "345" and event
                // 12. With too few parts, the whole text becomes the user id.
                idUser = qrCode.split("_")[4];
            } catch (Exception ex) {
                idUser = qrCode;
            }

            long idEvento;

            try {
                // If part 3 is missing or not a number, the current event id is used instead.
                idEvento = Long.parseLong(qrCode.split("_")[3]);
            } catch (Exception ex) {
                idEvento = ApplicationData.ID_EVENTO();
            }

            String cookie = Utility.loadUserPreference(this, "AUTH_COOKIE");

            // Looks up the user on the server without blocking. Retrofit delivers the callbacks on
            // the Android main thread, so they can show alerts and start activities.
            Call<ServiceResponse<EvtUser>> call = ServiceFactory.getService().getUser(cookie, idUser, idEvento);
            call.enqueue(new Callback<ServiceResponse<EvtUser>>() {
                @Override
                public void onResponse(Call<ServiceResponse<EvtUser>> call, Response<ServiceResponse<EvtUser>> response) {
                    ServiceResponse<EvtUser> res = response.body();

                    if (res != null && res.status.equalsIgnoreCase("ok")) {
                        EvtUser u = res.result;
                        // Chat is turned on locally, so the first-login step in the override only
                        // needs to store its marker.
                        u.setChat(true);

                        ApplicationData.LOGGED = true;
                        ApplicationData.GROUPS(u.getGroups(), true);
                        ApplicationData.USER(u.getUser());
                        ApplicationData.PASSWORD(u.getPass());
                        ApplicationData.ID_USER(Long.valueOf(u.getId()));
                        ApplicationData.USER_SCAD_PWD(u.getDataScadenzaPassword());
                        ApplicationData.USER_CESS(u.getDataCessazioneUtente());
                        ApplicationData.USER_FULL(u);

                        // The splash screen is flagged "no_main", so the override starts it
                        // unchanged after its first-login step, and finish then removes this
                        // screen.
                        Intent intent = new Intent(SigninActivity.this, SplashActivity.class);

                        intent.putExtra("no_main", true);
                        intent.putExtra("fromLogin", true);
                        intent.putExtra("fromQr", true);

                        try {
                            Bundle b = getIntent().getExtras();
                            intent.putExtras(b);
                        } catch (Exception ex) {
                        }

                        startActivity(intent);
                        finish();
                    } else {
                        // A reply missing a body or carrying a status other than "ok" shows the
                        // same no-user alert as a network failure.
                        Utility.showAlert(SigninActivity.this, R.string.qrcode_no_user);
                    }
                }

                @Override
                public void onFailure(Call<ServiceResponse<EvtUser>> call, Throwable t) {
                    Utility.showAlert(SigninActivity.this, R.string.qrcode_no_user);
                }
            });
        }
    }
}
