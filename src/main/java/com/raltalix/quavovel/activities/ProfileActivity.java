/*
 * Shows and edits the current user's profile for an event: a themed header with the picture or
 * initials, a chat switch, a list of profile fields built from the local database, and buttons to
 * confirm, change the password or log out. onCreate wires the buttons, then setItems builds the
 * header, the Facebook and LinkedIn completion buttons, the picture button, the chat switch and
 * the fields, which load asynchronously into llUserFields with each view tagged by its
 * EvtUserExtra. Facebook and LinkedIn data and photos from MediaUtils are written into those
 * tagged views, or into evtUser and the picture. On confirm, salva calls getItems to check the
 * fields and copy changed values into evtUser, saves it through EvtUserService only when
 * changesFound is set, and then close moves to the next screen. The chat switch saves on its own
 * as soon as it is toggled, guarded by lockEvent.
 */
package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.FontSettings;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.EvtUserProfile;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;
import com.raltalix.quavovel.domain.services.EvtUserExtraService;
import com.raltalix.quavovel.domain.services.EvtUserService;
import com.raltalix.quavovel.gateways.AmazonS3Gateway;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.evt_user_extra.EvtUserExtraFactory;
import com.raltalix.quavovel.ui.components.evt_user_extra.UserExtraStringView;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;
import com.raltalix.quavovel.utils.MediaUtils;
import com.raltalix.quavovel.utils.PermissionsUtils;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProfileActivity extends DeaActivity implements MediaUtils.OnPhotoTakenListener {
    /**
     * Boolean intent extra read in onCreate; when true the logout, change-password and confirm
     * buttons are all hidden, whatever the user's id.
     */
    public static final String PARAM_HIDE_BUTTONS = "HIDE_LOGOUT_BUTTON";
    private ImageView ivProfilePicture;
    private TextView tvProfileName;
    private TextAwesome btnChangePicture;
    private RelativeLayout rlChat;
    private Switch swChat;
    private RelativeLayout rlCompleteWith;
    private TextAwesome btnFacebook;
    private TextAwesome btnLinkedin;
    private LinearLayout llUserFields;
    private TextView tvRequiredField;
    private LinearLayout btnConferma;
    private LinearLayout btnCambioPwd;
    private LinearLayout btnLogout;

    /**
     * Stays null unless ALLOW_PROFILE_COMPLETION is on; onActivityResult checks for null before
     * passing results to it.
     */
    private CallbackManager callbackManager;

    /**
     * The user shown and edited here; getItems writes changed form values into it and salva sends
     * it to EvtUserService.save.
     */
    private EvtUser evtUser;
    /**
     * Decides whether confirming saves to the server or just closes; set by getItems for any
     * changed field and by updateProfilePicture for a new photo.
     */
    private boolean changesFound;
    /**
     * Set while a chat change is in flight so the listener ignores toggles, including the switch
     * being set back after an error.
     */
    private boolean lockEvent;

    /**
     * Created with this activity as its listener, so a finished photo comes back through
     * photoTaken.
     */
    private MediaUtils mediaUtils = MediaUtils.create(this);
    /**
     * Holds the code returned by takePhoto or pickPicture so the same action can be restarted once
     * the camera permission result arrives.
     */
    private int mediaUtilsRequestedCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_profile);
        ivProfilePicture = (ImageView) findViewById(R.id.ivProfilePicture);
        tvProfileName = (TextView) findViewById(R.id.tvProfileName);
        btnChangePicture = (TextAwesome) findViewById(R.id.btnChangePicture);
        rlChat = (RelativeLayout) findViewById(R.id.rlChat);
        swChat = (Switch) findViewById(R.id.swChat);
        rlCompleteWith = (RelativeLayout) findViewById(R.id.rlCompleteWith);
        btnFacebook = (TextAwesome) findViewById(R.id.btnFacebook);
        btnLinkedin = (TextAwesome) findViewById(R.id.btnLinkedin);
        llUserFields = (LinearLayout) findViewById(R.id.llUserFields);
        tvRequiredField = (TextView) findViewById(R.id.tvRequiredField);
        btnConferma = (LinearLayout) findViewById(R.id.btnConferma);
        btnCambioPwd = (LinearLayout) findViewById(R.id.btnCambioPwd);
        btnLogout = (LinearLayout) findViewById(R.id.btnLogout);

        // With no stored user, a new EvtUser tied to the current event is used, so the form can
        // also serve as a sign-up screen.
        evtUser = ApplicationData.USER_FULL();
        if (evtUser == null) {
            evtUser = new EvtUser();
            evtUser.setIdEvento(ApplicationData.ID_EVENTO());
        }

        boolean hideButtons = getIntent().getBooleanExtra(PARAM_HIDE_BUTTONS, false);

        if (!hideButtons)
        {
            // Logout and password change are offered only to a user whose id is above zero;
            // otherwise both are hidden.
            if (evtUser.getId()>0)
            {
                if (ConfigConstants.CAMBIO_PWD) {
                    btnCambioPwd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OptionsActivity.cambioPassword(ProfileActivity.this);
                        }
                    });
                }
                else {
                    btnCambioPwd.setVisibility(View.GONE);
                }

                btnLogout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Resources res = getResources();
                        String message = res.getString(R.string.logout_confirm_message);
                        new AlertDialog.Builder(ProfileActivity.this)
                                .setTitle(R.string.app_name)
                                .setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Runs only after the user confirms with the yes button;
                                        // the no button just closes the dialog.
                                        OptionsActivity.caseLogout(ProfileActivity.this, false);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                    }
                });
            }
            else {
                btnLogout.setVisibility(View.GONE);
                btnCambioPwd.setVisibility(View.GONE);
            }

            btnConferma.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm button is wired only when buttons are not hidden, so with
                    // PARAM_HIDE_BUTTONS set there is no path to salva from this screen.
                    ProfileActivity.this.save(v);
                }
            });
        }
        else
        {
            btnLogout.setVisibility(View.GONE);
            btnCambioPwd.setVisibility(View.GONE);
            btnConferma.setVisibility(View.GONE);
        }

        // PULITURA STANDARD EVENTI
        if (ApplicationData.ID_EVENTO()==453)
        {
            btnCambioPwd.setVisibility(View.GONE);
            btnConferma.setVisibility(View.GONE);
        }
        if (ApplicationData.ID_EVENTO()==442)
        {
            btnConferma.setVisibility(View.GONE);
        }
        if (ApplicationData.ID_EVENTO()==454)
        {
            btnCambioPwd.setVisibility(View.GONE);
        }

        // MASCHERAMENTO password
        if (!ConfigConstants.LOGIN_WITH_PASSWORD && !getQuavovelContext().getPrefHelper().allowEditPassword())
        {
            btnCambioPwd.setVisibility(View.GONE);
        }

        // Builds the UI and starts the async field load before styles are applied.
        setItems();
        setStyles();
        // Reset last so the screen opens with no pending changes.
        changesFound = false;
    }

    private void setItems() {
        // Header della pagina
        buildProfileHeader();

        // Sets up the social completion buttons, the picture button and the chat switch, then
        // starts loading the profile fields.
        setCompleteProfileWith();
        setBtnChangePicture();
        setSwChat();
        addUserCustomFields();
        // The "(*)" prefix matches the marker for required fields in the list.
        tvRequiredField.setText("(*)" + getString(R.string.required_field_label));
    }

    private void setStyles() {
        TextView tvTitoloList = (TextView) findViewById(R.id.tvTitoloList);
        // Applies theme colours: title and chat label use the default text colour, and the three
        // action buttons share one background drawable and button text colour.
        tvTitoloList.setTextColor(ThemeSettings.textColorDefault());
        TextView tvSwChat = (TextView) findViewById(R.id.tvSwChat);
        tvSwChat.setTextColor(ThemeSettings.textColorDefault());
        Drawable gd = ThemeSettings.Buttons.getBackgroundDrawable();
        btnConferma.setBackground(gd);
        btnCambioPwd.setBackground(gd);
        btnLogout.setBackground(gd);
        Utility.setViewGroupTextColor(btnConferma, ThemeSettings.Buttons.textColor());
        Utility.setViewGroupTextColor(btnCambioPwd, ThemeSettings.Buttons.textColor());
        Utility.setViewGroupTextColor(btnLogout, ThemeSettings.Buttons.textColor());
        tvRequiredField.setTextColor(ThemeSettings.textColorDefault());
    }


    /**
     * Finds the text field view whose tagged EvtUserExtra has a profile field key equal to the
     * given key, ignoring case; returns the first match, or null when none is found.
     */
    private UserExtraStringView getEditText(String customFieldKey)
    {
        UserExtraStringView result = null;
        // Only children that are UserExtraStringView are checked; other field views in the list
        // are skipped.
        int c = llUserFields.getChildCount();
        for (int i=0; i<c; i++)
        {
            View v = llUserFields.getChildAt(i);
            if (v instanceof UserExtraStringView)
            {
                EvtUserExtra evtUserExtra = (EvtUserExtra)v.getTag();
                if (evtUserExtra.getProfileField().getCustomFieldKey().equalsIgnoreCase(customFieldKey) )
                {
                    result = (UserExtraStringView)v;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * When completion is allowed, prepares Facebook login and wires both completion buttons;
     * otherwise the whole completion row is hidden.
     */
    private void setCompleteProfileWith()
    {
        if (ConfigConstants.ALLOW_PROFILE_COMPLETION) {
            // The SDK is initialised before the CallbackManager is created and the login callback
            // is registered, because the callback depends on both.
            FacebookSdk.sdkInitialize(getApplicationContext());
            callbackManager =
                    CallbackManager.Factory.create();

            LoginManager.getInstance()
                    .registerCallback(callbackManager,
                            new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    ProfileActivity.this.handleFacebook();
                                }

                                @Override
                                public void onCancel() {
                                    // A cancelled login still fills the form if an access token is
                                    // already current, for example from an earlier login.
                                    if (AccessToken.getCurrentAccessToken() != null) {
                                        ProfileActivity.this.handleFacebook();
                                    }
                                }

                                @Override
                                public void onError(FacebookException error) {
                                    Log.e("fb", error.toString());
                                    // Errors are logged and shown in an alert; the form is left
                                    // unchanged.
                                    Utility.showAlert(ProfileActivity.this, error.getMessage());
                                }
                            });


            btnFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.this.completaConFacebook(v);
                }
            });
            btnLinkedin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.this.completaConLinkedin(v);
                }
            });
        }
        else {
            rlCompleteWith.setVisibility(View.GONE);
        }
    }

    /**
     * The picture button opens fotoQuestion only when editing the picture is allowed; otherwise it
     * is hidden.
     */
    private void setBtnChangePicture() {
        if (ConfigConstants.ALLOW_EDIT_PROFILE_PICTURE) {
            btnChangePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.this.foto(v);
                }
            });
        }
        else {
            btnChangePicture.setVisibility(View.GONE);
        }
    }

    private void setSwChat() {
        // The chat switch is shown only for a user with an id above zero when networking is on.
        if (evtUser.getId()>0 && ConfigConstants.NETWORKING) {
            // The initial state is set before the listener is attached, so this does not trigger a
            // save.
            swChat.setChecked(evtUser.isChat());
            swChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                    // When the error handler sets the switch back, the listener fires again while
                    // lockEvent is still true, so no second request is sent; lockEvent is cleared
                    // only after the revert.
                    if (!lockEvent) {
                        lockEvent = true;
                        final ProgressDialog progressDialog = ProgressDialog.show(ProfileActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
                        EvtUserService evtUserService = getQuavovelContext().getDomainService(EvtUserService.class);
                        evtUserService.enableChat(isChecked, new AsyncCallback<Boolean>() {
                            @Override
                            public void done(Boolean result) {
                                progressDialog.dismiss();
                                // The toast reflects the value returned by the service, not the
                                // switch state the user chose.
                                if (result) {
                                    Utility.showToast(ProfileActivity.this, getString(R.string.chat_enabled));
                                }
                                else {
                                    Utility.showToast(ProfileActivity.this, getString(R.string.chat_disabled));
                                }

                                evtUser.setChat(result);
                                // The new chat flag is written back to the stored user so other
                                // screens see it.
                                ApplicationData.USER_FULL(evtUser);
                                lockEvent = false;
                            }

                            @Override
                            public void error(Exception e) {
                                progressDialog.dismiss();
                                Utility.showAlert(ProfileActivity.this, e.getMessage());
                                // Restores the switch to the value it had before this toggle.
                                swChat.setChecked(!isChecked);
                                lockEvent = false;
                            }
                        });
                    }
                }
            });
        }
        else {
            rlChat.setVisibility(View.GONE);
        }
    }



    /**
     * Shows a wait dialog and asks EvtUserExtraService to load; on completion, builds one view per
     * profile field of the MyUser profile from the local database and adds it to llUserFields.
     */
    private void addUserCustomFields() {
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
        EvtUserExtraService userExtraViewService = getQuavovelContext().getDomainService(EvtUserExtraService.class);
        userExtraViewService.load(new TaskCompleteHandler<List<EvtUserExtra>>() {
            @Override
            protected void complete() {
                progress.dismiss();
                try {
                    DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();

                    //Estraggo i campi profilo associati a MyUserProfile
                    Map<String, Object> findParams = new HashMap<>();
                    // Only fields belonging to the MyUser profile are read.
                    findParams.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_MYUSER.toString());
                    List<EvtUserProfileField> profileFields = dbHelper.find(EvtUserProfileField.class, findParams);
                    //Li ordino in base al campo "Ordine"
                    Collections.sort(profileFields, new Comparator<EvtUserProfileField>() {
                        @Override
                        public int compare(EvtUserProfileField ls, EvtUserProfileField rs) {
                            // Both branches sort in ascending order of getOrder; for orders 3, 1,
                            // 2 the fields come out as 1, 2, 3. Integer.compare is only used from
                            // KitKat on.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                return Integer.compare(ls.getOrder(), rs.getOrder());
                            }
                            else {
                                if (ls.getOrder() < rs.getOrder())
                                    return -1;
                                else if (ls.getOrder() == rs.getOrder())
                                    return 0;
                                else
                                    return 1;
                            }
                      }
                    });

                    //Per ciascun campo verifico se esiste corrispettivo EvtUserExtra
                    for (EvtUserProfileField profileField: profileFields) {
                        // The same map is reused, so it is cleared before each lookup to avoid
                        // mixing in the previous keys.
                        findParams.clear();
                        findParams.put("Id", profileField.getIdParametro());
                        ParametriEvtUser parametro = dbHelper.findFirst(ParametriEvtUser.class, findParams);
                        // A profile field with no matching parameter row is skipped and gets no
                        // view.
                        if (parametro != null) {
                            //Aggiorno i parametri in memoria
                            parametro.copySettingsFromProfileField(profileField);

                            findParams.clear();
                            findParams.put("IdParametro", profileField.getIdParametro());
                            // Reuses the stored value for this parameter if there is one;
                            // otherwise a new empty EvtUserExtra is used.
                            EvtUserExtra evtUserExtra = dbHelper.findFirst(EvtUserExtra.class, findParams);
                            if (evtUserExtra == null) {
                                evtUserExtra = new EvtUserExtra();
                            }

                            evtUserExtra.setParametro(parametro);
                            evtUserExtra.setProfileField(profileField);
                            //Popola il valore se vuoto, o disabilita il campo se popolo il campo
                            if (profileField.isUsername()) {
                                // A user with an id above zero sees the username filled in and
                                // locked; a new user must enter it, so it is shown, editable and
                                // required.
                                if (evtUser.getId()>0) {
                                    parametro.setCanEdit(false);
                                    evtUserExtra.setValue(evtUser.getUser());
                                }
                                else {
                                    parametro.setCanEdit(true);
                                    parametro.setCanShow(true);
                                    parametro.setRequired(true);
                                }
                            }
                            else if (profileField.isFirstName()) {
                                // Standard fields are filled from evtUser, so the form opens with
                                // the user's current name, company, role and email.
                                evtUserExtra.setValue(evtUser.getNome());
                            }
                            else if (profileField.isLastName()) {
                                evtUserExtra.setValue(evtUser.getCognome());
                            }
                            else if (profileField.isCompany()) {
                                evtUserExtra.setValue(evtUser.getAzienda());
                            }
                            else if (profileField.isRole()) {
                                evtUserExtra.setValue(evtUser.getRuolo());
                            }
                            else if (profileField.isEmail()) {
                                evtUserExtra.setValue(evtUser.getEmail());
                            }
                            else if (profileField.isPassword()) {
                                // The password is never filled in; for a user with an id above
                                // zero it is hidden, and for a new user it is shown, editable and
                                // required.
                                if (evtUser.getId()>0) {
                                    //Se sono loggato non posso mostrare password
                                    parametro.setCanShow(false);
                                }
                                else {
                                    parametro.setCanEdit(true);
                                    parametro.setCanShow(true);
                                    parametro.setRequired(true);
                                }
                            }
                            try {
                                // The factory may return null or throw for a field; either way
                                // that field is left out and the rest continue.
                                View v = EvtUserExtraFactory.createView(ProfileActivity.this, parametro, evtUserExtra);
                                if (v != null) {
                                    // The tag links the view to its model; getItems and
                                    // getEditText read it back, so every view added here must
                                    // carry one.
                                    v.setTag(evtUserExtra);
                                    llUserFields.addView(v);
                                }
                            } catch (Exception err) {
                                //Swallow exception!
                            }
                        }
                    }
                    //Alla fine se c'ho almeno un filed
                    int count = llUserFields.getChildCount();
                    // The list is hidden when no field view was added, for example when every
                    // field was skipped.
                    if (count>0) {
                        llUserFields.setVisibility(View.VISIBLE);
                    }
                    else {
                        llUserFields.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    // Any failure while building the list is only printed; the views added before
                    // the failure stay.
                    ex.printStackTrace();
                }

            }
        });

    }

    /**
     * Returns false here, which in buildProfileHeader rules out loading the event icon from the
     * network.
     */
    @Override
    public boolean showHeaderImage() {
        return false;
    }

    /**
     * Draws the header: the themed background, then either the user's picture or initials with
     * their full name, or the event icon with the event name when the user has neither a picture
     * URL nor a name.
     */
    private void buildProfileHeader() {
        Resources resources = getResources();
        final Evento evento = ApplicationData.evento();
        float density = resources.getDisplayMetrics().density;
        final int imageSize = ivProfilePicture.getLayoutParams().width;
        TypedValue outValue = new TypedValue();
        resources.getValue(R.dimen.navigation_drawer_profile_border, outValue, true);
        // The border dimen is in dp and is turned into pixels; a value of 1.5 on a density of 2.0
        // gives a 3 px border.
        final int thickness = Math.round(outValue.getFloat() * density);//converting border to pixel

        LinearLayout leftDrawerHeader = (LinearLayout) findViewById(R.id.llProfileHeader);
        Drawable bg = ThemeSettings.ActionBar.getBackgroundDrawable();
        // setBackground is used from Marshmallow on; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            leftDrawerHeader.setBackground(bg);
        }
        else {
            //Used for old SDK
            leftDrawerHeader.setBackgroundDrawable(bg);
        }

        //Colore testo bottone Cambia  Foto
        btnChangePicture.setTextColor(ThemeSettings.ActionBar.textColor());

        //Immagine profilo o iniziali nome cognome
        if (evtUser != null && (!evtUser.getPictureUrl().isEmpty() || !evtUser.getFullName().trim().isEmpty())) {
            //Setting image profile icon
            String userText = "";
            //Prima iniziale del nome
            if (evtUser.getNome() != null && !evtUser.getNome().isEmpty()) {
                // Initials are the first letters of the first and last name, so first name Luca
                // and last name Neri give "LN"; if both are empty, the first letter of the email
                // is used, then that of the username.
                userText += evtUser.getNome().charAt(0);
            }
            //Prima iniziale del cognome
            if (evtUser.getCognome() != null && !evtUser.getCognome().isEmpty()) {
                userText += evtUser.getCognome().charAt(0);
            }
            //Se nessuno dei primi due, trovo prima lettera email
            if (userText.isEmpty() && !evtUser.getEmail().isEmpty()) {
                userText += evtUser.getEmail().charAt(0);
            }
            //Altrimenti prima lettera user
            if (userText.isEmpty() && !evtUser.getUser().isEmpty())
            {
                userText += evtUser.getUser().charAt(0);
            }
            final String userTextFinal = userText.toUpperCase();
            //Seguendo sdk di https://github.com/amulyakhare/TextDrawable
            if (!evtUser.getPictureUrl().isEmpty()) {
                // The image load is posted to the picture view's queue, so it starts after the
                // current UI work rather than inside this call.
                ivProfilePicture.post(new Runnable() {
                    @Override
                    public void run() {
                ImageLoader.getInstance().loadImage(evtUser.getPictureUrl(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // If the picture fails to load, the header falls back to round initials,
                        // or to the round app icon when there are no initials.
                        if (!userTextFinal.isEmpty()) {
                            TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                                    .beginConfig()
                                    .width(imageSize)
                                    .height(imageSize)
                                    .textColor(ThemeSettings.ActionBar.textColor())
                                    .withBorder(thickness, ThemeSettings.ActionBar.textColor(), ThemeSettings.ActionBar.fillColor())
                                    .endConfig()
                                    .round();
                            // The second argument is the colour passed to the builder; the border
                            // and fill colours come from the config above.
                            TextDrawable drawable = mDrawableBuilder.build(userTextFinal, 0);
                            ivProfilePicture.setImageDrawable(drawable);
                        }
                        else
                        {
                            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                            TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                                    .beginConfig()
                                    .width(imageSize)
                                    .height(imageSize)
                                    .textColor(ThemeSettings.ActionBar.textColor())
                                    .withBorder(thickness, ThemeSettings.ActionBar.textColor(), Color.TRANSPARENT)
                                    .endConfig()
                                    .round();
                            TextDrawable drawable = mDrawableBuilder.build(bmp);
                            ivProfilePicture.setImageDrawable(drawable);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // A loaded picture is drawn round with a transparent border fill, at the
                        // same size as the initials.
                        TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                                .beginConfig()
                                .width(imageSize)
                                .height(imageSize)
                                .withBorder(thickness, ThemeSettings.ActionBar.textColor(), Color.TRANSPARENT)
                                .endConfig()
                                .round();
                        TextDrawable drawable = mDrawableBuilder.build(loadedImage);
                        // The view is cleared before the new drawable is set.
                        ivProfilePicture.setImageDrawable(null);
                        ivProfilePicture.setImageDrawable(drawable);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            }
                    });
            }
            else {
                // With no picture URL, the initials or the app icon are drawn at once, with no
                // network load.
                if (!userTextFinal.isEmpty()) {
                    TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                            .beginConfig()
                            .width(imageSize)
                            .height(imageSize)
                            .textColor(ThemeSettings.ActionBar.textColor())
                            .withBorder(thickness, ThemeSettings.ActionBar.textColor(), ThemeSettings.ActionBar.fillColor())
                            .endConfig()
                            .round();
                    TextDrawable drawable = mDrawableBuilder.build(userText, 0);
                    ivProfilePicture.setImageDrawable(drawable);
                }
                else
                {
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                    TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                            .beginConfig()
                            .width(imageSize)
                            .height(imageSize)
                            .textColor(ThemeSettings.ActionBar.textColor())
                            .withBorder(thickness, ThemeSettings.ActionBar.textColor(), Color.TRANSPARENT)
                            .endConfig()
                            .round();
                    TextDrawable drawable = mDrawableBuilder.build(bmp);
                    ivProfilePicture.setImageDrawable(drawable);
                }
            }
            // The name under the picture is the user's full name in this branch.
            tvProfileName.setText(evtUser.getFullName());
        }
        else {
            //Setting image profile icon
            try {
                // Because showHeaderImage returns false in this class, this branch is skipped here
                // and the default icon below is drawn instead.
                if (evento.getIconaEvento() != null && !evento.getIconaEvento().isEmpty() && showHeaderImage()) {
                    String urlIconaEvento = Utility.drawableUrl(evento.getIconaEvento(), 1);
                    ImageLoader.getInstance().loadImage(urlIconaEvento, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        // A failed icon load leaves the picture view as it was.
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                                    .beginConfig()
                                    .width(imageSize)
                                    .height(imageSize)
                                    .textColor(ThemeSettings.ActionBar.textColor())
                                    .withBorder(thickness, ThemeSettings.ActionBar.textColor(), Color.TRANSPARENT)
                                    .endConfig()
                                    .round();
                            TextDrawable drawable = mDrawableBuilder.build(loadedImage);
                            ivProfilePicture.setImageDrawable(drawable);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                }
                else
                {
                    // Default header image when the event icon is not used.
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icona_default);
                    TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                            .beginConfig()
                            .width(imageSize)
                            .height(imageSize)
                            .textColor(ThemeSettings.ActionBar.textColor())
                            .withBorder(thickness, ThemeSettings.ActionBar.textColor(), Color.TRANSPARENT)
                            .endConfig()
                            .round();
                    TextDrawable drawable = mDrawableBuilder.build(bmp);
                    ivProfilePicture.setImageDrawable(drawable);
                }
            } catch (Exception ex) {
                // Errors while drawing the event icon are only printed; the event name below is
                // still set.
                ex.printStackTrace();
            }
            tvProfileName.setText(evento.getDenominazione());
        }
        // The name uses the action bar text colour to match the header background.
        tvProfileName.setTextColor(ThemeSettings.ActionBar.textColor());
    }

    /**
     * Starts Facebook login with these read permissions; the result comes back through
     * onActivityResult and the callback registered in setCompleteProfileWith, which calls
     * handleFacebook.
     */
    private void completaConFacebook(View v) {
        List<String> permission = Arrays.asList("public_profile", "email", "user_about_me", "user_work_history", "user_website");
        LoginManager.getInstance().logInWithReadPermissions(this, permission);
    }

    /**
     * Fetches the Facebook profile off the UI thread, then fills the form fields and the picture
     * from it on the UI thread, with a wait dialog shown in between.
     */
    private void handleFacebook() {

        AsyncTask<Void, Void, JSONObject> facebookTask = new AsyncTask<Void, Void, JSONObject>() {

            private ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress = Utility.showWaitDialog(ProfileActivity.this, true);
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                // Uses the current access token; no callback is set because the request is run
                // synchronously below.
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        null
                );
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email,first_name,last_name,bio,website,picture,work");
                request.setParameters(parameters);
                // executeAndWait blocks, which is allowed here because doInBackground runs on a
                // worker thread.
                GraphResponse response = request.executeAndWait();
                return response.getJSONObject();
            }

            @Override
            protected void onPostExecute(JSONObject object) {

                // Each field is filled in its own try block, so a missing JSON key or a missing
                // field view (getEditText returns null) skips only that field.
                try {
                    UserExtraStringView etEmail = getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_EMAIL.toString());
                    etEmail.setText(object.getString("email"));
                } catch (Exception err) {
                    //Swallow!
                }
                try {
                    UserExtraStringView etFirstName = getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
                    etFirstName.setText(object.getString("first_name"));
                } catch (Exception err) {
                    //Swallow!
                }
                try {
                    UserExtraStringView etLastName = getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
                    etLastName.setText(object.getString("last_name"));
                } catch (Exception err) {
                    //Swallow!
                }
                try {
                    UserExtraStringView etCompany = getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_COMPANY.toString());
                    // Company and role are taken from the first entry of the work list only.
                    etCompany.setText(object.getJSONArray("work").getJSONObject(0).getJSONObject("employer").getString("name"));
                } catch (Exception err) {
                    //Swallow!
                }
                try {
                    UserExtraStringView etRole = getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_ROLE.toString());
                    etRole.setText(object.getJSONArray("work").getJSONObject(0).getJSONObject("position").getString("name"));
                } catch (Exception err) {
                    //Swallow!
                }
                try {
                    String url = object.getJSONObject("picture").getJSONObject("data").getString("url");
                    // The picture URL is stored on evtUser, but changesFound is not set here.
                    evtUser.setPictureUrl(url);
                    ImageLoader.getInstance().displayImage(url, ivProfilePicture);
                } catch (Exception err) {
                    //Swallow!
                }
                // Dismissed after all fields, so it closes even when every field failed, such as
                // with a null response.
                progress.dismiss();
            }
        };

        facebookTask.execute();
    }

    /**
     * Starts a LinkedIn session for basic profile and email; on success, fetches name, email and
     * picture and fills the form the same way as handleFacebook.
     */
    private void completaConLinkedin(View v) {

        Scope scope = Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS);
        LISessionManager.getInstance(this).init(this, scope, new AuthListener() {
            @Override
            public void onAuthSuccess() {
                // Authentication was successful.  You can now do
                // other calls with the SDK.
                String url = "https://api.linkedin.com/v1/people/~:(first-name,last-name,picture-url,email-address,public-profile-url)?format=json";
                APIHelper apiHelper = APIHelper.getInstance(ProfileActivity.this);
                // The request is sent only after authentication succeeds, from inside
                // onAuthSuccess.
                apiHelper.getRequest(ProfileActivity.this, url, new ApiListener() {
                    @Override
                    public void onApiSuccess(ApiResponse apiResponse) {
                        JSONObject object = apiResponse.getResponseDataAsJson();
                        // As with Facebook, each value is set in its own try block, so a missing
                        // key or view skips just that field.
                        try {
                            UserExtraStringView etEmail = getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_EMAIL.toString());
                            etEmail.setText(object.getString("emailAddress"));
                        } catch (Exception err) {
                            //Swallow!
                        }
                        try {
                            UserExtraStringView etFirstName = getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
                            etFirstName.setText(object.getString("firstName"));
                        } catch (Exception err) {
                            //Swallow!
                        }
                        try {
                            UserExtraStringView etLastName = getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
                            etLastName.setText(object.getString("lastName"));
                        } catch (Exception err) {
                            //Swallow!
                        }
                        try {
                            // If pictureUrl is missing, getString throws before anything is shown,
                            // so neither the view nor evtUser changes.
                            ImageLoader.getInstance().displayImage(object.getString("pictureUrl"), ivProfilePicture);
                            evtUser.setPictureUrl(object.getString("pictureUrl"));
                        } catch (Exception err) {
                            //Swallow!
                        }
                    }

                    @Override
                    public void onApiError(LIApiError liApiError) {
                        // LinkedIn API and auth errors are only logged; the user sees no message.
                        Log.d("LI", liApiError.toString());
                    }
                });
            }

            @Override
            public void onAuthError(LIAuthError error) {
                Log.d("LI", error.toString());
            }
        }, true);
    }

    /**
     * Public entry for the confirm button; all logic is in salva.
     */
    public void save(View view) {
        salva();
    }

    /**
     * Decides where to go after the profile: the activity named by the "clazz" extra, the home
     * screen, or the previous screen.
     */
    private void close() {
        String clazz = getIntent().getStringExtra("clazz");
        //Provo a definire la classe nel caso in cui vengo dal QR Code
        if (clazz==null && getIntent().getBooleanExtra("fromQr", false))
        {
            Intent i = new Intent(this, HomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            super.startActivity(i);
        }
        else {
            try {
                if (clazz != null && clazz.trim().length() > 0) {
                    // The target is loaded by name, and all of this activity's extras, including
                    // "clazz" itself, are passed to it.
                    Intent i = new Intent(this, Class.forName(clazz));
                    Bundle extras = getIntent().getExtras();
                    i.putExtras(extras);
                    super.startActivity(i);
                } else {
                    // With no class named, the home screen is opened without extra flags.
                    Intent i = new Intent(this, HomeActivity.class);
                    super.startActivity(i);
                }
            } catch (Throwable t) {
                // Any failure, such as an unknown class name, falls back to the normal back
                // action.
                super.onBackPressed();
            }
        }
    }

    /**
     * Validates first; invalid input stops here, with the alert already shown by getItems. With no
     * changes the screen just closes; otherwise the user is saved online and the screen closes
     * only on success.
     */
    protected void salva() {
        if (getItems())
        {
            if (!changesFound) {
                close();
            }
            else {
                // Without a network connection the save is not attempted and an alert is shown
                // instead.
                if (IoUtils.isNetworkConnected()) {
                    final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
                    EvtUserService evtUserService = getQuavovelContext().getDomainService(EvtUserService.class);
                    evtUserService.save(evtUser, new TaskCompleteHandler<EvtUser>() {
                        @Override
                        protected void success(EvtUser result) {
                            progressDialog.dismiss();
                            close();
                        }

                        @Override
                        protected void failure(Exception e) {
                            progressDialog.dismiss();
                            // changesFound stays true after a failure, so confirming again retries
                            // the save.
                            Utility.showAlert(ProfileActivity.this, R.string.save_failure);
                        }
                    });
                }
                else {
                    Utility.showAlert(ProfileActivity.this, R.string.download_error);
                }
            }
        }
    }

    /**
     * Walks the field views, checks required fields and copies changed values into evtUser;
     * returns false at the first required editable field that is empty, otherwise true.
     */
    private boolean getItems() {
        boolean valid = true;
        // The extra data list is rebuilt from scratch on each call, so it holds only this pass's
        // changed extra fields, and it is already cleared when validation fails.
        evtUser.extraDati().clear();

        int c = llUserFields.getChildCount();
        for(int i=0; i<c; i++)
        {
            View v = llUserFields.getChildAt(i);
            // Relies on every child of llUserFields carrying an EvtUserExtra tag, as set in
            // addUserCustomFields.
            EvtUserExtra evtUserExtra = (EvtUserExtra)v.getTag();
            // URL fields and fields that can't be edited are neither checked nor copied.
            if (evtUserExtra.getParametro().getTipo() != ParametriEvtUser.TipoParametro.Url && evtUserExtra.getParametro().isCanEdit()) {
                // A required value counts as missing when it is null or empty; the alert is titled
                // with the field's label.
                if (evtUserExtra.getParametro().isRequired() && (evtUserExtra.getValue()==null || evtUserExtra.getValue().isEmpty())) {
                    Utility.showAlert(this, evtUserExtra.getParametro().getLabel(), getString(R.string.required_field_message), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    return false;
                }
                else {

                    // Only changed fields are copied, and any change sets changesFound, which
                    // salva uses to decide whether to save.
                    if (evtUserExtra.isChanged()) {
                        changesFound = true;
                        EvtUserProfileField profileField = evtUserExtra.getProfileField();
                        // Standard fields go to their own properties on evtUser; any other field
                        // is added to the extra data list. Editing the company and one custom
                        // field sets azienda and leaves one entry in the list.
                        if (profileField.isUsername()) {
                            evtUser.setUser(evtUserExtra.getValue());
                        }
                        else if (profileField.isFirstName()) {
                            evtUser.setNome(evtUserExtra.getValue());
                        }
                        else if (profileField.isLastName()) {
                            evtUser.setCognome(evtUserExtra.getValue());
                        }
                        else if (profileField.isCompany()) {
                            evtUser.setAzienda(evtUserExtra.getValue());
                        }
                        else if (profileField.isRole()) {
                            evtUser.setRuolo(evtUserExtra.getValue());
                        }
                        else if (profileField.isEmail()) {
                            evtUser.setEmail(evtUserExtra.getValue());
                        }
                        else if (profileField.isPassword()) {
                            evtUser.setPass(evtUserExtra.getValue());
                        }
                        else {
                            evtUser.extraDati().add(evtUserExtra);
                        }
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Public entry for the picture button; asks whether to use the camera or the gallery.
     */
    public void foto(View v) {
        fotoQuestion();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode==PermissionsUtils.REQUEST_CODE_FOR_PERMISSIONS_CAMERA) {
            // mediaUtilsRequestedCode holds whatever takePhoto or pickPicture returned when first
            // asked. When the camera permission result arrives, the same action is started again:
            // the camera or the gallery. Any other stored value does nothing.
            switch (mediaUtilsRequestedCode)
            {
                case MediaUtils.REQUEST_CODE_FOR_TAKE_PHOTO:
                    mediaUtils.takePhoto(this);
                    break;
                case MediaUtils.REQUEST_CODE_FOR_PICK_PICTURE:
                    mediaUtils.pickPicture(this);
                    break;
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Offers camera, gallery or cancel; the code returned by each media call is kept for
     * onRequestPermissionsResult.
     */
    private void fotoQuestion() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.foto_mode)
                .setPositiveButton(R.string.scatta, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mediaUtilsRequestedCode = mediaUtils.takePhoto(ProfileActivity.this);
                    }
                })
                .setNeutralButton(R.string.gallery, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mediaUtilsRequestedCode = mediaUtils.pickPicture(ProfileActivity.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Only RESULT_OK results are handled; other results reach no handler, not even super. Each
     * result goes first to Facebook, then to MediaUtils, and only if neither takes it to LinkedIn
     * and super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The empty branch means Facebook consumed the result and its registered callback
            // handles it.
            if (callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data)) {
                //Handling from facebook
            } else {
                if (!mediaUtils.onActivityResult(requestCode, data)) {
                    LISessionManager.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Shows the new photo at once as a round image sized to the view's measured width, and sets
     * changesFound so confirming will save.
     */
    private void updateProfilePicture(File file) {
        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Measuring with zero specs (unspecified) gives the view's natural width; the same value
        // is used for the height to keep the image square.
        ivProfilePicture.measure(0,0);
        int width = ivProfilePicture.getMeasuredWidth();
        TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                .beginConfig()
                .width(width)
                .height(width)
                .withBorder(0, 0, 0)
                .endConfig()
                .round();
        TextDrawable drawable = mDrawableBuilder.build(bmp);
        ivProfilePicture.setImageDrawable(drawable);
        changesFound = true;
    }

    /**
     * Uploads the photo under a name built from the user id and, once the upload reports its URL,
     * refreshes the image caches and stores that URL on evtUser.
     */
    private void uploadProfilePicture(final File file) {
        // For user id 57 the target path is Foto/UserProfiles/57_picture_profile.jpg, so each
        // upload reuses the same name for that user.
        String tgtFileName = ApplicationData.ID_USER() + "_picture_profile.jpg";
        File tgtFilePath = new File("Foto/UserProfiles/" + tgtFileName);
        AmazonS3Gateway.upload(this, file, tgtFilePath, new AsyncCallback<String>() {
            @Override
            public void done(String result) {
                DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
                try {
                    // Both branches write the new bitmap under the returned URL, so later loads of
                    // that URL show the new photo.
                    if (diskCache.get(result) != null) {
                        diskCache.save(result, BitmapFactory.decodeFile(file.getAbsolutePath()));
                    }
                    else {
                        diskCache.save(result, BitmapFactory.decodeFile(file.getAbsolutePath()));
                    }
                }catch (Exception err) {
                    // If writing fails, a null entry is tried; if that also fails, the whole disk
                    // cache is cleared.
                    try {
                        diskCache.save(result, null);
                    }
                    catch (Exception err1) {
                        diskCache.clear();
                    }
                }
                MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
                // Removes the first memory cache key that contains the URL, so the old image is
                // not reused from memory.
                for (String key: memoryCache.keys()) {
                    if (key.contains(result)) {
                        memoryCache.remove(key);
                        break;
                    }
                }
                // The picture URL is set only after a successful upload; until then evtUser keeps
                // the old one.
                evtUser.setPictureUrl(result);
            }

            @Override
            public void error(Exception e) {
                // An upload failure is shown as a toast; the preview set by updateProfilePicture
                // stays.
                Utility.showToast(ProfileActivity.this, getString(R.string.download_error));
            }
        });
    }

    @Override
    public void photoTaken(String photoPath) {
        File file = new File(photoPath);
        if (file.exists()) {
            // The preview is updated before the upload starts, so the user sees the photo without
            // waiting for the network.
            updateProfilePicture(file);
            uploadProfilePicture(file);
        }
    }
}
