/*
 * Shows one user's profile. onCreate first loads the visibility settings of the networking profile
 * fields into evtProfileFields. It then resolves the user by id from three local repositories in
 * turn, falling back to an asynchronous EvtUserService lookup behind a wait dialog. fillUserItems
 * then fills the header text, builds a row of action icons (mail, chat, notes, web and social
 * links) and loads extra fields through EvtUserExtraService. The notes icon opens a multiline
 * editor. Its positive click sends the note to the server through saveMyContact on a background
 * task; only after the server accepts does the local record get updated and the notes badge
 * refreshed.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvezo.pushnotifications.PushManager;
import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.application.services.QuavovelService;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.EvtUserProfile;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;
import com.raltalix.quavovel.domain.models.ScambioBiglietti;
import com.raltalix.quavovel.domain.services.EvtUserExtraService;
import com.raltalix.quavovel.domain.services.EvtUserService;
import com.raltalix.quavovel.repositories.EvtUserChatsRepository;
import com.raltalix.quavovel.repositories.EvtUserParticipantsRepository;
import com.raltalix.quavovel.repositories.EvtUserRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;
import com.raltalix.quavovel.ui.dialogs.EditMultilineDialogFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Expects PARAM_USER_ID and, optionally, PARAM_IS_NEW_CONTACT in the starting intent; the fields
 * below are filled in onCreate and fillUserItems.
 */
public class ViewProfileActivity extends DeaActivity {

    /**
     * Intent extra with the long id of the user to show; when it is absent, the lookups below run
     * with id 0.
     */
    public static final String PARAM_USER_ID = "id";
    /**
     * Boolean intent extra; when true, fillUserItems ends by opening the notes editor for the
     * shown user.
     */
    public static final String PARAM_IS_NEW_CONTACT = "IS_NEW_CONTACT";

    /**
     * Set once in onCreate, either from a repository or from the service callback; the click
     * listeners read it later, at click time.
     */
    private EvtUser user;
    private ImageView ivImage;
    private LinearLayout llLinks;
    private LinearLayout llUserExtras;
    private HorizontalScrollView svLinks;
    private TextView tvTitolo;
    private TextView tvAziendaRuolo;
    private TextView tvBio;
    private TextView tvEmailUserProfile;
    /**
     * Profile field settings keyed by custom field key; a key with no entry is treated as hidden
     * by fillUserItems.
     */
    private Map<String, EvtUserProfileField> evtProfileFields;

    /**
     * Last result of the extras query; each entry whose parameter is found locally gets it
     * attached with setParametro.
     */
    private List<EvtUserExtra> evtUserExtraList;
    /**
     * Shared between onPreExecute and onPostExecute of the saveMyContact task; it is distinct from
     * the local dialogs in onCreate and fillUserItems.
     */
    private ProgressDialog progressDialog;
    /**
     * Notes icon; its tag holds its BadgeView or null, and saveMyContact's result handler reads
     * and updates that tag.
     */
    private View icNotes;
    /**
     * Chat icon, kept so the asynchronous unread-count callback can anchor a badge to it.
     */
    private View icChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_viewprofile);

        ivImage=(ImageView)findViewById(R.id.ivImage);
        llLinks = (LinearLayout) findViewById(R.id.llLinks);
        llUserExtras = (LinearLayout) findViewById(R.id.llUserExtras);
        svLinks = (HorizontalScrollView) findViewById(R.id.svLinks);
        tvTitolo = (TextView) findViewById(R.id.tvTitolo);
        tvAziendaRuolo = (TextView) findViewById(R.id.tvAziendaRuolo);
        tvBio = (TextView) findViewById(R.id.tvBio);
        tvEmailUserProfile = (TextView) findViewById(R.id.tvEmailUserProfile);

        // Queries only the fields of the networking profile. If two fields share a custom field
        // key, the later one in the result overwrites the earlier in the map.
        Map<String, Object> findParams = new HashMap<>();
        findParams.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_NETWORKING.toString());
        try {
            List<EvtUserProfileField> profileFields = getQuavovelContext().getDbHelper().find(EvtUserProfileField.class, findParams);
            evtProfileFields = new HashMap<>();
            for (EvtUserProfileField profileField : profileFields) {
                evtProfileFields.put(profileField.getCustomFieldKey(), profileField);
            }
        } catch (Exception e) {
        }

        // Missing extra yields 0, which is then looked up like any other id.
        long idUtente = getIntent().getLongExtra(PARAM_USER_ID, 0L);
        // Load user
        user = EvtUserChatsRepository.instance().findItem(idUtente);
        // The first repository that returns a non-null user wins, in the order chats,
        // participants, general users; only if all three miss does the remote fetch run.
        if (user == null) {
            user = EvtUserParticipantsRepository.instance().findItem(idUtente);
            if (user == null) {
                user = EvtUserRepository.instance().findItem(idUtente);
            }
        }

        if (user == null) {
            // The wait dialog is local and final so the callback can dismiss it on both the
            // success and error paths.
            final ProgressDialog progressDialog = Utility.showWaitDialog(this, true);

            final EvtUserService evtUserService = getQuavovelContext().getDomainService(EvtUserService.class);
            // On success the fetched user is stored and the screen filled; on error the activity
            // closes instead of showing an empty profile.
            evtUserService.find(idUtente, new AsyncCallback<EvtUser>(){

                @Override
                public void done(EvtUser result) {
                    progressDialog.dismiss();
                    user = result;
                    fillUserItems();
                }

                @Override
                public void error(Exception e) {
                    progressDialog.dismiss();
                    finish();
                }
            });
        } else {
            fillUserItems();
        }
    }

    /**
     * Builds every profile view from user and evtProfileFields; with a null user the profile views
     * are left untouched, but theme settings and the new-contact check below still run.
     */
    private void fillUserItems() {
        if (user != null) {

            // Each lookup may return null when the profile defines no such key; every check below
            // treats null the same as not visible.
            EvtUserProfileField fieldUsername = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_USERNAME.toString());
            EvtUserProfileField fieldLastName = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
            EvtUserProfileField fieldFirstName = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
            EvtUserProfileField fieldCompany = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_COMPANY.toString());
            EvtUserProfileField fieldRole = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_ROLE.toString());
            EvtUserProfileField fieldEmail = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_EMAIL.toString());

            // Cognome
            String cognome = (fieldLastName != null && fieldLastName.isVisible()) ? user.getCognome() : "";
            String nome = (fieldFirstName != null && fieldFirstName.isVisible()) ? user.getNome() : "";
            // Name parts are joined with a space, e.g. visible first name "Ana" and hidden last
            // name give "Ana ". Only when both are hidden does the title become " ", which trims
            // to empty and falls back to the username when that field is visible, otherwise to "".
            String titolo = nome + " " + cognome;
            if (titolo.trim().isEmpty()) {
                titolo = (fieldUsername != null && fieldUsername.isVisible()) ? user.getUser() : "";
            }

            tvTitolo.setText(titolo);

            // Descrizione
            String azienda = (fieldCompany != null && fieldCompany.isVisible()) ? user.getAzienda() : "";
            String ruolo = (fieldRole != null && fieldRole.isVisible()) ? user.getRuolo() : "";

            // Company and role are joined only when both are non-empty, e.g. "Shop" and "Lead"
            // give "Shop - Lead"; one alone is shown by itself, and both empty leave "" so the
            // view is hidden below.
            String descrizione = "";
            if (!azienda.isEmpty() && !ruolo.isEmpty()){
                descrizione = azienda + " - " + ruolo;
            }else if (!azienda.isEmpty() && ruolo.isEmpty()){
                descrizione = azienda;
            }else if (azienda.isEmpty() && !ruolo.isEmpty()){
                descrizione = ruolo;
            }

            if (descrizione.length() > 0){
                tvAziendaRuolo.setText(descrizione);
                tvAziendaRuolo.setVisibility(View.VISIBLE);
            }else{
                tvAziendaRuolo.setVisibility(View.GONE);
            }

            // Biografia
            if (user.getBio() != null && user.getBio().trim().length() > 0){
                tvBio.setText(user.getBio());
                tvBio.setVisibility(View.VISIBLE);
            }else{
                tvBio.setVisibility(View.GONE);
            }

            // Computed once and reused for both the email text and the envelope icon in the links
            // row; getEmail must be non-null here.
            boolean emailIsVisible = (!user.getEmail().isEmpty() && fieldEmail != null && fieldEmail.isVisible());

            // Email
            if (emailIsVisible){
                tvEmailUserProfile.setText(user.getEmail());
                tvEmailUserProfile.setVisibility(View.VISIBLE);
            }else{
                tvEmailUserProfile.setVisibility(View.GONE);
            }

            // Immagine
            if (user.getPictureUrl() != null && user.getPictureUrl().trim().length() > 0) {
                // Image width is a quarter of the display width, e.g. 1080 px gives 270 px;
                // wrap-content height plus FIT_CENTER keeps the picture's aspect ratio.
                Point size = Utility.getDisplaySize(this);
                ivImage.getLayoutParams().width = Math.round(size.x / 4f);
                ivImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // A failed or cancelled load swaps the image for the ivFaImage placeholder; start
                // and completion need no action because the loader fills ivImage itself.
                ImageLoader.getInstance().displayImage(user.getPictureUrl(), ivImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ivImage.setVisibility(View.GONE);
                        findViewById(R.id.ivFaImage).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        ivImage.setVisibility(View.GONE);
                        findViewById(R.id.ivFaImage).setVisibility(View.VISIBLE);
                    }
                });
            }else{
                // No picture URL goes straight to the placeholder without touching the loader.
                ivImage.setVisibility(View.GONE);
                findViewById(R.id.ivFaImage).setVisibility(View.VISIBLE);
            }

            // Links
            llLinks.removeAllViews();
            int s = ViewGroup.LayoutParams.WRAP_CONTENT;
            // A 10 dp right margin converted to pixels, e.g. density 2.0 gives 20 px; the same
            // LayoutParams object is shared by every icon in the row.
            int m = Math.round(10f * Utility.getDensity(this));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
            lp.setMargins(0, 0, m, 0);

            if (emailIsVisible){
                TextAwesome v = new TextAwesome(this);
                v.setLayoutParams(lp);
                v.setClickable(true);
                v.setText(R.string.fa_envelope_o);
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendMail();
                    }
                });

                llLinks.addView(v);
            }

            // Chat icon is added only for users flagged for chat; icChat is stored before the
            // async count so the badge can attach to it.
            if (user.isChat()) {
                TextAwesome v = new TextAwesome(this);

                v.setText(R.string.fa_comments_o);
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);

                v.setLayoutParams(lp);
                v.setClickable(true);

                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chat();
                    }
                });

                icChat = v;

                llLinks.addView(v);

                // Controllo se vi sono messaggi non letti
                if (PushManager.libraryInitialized()) {
                    long idSender = user.getId();
                    long idRecipient = ApplicationData.ID_USER();
                    // When the shown user is the current user, 0 is passed as recipient instead of
                    // the own id.
                    if (idSender == idRecipient) {
                        idRecipient = 0;
                    }
                    PushManager.provider().getChatMessagesPendingCountAsync(idSender, idRecipient, new com.garvezo.pushnotifications.callbacks.AsyncCallback<Integer>() {
                        @Override
                        public void done(Integer result) {
                            // Zero adds no badge; counts above 99 are capped, e.g. 150 shows "99+"
                            // while 7 shows "7". The badge is kept in the icon's tag.
                            if (result > 0) {
                                BadgeView bv = new BadgeView(ViewProfileActivity.this, icChat);
                                if (result > 99) {
                                    bv.setText("99+");
                                } else {
                                    bv.setText("" + result);
                                }
                                bv.setTextColor(Color.WHITE);
                                bv.show();
                                icChat.setTag(bv);
                            }
                        }
                    });
                }

            }

            // Notes and link icons apply only to other users; on the own profile the whole row is
            // hidden at the else branch, including any email or chat icon already added above.
            if (ApplicationData.ID_USER() != user.getId()) {

                DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
                Map<String, Object> findParams = new HashMap<>();
                findParams.put("IdUtenteLetto", user.getId());
                try {
                    // The notes icon appears only when a ScambioBiglietti record with
                    // IdUtenteLetto equal to this user exists; an exception from the lookup skips
                    // the icon but the link icons are still built.
                    final ScambioBiglietti mc = dbHelper.findFirst(ScambioBiglietti.class, findParams);
                    if (mc != null) {
                        TextAwesome v = new TextAwesome(this);
                        v.setLayoutParams(lp);
                        v.setClickable(true);
                        v.setText(R.string.fa_pencil_square_o);
                        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                        v.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openMyContactNotes(user.getId());

                            }
                        });

                        icNotes = v;

                        llLinks.addView(v);

                        // A badge holding a single space marks that a note exists; storing it in
                        // the tag lets saveMyContact hide or reuse it. getNota must be non-null
                        // here.
                        if (!mc.getNota().isEmpty()) {
                            BadgeView bv = new BadgeView(this, v);
                            bv.setTextColor(Color.WHITE);
                            bv.setText(" ");
                            bv.show();
                            v.setTag(bv);
                        }
                    }
                } catch (Exception e) {
                }

                // Each link icon is added only for a non-blank value and opens through openUrl,
                // which supplies a scheme when the value has none.
                if (user.getUrl() != null && user.getUrl().trim().length() > 0) {
                    TextAwesome v = new TextAwesome(this);
                    v.setLayoutParams(lp);
                    v.setClickable(true);
                    v.setText(R.string.fa_globe);
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getUrl());
                        }
                    });

                    llLinks.addView(v);
                }

                if (user.getTwitter() != null && user.getTwitter().trim().length() > 0) {
                    TextAwesome v = new TextAwesome(this);
                    v.setLayoutParams(lp);
                    v.setClickable(true);
                    v.setText(R.string.fa_twitter_square);
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getTwitter());
                        }
                    });

                    llLinks.addView(v);
                }

                if (user.getFacebook() != null && user.getFacebook().trim().length() > 0) {
                    TextAwesome v = new TextAwesome(this);
                    v.setLayoutParams(lp);
                    v.setClickable(true);
                    v.setText(R.string.fa_facebook_square);
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getFacebook());
                        }
                    });
                    llLinks.addView(v);
                }

                if (user.getLinkedin() != null && user.getLinkedin().trim().length() > 0) {
                    TextAwesome v = new TextAwesome(this);
                    v.setLayoutParams(lp);
                    v.setClickable(true);
                    v.setText(R.string.fa_linkedin_square);
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getLinkedin());
                        }
                    });
                    llLinks.addView(v);
                }

                if (user.getGooglePlus() != null && user.getGooglePlus().trim().length() > 0) {
                    TextAwesome v = new TextAwesome(this);
                    v.setLayoutParams(lp);
                    v.setClickable(true);
                    v.setText(R.string.fa_google_plus_square);
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getGooglePlus());
                        }
                    });
                    llLinks.addView(v);
                }

                if (user.getYoutube() != null && user.getYoutube().trim().length() > 0) {
                    TextAwesome v = new TextAwesome(this);
                    v.setLayoutParams(lp);
                    v.setClickable(true);
                    v.setText(R.string.fa_youtube_square);
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getYoutube());
                        }
                    });
                    llLinks.addView(v);
                }

                if (user.getInstagram() != null && user.getInstagram().trim().length() > 0) {
                    TextAwesome v = new TextAwesome(this);
                    v.setLayoutParams(lp);
                    v.setClickable(true);
                    v.setText(R.string.fa_instagram);
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getInstagram());
                        }
                    });
                    llLinks.addView(v);
                }

                // Hides the row when none of the icon conditions matched.
                if (llLinks.getChildCount() == 0) {
                    llLinks.setVisibility(View.GONE);
                }
            } else {
                llLinks.setVisibility(View.GONE);
            }

            // Dismissed both in success and in complete, so the dialog closes whichever callback
            // runs.
            final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name),
                    getString(R.string.please_wait));

            Map<String, Object> findParams = new HashMap<>();
            // Extras are fetched for this user's id only.
            findParams.put("IdEvtUser", user.getId());

            EvtUserExtraService userExtraViewService = getQuavovelContext().getDomainService(EvtUserExtraService.class);
            userExtraViewService.find(findParams, new TaskCompleteHandler<List<EvtUserExtra>>() {
                @Override
                public void success(List<EvtUserExtra> result) {
                    progress.dismiss();
                    try {
                        evtUserExtraList = result;
                        llUserExtras.removeAllViews();
                        DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();

                        // One map is reused for every lookup; each put replaces the previous "Id",
                        // so every query filters on the current entry's parameter id only.
                        Map<String, Object> findParams = new HashMap<>();

                        for(EvtUserExtra ue:evtUserExtraList)
                        {
                            findParams.put("Id", ue.getIdParametro());
                            ParametriEvtUser parametro = dbHelper.findFirst(ParametriEvtUser.class, findParams);
                            if (parametro != null)
                            {
                                ue.setParametro(parametro);

                                // A row is added only for non-standard, showable parameters with a
                                // non-empty value; entries whose parameter is not in the local
                                // database are skipped and get no parameter attached.
                                if (!parametro.isStandard()
                                        && parametro.isCanShow()
                                        && !ue.getValue().isEmpty()){

                                    TextView tv = new TextView(ViewProfileActivity.this);
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    tv.setLayoutParams(lp);

                                    String text = parametro.getLabel();
                                    // DateTime values in the pattern yyyy-MM-dd'T'HH:mm:ss are
                                    // shown with the device's date format, so the time part is not
                                    // displayed; a value that fails to parse is appended as-is.
                                    if (parametro.getTipo() == ParametriEvtUser.TipoParametro.DateTime && !ue.getValue().isEmpty()) {
                                        try {
                                            Date dt = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).parse(ue.getValue());
                                            text += " " + DateFormat.getDateFormat(ViewProfileActivity.this).format(dt);
                                        } catch (ParseException ex) {
                                            text += " " + ue.getValue();
                                        }
                                    } else {
                                        text += " " + ue.getValue();
                                    }
                                    tv.setText(text);

                                    llUserExtras.addView(tv);
                                }
                            }
                        }

                        Utility.setViewGroupTextColor(llUserExtras, ThemeSettings.textColorDefault());	// Imposto il colore di default su tutti i TextView presenti

                    } catch (Exception e) {
                    }
                }

                @Override
                public void complete() {
                    progress.dismiss();
                }
            });
        }

        // Runs after the icon row is built, so the dynamic icons exist when fonts and colors are
        // applied.
        setThemeSettings();

        // A new contact opens the notes editor straight away; it shows nothing unless a
        // ScambioBiglietti record exists for this user.
        if (getIntent().getBooleanExtra(PARAM_IS_NEW_CONTACT, false)) {
            openMyContactNotes(user.getId());
        }
    }

    /**
     * Applies the app font to the whole view tree from the content root, then the cell background
     * and text colors to the link row.
     */
    private void setThemeSettings() {
        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

        svLinks.setBackgroundColor(ThemeSettings.Cell.fillColor());
        Utility.setViewGroupTextColor(llLinks, ThemeSettings.Cell.textColor());
    }

    private void sendMail() {
        // The message/rfc822 type limits the chooser to apps that handle mail; the profile email
        // is the only recipient. With no app to handle it, the exception is caught and nothing is
        // shown.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{user.getEmail()});
        String title = getResources().getString(R.string.email);
        Intent chooser = Intent.createChooser(i, title);
        chooser.putExtra("no_main", true);
        try {
            startActivity(chooser);

        } catch (ActivityNotFoundException ex) {

        }
    }

    private void openUrl(String url) {

        String s;

        if (!url.contains("://")) {
            s = "http://".concat(url);
        } else {
            s = url;
        }

        String title = getResources().getString(R.string.view_profile);
        Uri webpage = Uri.parse(s);
        Intent i = new Intent(Intent.ACTION_VIEW, webpage);

        Intent chooser = Intent.createChooser(i, title);
        chooser.putExtra("no_main", true);
        try {
            startActivity(chooser);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the record again from the database, so the editor works on current data. The dialog
     * title is the note label plus the user's full name, and the current note is passed as the
     * fragment's tag argument of show(). No record means no dialog, and lookup exceptions are
     * swallowed.
     */
    private void openMyContactNotes(long idUtente) {
        DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
        Map<String, Object> findParams = new HashMap<>();
        findParams.put("IdUtenteLetto", idUtente);
        try {
            final ScambioBiglietti mc = dbHelper.findFirst(ScambioBiglietti.class, findParams);
            if (mc != null) {
                EditMultilineDialogFragment fragment = new EditMultilineDialogFragment();
                fragment.setListener(new EditMultilineDialogFragment.DialogListener() {
                    @Override
                    public String getDialogTitle() {
                        return getString(R.string.note_for) + " " + user.getFullName();
                    }

                    @Override
                    public boolean onDialogPositiveClick(String value) {
                        // The note is set on the in-memory record before saving, so the request
                        // body and the later database update both carry the new value.
                        mc.setNota(value);
                        saveMyContact(mc);
                        return false;
                    }

                    @Override
                    public void onDialogNegativeClick() {
                    }
                });
                fragment.show(getFragmentManager(), mc.getNota());
            }
        } catch (Exception e) {
        }
    }

    private void saveMyContact(final ScambioBiglietti scambioBiglietti) {
        // The stored auth cookie and a body with event, current user, other user and note are
        // built on the UI thread and handed to the task as parameters.
        String cookie = Utility.loadUserPreference(this, "AUTH_COOKIE");
        LinkedTreeMap body = new LinkedTreeMap();
        body.put("ID_E", ApplicationData.ID_EVENTO());
        body.put("ID_UR", ApplicationData.ID_USER());
        body.put("ID_UO", scambioBiglietti.getIdUtenteLetto());
        body.put("NOTE", scambioBiglietti.getNota());
        // doInBackground returns either the server's contact or the caught Exception;
        // onPostExecute tells them apart by type.
        AsyncTask task = new AsyncTask<Object, Void, Object>() {

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(ViewProfileActivity.this, getString(R.string.app_name),
                        getString(R.string.please_wait));
            }

            @Override
            protected Object doInBackground(Object... params) {
                QuavovelService service = ServiceFactory.getService();
                String cookie = (String) params[0];
                LinkedTreeMap requestBody = (LinkedTreeMap) params[1];
                Object contact;
                try {
                    // Without a network connection an exception with the download error text is
                    // raised, so the user sees that message in an alert.
                    if (!IoUtils.isNetworkConnected()) {
                        throw new Exception(getString(R.string.download_error));
                    }

                    Call<ServiceResponse<QuavovelService.MyContactSendResponse>> call = service.sendContact(cookie, requestBody);
                    Response<ServiceResponse<QuavovelService.MyContactSendResponse>> response = call.execute();

                    ServiceResponse<QuavovelService.MyContactSendResponse> wsResponse = response.body();

                    // A non-empty error string from the server becomes an exception before any
                    // local change, so the database is updated only after the server accepts.
                    if ((wsResponse.error != null) && !wsResponse.error.isEmpty()) {
                        throw new Exception(wsResponse.error);
                    }

                    // Writes the record captured from the outer method, not the contact returned
                    // by the server.
                    getQuavovelContext().getDbHelper().update(scambioBiglietti);

                    contact = wsResponse.result.contact;

                } catch (Exception ex) {
                    contact = ex;
                }
                return contact;
            }

            @Override
            protected void onPostExecute(Object result) {
                progressDialog.dismiss();
                // Errors show their message in an alert; only a ScambioBiglietti result updates
                // the badge and shows the toast, and any other result is ignored.
                if (result instanceof Exception) {
                    Utility.showAlert(ViewProfileActivity.this, ((Exception) result).getMessage());
                }
                else if (result instanceof ScambioBiglietti) {
                    if (icNotes != null) {
                        BadgeView bv = (BadgeView)icNotes.getTag();
                        // An empty note hides the existing badge and clears the tag; a non-empty
                        // note reuses the tagged badge or creates one, then shows it.
                        if (((ScambioBiglietti)result).getNota().isEmpty()) {
                            if (bv != null) {
                                bv.setVisibility(View.GONE);
                                icNotes.setTag(null);
                            }
                        }
                        else {
                            if (bv == null) {
                                bv = new BadgeView(ViewProfileActivity.this, icNotes);
                            }
                            bv.setTextColor(Color.WHITE);
                            bv.setText(" ");
                            bv.show();
                            icNotes.setTag(bv);
                        }
                    }
                    Utility.showToast(ViewProfileActivity.this, getString(R.string.contact_updated));
                }
            }
        };
        // Cookie and body must stay in this order because doInBackground reads them as params[0]
        // and params[1].
        task.execute(cookie, body);
    }

    /**
     * Opens the chat screen, passing the shown user's id under the "idUser" extra.
     */
    private void chat() {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("idUser", user.getId());
        startActivity(intent);
    }
}
