/*
 * Shows a networking screen with up to three swipeable tabs: recent chats, event participants, and
 * the user's own exchanged contacts. onCreate decides which tabs exist from config constants, the
 * user's chat flag and whether the user matches the help-desk object. It also loads the
 * profile-field map that every row adapter reads, then starts a background load of chats, recent
 * chats and card exchanges. Tab pages are inflated once each and cached in fields; TabPagerAdapter
 * hands them to the ViewPager, and onPageSelected restyles the headers, reloads data for the
 * chosen tab and rebinds its list. The list adapters keep their own full and filtered lists and
 * filter by name substring; the contacts adapter adds swipe-to-delete, which calls the remote
 * service and then removes the local record. Chat push messages refresh the recent-chats tab.
 */
package com.raltalix.quavovel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.garvezo.pushnotifications.PushManager;
import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.quavovel.ConfigConstants;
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
import com.raltalix.quavovel.domain.models.EvtUserChat;
import com.raltalix.quavovel.domain.models.EvtUserProfile;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;
import com.raltalix.quavovel.domain.models.ScambioBiglietti;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.domain.services.EvtUserChatService;
import com.raltalix.quavovel.domain.services.EvtUserRecentChatsService;
import com.raltalix.quavovel.domain.services.ScambioBigliettiService;
import com.raltalix.quavovel.repositories.EvtUserChatsRepository;
import com.raltalix.quavovel.repositories.EvtUserRecentChatsRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Listens to its own ViewPager so that header styling and per-tab data reloads follow the page the
 * user lands on, whether reached by swiping or by tapping a header.
 */
public class NetworkingActivity extends DeaActivity implements ViewPager.OnPageChangeListener {
    /**
     * Tab header labels. The selected one is bold and uses tabIndicator as its background; the
     * others are normal weight with no background.
     */
    private TextView tvChatRecenti;
    private TextView tvPartecipanti;
    private TextView tvMyContacts;
    private ViewGroup viewMyContacts;

    /**
     * The three page views below are null until the matching inflate* method builds them. Those
     * methods test for null, so each page is built at most once and then reused.
     */
    private ViewPager viewPager;
    private LinearLayout viewParticipants;
    private LinearLayout viewRecentsChat;

    /**
     * Holds the most recent wait dialog. The initial download, the tab reloads and the delete task
     * each assign it and later dismiss it through this field.
     */
    private ProgressDialog progressDialog;

    /**
     * Maps a profile field's custom key to its settings. Filled in onCreate and read by every row
     * binding to decide which user attributes appear.
     */
    private Map<String, EvtUserProfileField> evtProfileFields;

    /**
     * Decided once in onCreate. TabPagerAdapter.getCount adds two pages for chat and one for lead
     * retrieval.
     */
    private boolean leadRetrievalEnabled;
    private boolean chatEnabled;

    /**
     * A single drawable shared as the background of whichever header is selected. onCreate sets
     * its stroke to the action-bar text color.
     */
    private LayerDrawable tabIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.com_raltalix_networking);
        this.viewPager = (ViewPager) findViewById(R.id.view_pager);
        this.tvChatRecenti = (TextView) findViewById(R.id.tv_chat_recenti);
        this.tvPartecipanti = (TextView) findViewById(R.id.tv_partecipanti);
        this.tvMyContacts = (TextView) findViewById(R.id.tv_my_contacts);

        // The stroke width is density times 2.5, rounded. For example, a density of 2.0 gives a 5
        // px stroke and 1.5 gives 4 px (3.75 rounded).
        int width = Math.round(Utility.getDensity(this)*2.5f);
        this.tabIndicator = (LayerDrawable)ContextCompat.getDrawable(this, R.drawable.sliding_tab_indicator);
        // The indicator layer is looked up by id inside the LayerDrawable and must be a
        // GradientDrawable for setStroke to be available.
        GradientDrawable d = (GradientDrawable)this.tabIndicator.findDrawableByLayerId(R.id.li_tab_indicator);
        d.setStroke(width, ThemeSettings.ActionBar.textColor());

        // Styles tab 0 as selected up front, matching the pager's starting page.
        this.tvChatRecenti.setTypeface(null, Typeface.BOLD);
        // API 23 and up use setBackground; older devices use the deprecated setBackgroundDrawable.
        // The same split is repeated wherever a background is set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            this.tvChatRecenti.setBackground(this.tabIndicator);
            this.tvPartecipanti.setBackground(null);
            this.tvMyContacts.setBackground(null);
        } else {
            this.tvChatRecenti.setBackgroundDrawable(this.tabIndicator);
            this.tvPartecipanti.setBackgroundDrawable(null);
            this.tvMyContacts.setBackgroundDrawable(null);
        }

        // The header texts from the layout are upper-cased in place using the default locale.
        this.tvChatRecenti.setText(this.tvChatRecenti.getText().toString().toUpperCase());
        this.tvPartecipanti.setText(this.tvPartecipanti.getText().toString().toUpperCase());
        this.tvMyContacts.setText(this.tvMyContacts.getText().toString().toUpperCase());

        // The header bar takes the action-bar fill color, and every text view inside it takes the
        // action-bar text color.
        LinearLayout llButtons = (LinearLayout)findViewById(R.id.ll_buttons);
        llButtons.setBackgroundColor(ThemeSettings.ActionBar.fillColor());
        Utility.setViewGroupTextColor(llButtons, ThemeSettings.ActionBar.textColor());

        EvtUser user = ApplicationData.USER_FULL();
        TipoOggetto to = ApplicationData.findToHelpDesk();

        boolean isUserHelpDesk = false;

        // The user counts as help desk only when the help-desk object type has at least one
        // object, the first object has an "ID EVT USER" entry, and that entry's text parsed as a
        // long equals the user's id. For example, an entry of "42" with user id 42 gives true.
        // Every other path leaves the flag false. The entry's toString must be a valid long for
        // parseLong.
        if (to != null && to.getOggetti() != null && !to.getOggetti().isEmpty()) {
            if (to.getOggetti().get(0).containsKey("ID EVT USER")) {
                long idUser = Long.parseLong(to.getOggetti().get(0).get("ID EVT USER").toString());
                if (user.getId() == idUser) {
                    isUserHelpDesk = true;
                } else {
                    isUserHelpDesk = false;
                }
            } else
                isUserHelpDesk = false;
        }
        else
            isUserHelpDesk = false;

        // Lead retrieval follows the config constant. Chat needs networking enabled, a loaded
        // user, and that user's chat flag.
        this.leadRetrievalEnabled = ConfigConstants.LEAD_RETRIEVAL;
        this.chatEnabled = ConfigConstants.NETWORKING && (user != null) && user.isChat();

        if (isUserHelpDesk){
            // user è helpdesk, disabilito lead retrieval e abilito chat!
            this.leadRetrievalEnabled = false;
            this.chatEnabled = true;
        }

        // Headers are hidden for tabs that have no page, so the visible headers match the page
        // count from TabPagerAdapter.
        if (!this.leadRetrievalEnabled)
            this.tvMyContacts.setVisibility(View.GONE);
        if (!this.chatEnabled) {
            this.tvChatRecenti.setVisibility(View.GONE);
            this.tvPartecipanti.setVisibility(View.GONE);
        }

        // The listener is attached before the adapter so page changes are observed from the start.
        TabPagerAdapter adapter = new TabPagerAdapter();

        this.viewPager.addOnPageChangeListener(this);
        this.viewPager.setAdapter(adapter);

        // carico le impostazione dei campi profilo per la sezione Networking
        Map<String, Object> params = new HashMap<>();
        // Restricts the query to the fields of the networking profile.
        params.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_NETWORKING.toString());
        // A field key that appears more than once keeps the last field returned. If the query
        // throws, the exception is ignored and the map is not filled.
        try {
            List<EvtUserProfileField> profileFields =
                    getQuavovelContext().getDbHelper().find(EvtUserProfileField.class, params);
            evtProfileFields = new HashMap<>();
            for(EvtUserProfileField profileField : profileFields) {
                evtProfileFields.put(profileField.getCustomFieldKey(), profileField);
            }
        } catch (Exception ex){

        }

        // Runs after the pager is set up, so the cached page views that the adapter-binding
        // methods look up can already exist.
        downloadData();
    }

    /**
     * Shows a wait dialog, loads the data on a background thread and then binds the list adapters.
     * doInBackground returns true, or the exception that stopped it. onPostExecute does not
     * inspect that result: the error toast depends only on current connectivity.
     */
    private void downloadData() {
        AsyncTask<Void, Void, Object> downloadTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected void onPreExecute() {
                progressDialog = Utility.showWaitDialog(NetworkingActivity.this, true);
            }

            @Override
            protected Object doInBackground(Void... params) {
                Object result;

                try {

                    // Participants are loaded in every case. Recent chats are loaded only when
                    // chat is on, and card exchanges only when the LEAD_RETRIEVAL constant is set.
                    EvtUserChatService.load(NetworkingActivity.this);
                    if (chatEnabled)
                        EvtUserRecentChatsService.load(NetworkingActivity.this);
                    if (ConfigConstants.LEAD_RETRIEVAL) {
                        ScambioBigliettiService sbService = getQuavovelContext().getDomainService(ScambioBigliettiService.class);
                        sbService.load();
                    }

                    result = true;
                }
                catch (Exception e) {
                    result = e;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Dismissed before any binding, so the dialog closes even if binding a list fails.
                progressDialog.dismiss();

                if (chatEnabled)
                    setRecentChatsAdapter();
                if (ConfigConstants.LEAD_RETRIEVAL)
                    setMyContactsAdapter();

                if (!IoUtils.isNetworkConnected())
                    Utility.showToast(NetworkingActivity.this, getString(R.string.download_error));
            }
        };

        downloadTask.execute();
    }

    /**
     * With no recent chats, hides the list and shows the themed "no chats" label. Otherwise it
     * makes sure the page exists, binds a fresh adapter over the repository data and shows the
     * list. The search box is hidden for 10 or fewer chats: 10 hides it, 11 keeps it.
     */
    private void setRecentChatsAdapter() {
        // viewRecentsChat must already exist here, because these lookups run before the inflate
        // call below.
        ListView lvRecentsChat = (ListView) viewRecentsChat.findViewById(R.id.lv_chat_recenti);
        TextView lblNoRecentsChatAvailable = (TextView) viewRecentsChat.findViewById(R.id.lbl_no_recents_chat_available);

        if (EvtUserRecentChatsRepository.instance().isEmpty()) {
            lvRecentsChat.setVisibility(View.GONE);
            lblNoRecentsChatAvailable.setVisibility(View.VISIBLE);
            lblNoRecentsChatAvailable.setTextColor(ThemeSettings.textColorDefault());
        }
        else {
            inflateViewRecentsChat();

            EditText etSearch = (EditText) viewRecentsChat.findViewById(R.id.etSearch);

            if (EvtUserRecentChatsRepository.instance().getSize() <= 10)
                etSearch.setVisibility(View.GONE);

            // A new adapter is built on every call. The constructor copies the repository list, so
            // later repository changes show only after the next bind.
            RecentsUserChatAdapter pa = new RecentsUserChatAdapter(EvtUserRecentChatsRepository.instance().getData());
            lvRecentsChat.setAdapter(pa);
            lvRecentsChat.setVisibility(View.VISIBLE);
            lblNoRecentsChatAvailable.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the participants page to the chat-user repository data. This runs when the
     * participants tab is selected, and it does not reload from the network.
     */
    private void setUsersAdapter() {
        inflateViewParticipants();

        EditText etSearch = (EditText) viewParticipants.findViewById(R.id.etSearch);

        // Hides the search box for 10 or fewer participants, using the same threshold as the other
        // tabs.
        if (EvtUserChatsRepository.instance().getSize() <= 10)
            etSearch.setVisibility(View.GONE);

        ParticipantsAdapter pa = new ParticipantsAdapter(EvtUserChatsRepository.instance().getData());
        ListView lvPartecipanti = (ListView) viewParticipants.findViewById(R.id.lv_participants);
        lvPartecipanti.setAdapter(pa);
    }

    /**
     * Builds the contacts page if needed, then asks the card-exchange service for the contact
     * list. The adapter is bound only in the success callback; a failure is traced and reported to
     * the user.
     */
    private void setMyContactsAdapter() {
        inflateViewMyContacts();

        ScambioBigliettiService sbService = getQuavovelContext().getDomainService(ScambioBigliettiService.class);
        sbService.getEvtUserList(new TaskCompleteHandler<List<EvtUserChat>>() {
            @Override
            protected void success(List<EvtUserChat> result) {
                EditText etSearch = (EditText) viewMyContacts.findViewById(R.id.etSearch);

                // The threshold here uses the returned list size. inflateViewMyContacts applies
                // the same rule using the local card-exchange count.
                if (result.size() <= 10)
                    etSearch.setVisibility(View.GONE);

                MyContactListAdapter pa = new MyContactListAdapter(result);
                ListView lvMyContacts = (ListView) viewMyContacts.findViewById(R.id.lv_my_contacts);
                lvMyContacts.setAdapter(pa);
            }

            @Override
            protected void failure(Exception e) {
                Utility.traceAndNotifyError(NetworkingActivity.this, e);
            }
        });
    }

    /**
     * Refreshes page 0 every time the activity becomes visible. Page 0 is recent chats when chat
     * is on, and the user's contacts otherwise. On the first start this runs alongside the
     * download started in onCreate.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (viewPager.getCurrentItem() == 0) {
            if (chatEnabled)
                refreshChatRecenti();
            else
                setMyContactsAdapter();
        }
    }

    @Override
    public boolean showHeaderImage() {
        return false;
    }

    /**
     * Acts only on the chat-message-received action, compared case-insensitively. If the intent
     * carries a notification id, that system notification is removed before the recent-chats list
     * is reloaded.
     */
    @Override
    protected void onPushMessageReceived(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase("com.quavovel.action.CHAT_MESSAGE_RECEIVED")) {
            if (intent.hasExtra("notificationId")) {
                int notificationId = intent.getIntExtra("notificationId", 0);
                Utility.deleteNotification(notificationId);
            }

            refreshChatRecenti();
        }
    }

    /**
     * Opening a chat notification while this screen is shown reloads recent chats so read counts
     * and ordering are refreshed.
     */
    @Override
    protected void onPushMessageOpened(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase("com.quavovel.action.CHAT_MESSAGE_OPENED")) {
            refreshChatRecenti();
        }
    }

    /**
     * Reloads recent chats and rebinds the list in the callback. No wait dialog is shown here.
     */
    private void refreshChatRecenti() {
        EvtUserRecentChatsService.load(this, new AsyncCallback<Boolean>() {
            @Override
            public void done(Boolean result) {
                setRecentChatsAdapter();
            }
        });
    }

    /**
     * Opens the chat with the given user, passed as the "idUser" long extra. The Long is unboxed,
     * so it must not be null.
     */
    private void caseChat(Long idSender) {
        Intent intent = new Intent(NetworkingActivity.this, ChatActivity.class);
        intent.putExtra("idUser", idSender.longValue());
        startActivity(intent);
    }

    /**
     * Header click handlers. The indices 0, 1 and 2 match TabPagerAdapter's positions when all
     * three pages exist.
     */
    public void doShowChatRecenti(View v) {
        viewPager.setCurrentItem(0);
    }

    public void doShowPartecipanti(View v) {
        viewPager.setCurrentItem(1);
    }

    public void doShowMyContacts(View v) {
        viewPager.setCurrentItem(2);
    }

    /**
     * Shows the participant popup menu anchored to the tapped row. The listener remembers which
     * user the menu was opened for.
     */
    private void showMenu(View v, Long idUser) {
        PopupMenu menu = new PopupMenu(this, v);
        menu.setOnMenuItemClickListener(new OnNetworkingMenuItemClickListener(idUser));
        menu.inflate(R.menu.com_raltalix_partecipant);
        menu.show();
    }

    /**
     * Opens the profile screen with the user id under "id" and the new-contact flag under
     * "IS_NEW_CONTACT".
     */
    private void viewUserProfile(long userId, boolean isNewContact) {
        Intent intent = new Intent(NetworkingActivity.this, ViewProfileActivity.class);
        intent.putExtra("id", userId);
        intent.putExtra("IS_NEW_CONTACT", isNewContact);
        startActivity(intent);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Restyles the headers so the selected one is bold with the indicator, then reloads or rebinds
     * that tab's data. Unknown positions do nothing.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                this.tvChatRecenti.setTypeface(null, Typeface.BOLD);
                this.tvPartecipanti.setTypeface(null, Typeface.NORMAL);
                this.tvMyContacts.setTypeface(null, Typeface.NORMAL);

                // Below API 23 the header text sizes are also switched, 15 sp for the selected
                // header and 12 sp for the others. On API 23 and up this case changes only the
                // backgrounds.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    this.tvChatRecenti.setBackgroundDrawable(this.tabIndicator);
                    this.tvChatRecenti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    this.tvPartecipanti.setBackgroundDrawable(null);
                    this.tvPartecipanti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    this.tvMyContacts.setBackgroundDrawable(null);
                    this.tvMyContacts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                }
                else{
                    this.tvChatRecenti.setBackground(this.tabIndicator);
                    this.tvPartecipanti.setBackground(null);
                    this.tvMyContacts.setBackground(null);
                }

                // Two loads start here. refreshChatRecenti rebinds on its own. The second load's
                // callback dismisses the wait dialog on success or error, then rebinds and shows a
                // toast when offline.
                progressDialog = Utility.showWaitDialog(this, true);
                refreshChatRecenti();
                EvtUserRecentChatsService.load(this, new AsyncCallback<Boolean>() {
                    @Override
                    public void done(Boolean result) {
                        progressDialog.dismiss();

                        setRecentChatsAdapter();

                        if (!IoUtils.isNetworkConnected())
                            Utility.showToast(NetworkingActivity.this, getString(R.string.download_error));
                    }

                    @Override
                    public void error(Exception e) {
                        progressDialog.dismiss();
                    }
                });

                break;
            // Shows the participant data already loaded by downloadData without going back to the
            // network.
            case 1:
                this.tvChatRecenti.setTypeface(null, Typeface.NORMAL);
                this.tvChatRecenti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                this.tvPartecipanti.setTypeface(null, Typeface.BOLD);
                this.tvPartecipanti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                this.tvMyContacts.setTypeface(null, Typeface.NORMAL);
                this.tvMyContacts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    this.tvChatRecenti.setBackgroundDrawable(null);
                    this.tvPartecipanti.setBackgroundDrawable(this.tabIndicator);
                    this.tvMyContacts.setBackgroundDrawable(null);
                }
                else{
                    this.tvChatRecenti.setBackground(null);
                    this.tvPartecipanti.setBackground(this.tabIndicator);
                    this.tvMyContacts.setBackground(null);
                }

                setUsersAdapter();
                break;
            case 2:
                this.tvChatRecenti.setTypeface(null, Typeface.NORMAL);
                this.tvChatRecenti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                this.tvPartecipanti.setTypeface(null, Typeface.NORMAL);
                this.tvPartecipanti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                this.tvMyContacts.setTypeface(null, Typeface.BOLD);
                this.tvMyContacts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    this.tvChatRecenti.setBackgroundDrawable(null);
                    this.tvPartecipanti.setBackgroundDrawable(null);
                    this.tvMyContacts.setBackgroundDrawable(this.tabIndicator);
                }
                else {
                    this.tvChatRecenti.setBackground(null);
                    this.tvPartecipanti.setBackground(null);
                    this.tvMyContacts.setBackground(this.tabIndicator);
                }

                // Reloads the card exchanges. On success the contacts list is rebound, with the
                // offline toast when there is no connection. complete() is where the wait dialog
                // is dismissed.
                progressDialog = Utility.showWaitDialog(this, true);
                ScambioBigliettiService sbService = getQuavovelContext().getDomainService(ScambioBigliettiService.class);
                sbService.load(new TaskCompleteHandler<List<ScambioBiglietti>>() {
                    @Override
                    public void success(List<ScambioBiglietti> result) {
                        setMyContactsAdapter();

                        if (!IoUtils.isNetworkConnected())
                            Utility.showToast(NetworkingActivity.this, getString(R.string.download_error));
                    }

                    @Override
                    protected void complete() {
                        progressDialog.dismiss();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Builds the recent-chats page once. A row tap opens the chat with that row's user, and typing
     * in the search box filters the bound adapter.
     */
    private void inflateViewRecentsChat() {
        if (viewRecentsChat == null) {
            viewRecentsChat = (LinearLayout)LayoutInflater.from(NetworkingActivity.this).inflate(R.layout.layout_tab_chat_recenti,null);

            EditText etSearch = (EditText) viewRecentsChat.findViewById(R.id.etSearch);

            // Uses the same "more than 10 items" rule as setRecentChatsAdapter, applied when the
            // page is first built.
            if (EvtUserRecentChatsRepository.instance().getSize() <= 10)
                etSearch.setVisibility(View.GONE);

            ListView lvRecentsChat = (ListView) viewRecentsChat.findViewById(R.id.lv_chat_recenti);
            lvRecentsChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    EvtUserChat u = (EvtUserChat) parent.getItemAtPosition(position);

                    NetworkingActivity.this.caseChat(u.getId());
                }
            });

            etSearch.addTextChangedListener(new TextWatcher(){
                public void onTextChanged(CharSequence s, int start, int before, int count){}
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void afterTextChanged(Editable s) {
                    // If no adapter is bound yet, the call on the null adapter throws and the
                    // throwable is ignored, so typing early does nothing.
                    try {
                        ((ArrayAdapter) lvRecentsChat.getAdapter()).getFilter().filter(s);
                    }
                    catch(Throwable t) {
                    }
                }
            });
        }
    }

    /**
     * Builds the participants page once. A row tap on a user with chat enabled opens the
     * profile/chat popup; otherwise it opens the profile directly.
     */
    private void inflateViewParticipants() {
        if (viewParticipants == null) {
            viewParticipants = (LinearLayout)LayoutInflater.from(NetworkingActivity.this).inflate(R.layout.layout_tab_partecipanti,null);

            EditText etSearch = (EditText) viewParticipants.findViewById(R.id.etSearch);
            ListView lvPartecipanti = (ListView) viewParticipants.findViewById(R.id.lv_participants);
            lvPartecipanti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    EvtUserChat u = (EvtUserChat) parent.getItemAtPosition(position);

                    if (u.isChat())
                        showMenu(view, u.getId());
                    else
                        viewUserProfile(u.getId(), false);
                }
            });

            etSearch.addTextChangedListener(new TextWatcher(){
                public void onTextChanged(CharSequence s, int start, int before, int count){}
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void afterTextChanged(Editable s) {
                    // Filtering goes through the adapter's own getFilter. Failures, including
                    // having no adapter yet, are ignored.
                    try {
                        ((ArrayAdapter) lvPartecipanti.getAdapter()).getFilter().filter(s);
                    }
                    catch(Throwable t) {
                    }
                }
            });
        }
    }

    /**
     * Builds the contacts page once. It hides search for 10 or fewer locally stored card
     * exchanges, wires the filter, themes the "new" button, and sends row taps to the popup or the
     * profile as on the participants page.
     */
    private void inflateViewMyContacts() {
        if (viewMyContacts == null) {
            DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();

            viewMyContacts = (LinearLayout)LayoutInflater.from(NetworkingActivity.this).inflate(R.layout.layout_tab_my_contacts,null);

            EditText etSearch = (EditText) viewMyContacts.findViewById(R.id.etSearch);

            // Counts local card-exchange records rather than the list the service returns later.
            if (dbHelper.getCount(ScambioBiglietti.class) <= 10)
                etSearch.setVisibility(View.GONE);

            ViewGroup btnNuovo = (ViewGroup) viewMyContacts.findViewById(R.id.btn_nuovo);
            final ListView listMyContacts = (ListView) viewMyContacts.findViewById(R.id.lv_my_contacts);

            etSearch.addTextChangedListener(new TextWatcher(){
                public void onTextChanged(CharSequence s, int start, int before, int count){}
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void afterTextChanged(Editable s) {
                    try {
                        ((ArrayAdapter) listMyContacts.getAdapter()).getFilter().filter(s);
                    }
                    catch(Throwable t) {
                    }
                }
            });

            // The "new contact" button takes the theme's button background and text color.
            Drawable d = ThemeSettings.Buttons.getBackgroundDrawable();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                btnNuovo.setBackground(d);
            else
                btnNuovo.setBackgroundDrawable(d);
            Utility.setViewGroupTextColor(btnNuovo, ThemeSettings.Buttons.textColor());

            listMyContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    EvtUserChat u = (EvtUserChat) parent.getItemAtPosition(position);

                    if (u.isChat())
                        showMenu(view, u.getId());
                    else
                        viewUserProfile(u.getId(), false);
                }
            });
        }
    }

    /**
     * Opens the screen for exchanging a new business card.
     */
    public void doNewContact(View v) {

        Intent i = new Intent(this, ScambioBigliettinoActivity.class);
        startActivity(i);
    }

    /**
     * Serves the cached page views. Position 0 is recent chats when chat is on and the contacts
     * page otherwise; positions 1 and 2 are participants and contacts. destroyItem only detaches a
     * view, so the field keeps it and the same view is added again later.
     */
    private class TabPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ViewGroup v = null;

            if (position == 0) {
                if (chatEnabled) {
                    inflateViewRecentsChat();
                    collection.addView(viewRecentsChat);

                    v = viewRecentsChat;
                } else {
                    inflateViewMyContacts();
                    collection.addView(viewMyContacts);

                    v = viewMyContacts;
                }
            } else {
                // Positions other than 1 and 2 leave v null.
                switch (position) {
                    case 1: {
                        inflateViewParticipants();
                        collection.addView(viewParticipants);

                        v = viewParticipants;
                        break;
                    }
                    case 2: {
                        inflateViewMyContacts();
                        collection.addView(viewMyContacts);

                        v = viewMyContacts;
                        break;
                    }
                }
            }

            return v;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the view from the pager but keeps the cached field, so the same instance is
            // reused.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            // For example: chat on with lead retrieval off gives 2 pages; chat off with lead
            // retrieval on gives 1; both on give 3; both off give 0.
            int pageCount = 0;
            if (chatEnabled) pageCount += 2;
            if (leadRetrievalEnabled) pageCount++;

            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String s;

            // Titles follow the fixed position order. Any other position gets an empty title, and
            // the result is upper-cased.
            switch (position) {
                case 0:
                    s = getString(R.string.recent_messages);
                    break;
                case 1:
                    s = getString(R.string.partecipants_only);
                    break;
                case 2:
                    s = getString(R.string.my_contacts);
                    break;
                default:
                    s = "";
                    break;
            }

            s = s.toUpperCase();

            return s;
        }
    }

    /**
     * Remembers the user a participant popup was opened for and acts on the chosen item: miProfile
     * opens the profile, and miChat opens the chat with that id.
     */
    private class OnNetworkingMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private long mSelectedIdUser = 0;

        public OnNetworkingMenuItemClickListener(long selectedIdUser) {
            mSelectedIdUser = selectedIdUser;
        }

        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.miProfile)
                viewUserProfile(mSelectedIdUser, false);
            else if (item.getItemId() == R.id.miChat) {
                Intent i = new Intent(NetworkingActivity.this, ChatActivity.class);
                i.putExtra("idUser", mSelectedIdUser);
                startActivity(i);
            }

            // Reports every item as handled, including ids that match neither branch.
            return true;
        }
    }

    /**
     * Keeps its rows in its own lists instead of ArrayAdapter's storage. dataSource is a private
     * copy of every item, and filteredDataSource a second copy, which the filter clears and refills.
     */
    class ParticipantsAdapter extends ArrayAdapter<EvtUserChat> {
        /**
         * dataSource keeps every row given to the constructor. filteredDataSource is what getCount
         * and getItem read, and the filter replaces its contents.
         */
        private List<EvtUserChat> dataSource = new ArrayList<>();
        private List<EvtUserChat> filteredDataSource;

        ParticipantsAdapter(List<EvtUserChat> data) {
            // The base class gets an empty list, so its own storage stays empty and never drives
            // the row count.
            super(NetworkingActivity.this, 0, new ArrayList<EvtUserChat>());

            this.dataSource.addAll(data);
            this.filteredDataSource = new ArrayList<>(data);
        }

        /**
         * Row layout hook. MyContactListAdapter overrides it to swap in a swipeable row.
         */
        protected int getLayoutResId() {
            return R.layout.com_raltalix_simple_tworow_layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A new row tags itself, so for a recycled row getTag returns the same view as
            // convertView.
            if (v == null) {
                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(getLayoutResId(), parent, false);
                v.setTag(v);
            } else {
                v = (View) convertView.getTag();
            }

            TextView tvText = (TextView) v.findViewById(R.id.tvSimpleDescrizione);
            TextView tvText2 = (TextView) v.findViewById(R.id.tvSimpleDescrizione2);
            final ImageView ivImage = (ImageView) v.findViewById(R.id.ivSimpleIcon);
            final TextAwesome ivFaIcon = (TextAwesome) v.findViewById(R.id.ivFaIcon);

            // The background and text color are reapplied on every bind because rows are recycled.
            Drawable gd = ThemeSettings.Cell.getBackgroundDrawable();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                v.setBackground(gd);
            else
                v.setBackgroundDrawable(gd);
            Utility.setViewGroupTextColor((ViewGroup)v, ThemeSettings.Cell.textColor());

            // Rows are read from filteredDataSource through the overridden getItem.
            final EvtUser item = getItem(position);

            // An attribute is shown only when its profile field exists in evtProfileFields and is
            // marked visible.
            EvtUserProfileField fieldUsername = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_USERNAME.toString());
            EvtUserProfileField fieldLastName = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
            EvtUserProfileField fieldFirstName = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
            EvtUserProfileField fieldCompany = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_COMPANY.toString());
            EvtUserProfileField fieldRole = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_ROLE.toString());

            // The title is "first last". When both parts are hidden or blank it falls back to the
            // username, if that field is visible. For example, a visible first name "Ada" with a
            // hidden last name gives "Ada ", which is trimmed to "Ada".
            String cognome = (fieldLastName != null && fieldLastName.isVisible()) ? item.getCognome() : "";
            String nome = (fieldFirstName != null && fieldFirstName.isVisible()) ? item.getNome() : "";
            String titolo = nome + " " + cognome;
            if (titolo.trim().isEmpty()) {
                titolo = (fieldUsername != null && fieldUsername.isVisible()) ? item.getUser() : "";
            }
            tvText.setText(titolo.trim());
            // The second line joins company and role with " - " when both are present, or uses
            // whichever one exists. For example, company "X" with role "Y" gives "X - Y"; company
            // "X" alone gives "X".
            String azienda = (fieldCompany != null && fieldCompany.isVisible()) ? item.getAzienda() : "";
            String ruolo = (fieldRole != null && fieldRole.isVisible()) ? item.getRuolo() : "";
            String descrizione2 = "";
            if (!azienda.isEmpty() && !ruolo.isEmpty())
                descrizione2 = azienda + " - " + ruolo;
            else if (!azienda.isEmpty() && ruolo.isEmpty())
                descrizione2 = azienda;
            else if (azienda.isEmpty() && !ruolo.isEmpty())
                descrizione2 = ruolo;

            // When there is no title, the second-line text moves up into the first text view and
            // the second view is hidden. When there is no second line, the second view is hidden.
            if (!descrizione2.isEmpty()) {
                if (titolo.isEmpty()) {
                    tvText.setText(descrizione2);
                    if (tvText2 != null)
                        tvText2.setVisibility(View.GONE);
                }
                else {
                    if (tvText2 != null && !descrizione2.isEmpty()) {
                        tvText2.setText(descrizione2);
                        tvText2.setVisibility(View.VISIBLE);
                    }
                    else {
                        if (tvText2 != null)
                            tvText2.setVisibility(View.GONE);
                    }
                }
            }
            else {
                if (tvText2 != null)
                    tvText2.setVisibility(View.GONE);
            }

            // With a picture URL, the image loader fills the icon. A failed or cancelled load
            // hides the image and shows the user glyph. Without a URL, the glyph is shown without
            // its text being set here.
            String img = item.getPictureUrl();
            if ((img != null) && !img.isEmpty()) {
                ImageLoader.getInstance().displayImage(img, ivImage,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                ivImage.setVisibility(View.GONE);
                                ivFaIcon.setText(R.string.fa_user);
                                ivFaIcon.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                ivImage.setImageBitmap(loadedImage);
                                ivImage.setVisibility(View.VISIBLE);
                                ivFaIcon.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                ivImage.setVisibility(View.GONE);
                                ivFaIcon.setText(R.string.fa_user);
                                ivFaIcon.setVisibility(View.VISIBLE);
                            }
                        }
                );
            }
            else {
                ivImage.setVisibility(View.GONE);
                ivFaIcon.setVisibility(View.VISIBLE);
            }

            return v;
        }

        /**
         * Count and items come from the filtered list, which keeps ListView in step with the last
         * published filter.
         */
        @Override
        public int getCount() {
            return this.filteredDataSource.size();
        }

        @Override
        public EvtUserChat getItem(int index) {
            return this.filteredDataSource.get(index);
        }

        /**
         * Returns a new Filter on every call. A null constraint yields empty results, so
         * publishing clears the list. An empty constraint yields all of dataSource. Otherwise it
         * keeps the users whose full name contains the constraint, case-insensitively, after both
         * pass through Utility.stripAccent. For example, "ros" matches "Rossi".
         */
        public Filter getFilter() {
            return new Filter(){
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults fr = new FilterResults();

                    if(constraint != null) {
                        List<EvtUserChat> res = new ArrayList<EvtUserChat>();

                        if (constraint.length() == 0) {
                            // This shares the dataSource list itself. publishResults only copies
                            // from it, so dataSource is never cleared.
                            res = dataSource;
                        }
                        else {
                            String strContains = Utility.stripAccent(constraint.toString());
                            for(EvtUserChat e : dataSource) {
                                String strObj = Utility.stripAccent(e.getFullName());
                                if (strObj.toLowerCase().contains(strContains.toLowerCase()))
                                    res.add(e);
                            }
                        }

                        fr.count = res.size();
                        fr.values = res;
                    }

                    return fr;
                }

                protected void publishResults(CharSequence constraint, FilterResults results){
                    List<EvtUserChat> res = (List<EvtUserChat>)results.values;

                    filteredDataSource.clear();
                    // Also clears the base adapter's own storage, which stays empty in this class.
                    ParticipantsAdapter.this.clear();

                    // Null or empty results leave the filtered list empty, so the list shows no
                    // rows.
                    if (res != null && res.size() > 0) {
                        filteredDataSource.addAll(res);
                    }

                    notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * Binds recent-chat rows the same way as participants, using its own full and filtered lists,
     * and adds an unread-message badge on the row arrow when the push library is ready.
     */
    private class RecentsUserChatAdapter extends ArrayAdapter<EvtUserChat> {
        private List<EvtUserChat> dataSource = new ArrayList<>();
        private List<EvtUserChat> filteredDataSource;

        RecentsUserChatAdapter(List<EvtUserChat> data) {
            super(NetworkingActivity.this, 0, new ArrayList<EvtUserChat>());

            this.dataSource.addAll(data);
            this.filteredDataSource = new ArrayList<>(data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = getLayoutInflater();
                // Uses the one-line row layout, which also holds the arrow that carries the badge.
                v = vi.inflate(R.layout.com_raltalix_simple_row_layout, parent, false);
                v.setTag(v);
            } else {
                v = (View) convertView.getTag();
            }

            TextView tvText = (TextView) v.findViewById(R.id.tvSimpleDescrizione);
            TextView tvText2 = (TextView) v.findViewById(R.id.tvSimpleDescrizione2);
            final ImageView ivImage = (ImageView) v.findViewById(R.id.ivSimpleIcon);
            final TextAwesome ivFaIcon = (TextAwesome) v.findViewById(R.id.ivFaIcon);
            final TextAwesome ivFrecciaLista = (TextAwesome) v.findViewById(R.id.ivFrecciaLista);

            v.setBackground(ThemeSettings.Cell.getBackgroundDrawable());
            Utility.setViewGroupTextColor((ViewGroup)v, ThemeSettings.Cell.textColor());

            final EvtUser item = getItem(position);

            // Shows the same attributes, with the same visibility checks, as the participants
            // rows.
            EvtUserProfileField fieldUsername = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_USERNAME.toString());
            EvtUserProfileField fieldLastName = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
            EvtUserProfileField fieldFirstName = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
            EvtUserProfileField fieldCompany = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_COMPANY.toString());
            EvtUserProfileField fieldRole = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_ROLE.toString());

            String cognome = (fieldLastName != null && fieldLastName.isVisible()) ? item.getCognome() : "";
            String nome = (fieldFirstName != null && fieldFirstName.isVisible()) ? item.getNome() : "";
            String titolo = nome + " " + cognome;
            if (titolo.trim().isEmpty()) {

                titolo = (fieldUsername != null && fieldUsername.isVisible()) ? item.getUser() : "";
            }
            tvText.setText(titolo);
            String azienda = (fieldCompany != null && fieldCompany.isVisible()) ? item.getAzienda() : "";
            String ruolo = (fieldRole != null && fieldRole.isVisible()) ? item.getRuolo() : "";

            String descrizione2 = "";
            if (!azienda.isEmpty() && !ruolo.isEmpty())
                descrizione2 = azienda + " - " + ruolo;
            else if (!azienda.isEmpty() && ruolo.isEmpty())
                descrizione2 = azienda;
            else if (azienda.isEmpty() && !ruolo.isEmpty())
                descrizione2 = ruolo;
            // The second text view is shown only when it exists in the layout and there is text
            // for it.
            if (tvText2 != null && !descrizione2.isEmpty()) {
                tvText2.setText(descrizione2);
                tvText2.setVisibility(View.VISIBLE);
            } else if (tvText2 != null) {
                tvText2.setVisibility(View.GONE);
            }

            // The image view is shown before loading starts and falls back to the user glyph on
            // failure or cancel. Without a URL, the glyph text is set explicitly.
            if (item.getPictureUrl() != null && !item.getPictureUrl().isEmpty()) {
                ivFaIcon.setVisibility(View.GONE);
                ivImage.setVisibility(View.VISIBLE);

                ImageLoader.getInstance().displayImage(item.getPictureUrl(), ivImage,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                ivFaIcon.setText(R.string.fa_user);
                                ivFaIcon.setVisibility(View.VISIBLE);
                                ivImage.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                ivImage.setImageBitmap(loadedImage);
                                ivImage.setVisibility(View.VISIBLE);
                                ivFaIcon.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                ivFaIcon.setText(R.string.fa_user);
                                ivFaIcon.setVisibility(View.VISIBLE);
                                ivImage.setVisibility(View.GONE);
                            }
                        }
                );
            }
            else {
                ivFaIcon.setText(R.string.fa_user);
                ivFaIcon.setVisibility(View.VISIBLE);
                ivImage.setVisibility(View.GONE);
            }

            // Badges are attempted only once the push library reports it is initialized.
            if (PushManager.libraryInitialized()) {
                // The pending count is asked for messages from the row's user to the current user.
                // On the current user's own row the recipient becomes 0. For example, with current
                // user 7 and row user 7, the query is (7, 0).
                final long idSender = item.getId();
                long idRecipient = ApplicationData.ID_USER();
                if (idSender == idRecipient)
                    idRecipient = 0;
                // The row keeps one badge on its arrow, hidden at each binding and tagged with the
                // user it is bound to, so a count that comes back after the row was bound to
                // another user is dropped.
                final BadgeView bv = ivFrecciaLista.getTag() != null ? (BadgeView) ivFrecciaLista.getTag() : new BadgeView(NetworkingActivity.this, ivFrecciaLista);
                // Stores the badge on the arrow so a recycled row reuses the same badge instead of
                // creating another.
                ivFrecciaLista.setTag(bv);
                bv.setVisibility(View.GONE);
                bv.setTag(idSender);
                // The count is fetched asynchronously, so the callback can arrive after this row
                // has been rebound.
                PushManager.provider().getChatMessagesPendingCountAsync(idSender, idRecipient, new com.garvezo.pushnotifications.callbacks.AsyncCallback<Integer>() {
                    @Override
                    public void done(Integer result) {
                        // Shows the badge only for a positive count while the badge is still
                        // tagged with this sender. Counts above 99 are capped, so 150 shows "99+"
                        // and 7 shows "7".
                        if (result > 0 && Long.valueOf(idSender).equals(bv.getTag())) {
                            bv.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                            if (result > 99)
                                bv.setText("99+");
                            else
                                bv.setText("" + result);

                            bv.setTextColor(Color.WHITE);
                            bv.show();
                        }
                    }
                });
            }

            return v;
        }

        @Override
        public int getCount() {
            return this.filteredDataSource.size();
        }

        @Override
        public EvtUserChat getItem(int index) {
            return this.filteredDataSource.get(index);
        }

        /**
         * Same filter rules as the participants adapter: null clears, empty restores all rows, and
         * any other text matches an accent-stripped, case-insensitive substring of the full name.
         */
        public Filter getFilter() {
            return new Filter(){
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults fr = new FilterResults();

                    if(constraint != null) {
                        List<EvtUserChat> res = new ArrayList<EvtUserChat>();

                        if (constraint.length() == 0) {
                            res = dataSource;
                        }
                        else {
                            String strContains = Utility.stripAccent(constraint.toString());
                            for(EvtUserChat e : dataSource) {
                                String strObj = Utility.stripAccent(e.getFullName());
                                if (strObj.toLowerCase().contains(strContains.toLowerCase()))
                                    res.add(e);
                            }
                        }

                        fr.count = res.size();
                        fr.values = res;
                    }

                    return fr;
                }

                protected void publishResults(CharSequence constraint, FilterResults results){
                    List<EvtUserChat> res = (List<EvtUserChat>)results.values;

                    filteredDataSource.clear();
                    // Clears the base adapter's storage, which this class leaves empty anyway.
                    RecentsUserChatAdapter.this.clear();

                    if (res != null && res.size() > 0) {
                        filteredDataSource.addAll(res);
                    }

                    notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * Reuses the participants binding with a swipeable row layout and adds a delete button that
     * removes the contact remotely and locally.
     */
    private class MyContactListAdapter extends ParticipantsAdapter {
        MyContactListAdapter(List<EvtUserChat> data) {
            super(data);
        }

        protected int getLayoutResId() {
            return R.layout.layout_list_view_item_mycontacts;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The parent inflates getLayoutResId, which here is the contacts layout. Its root must
            // be a SwipeLayout for the cast below.
            View v = super.getView(position, convertView, parent);

            final SwipeLayout swipeView = (SwipeLayout)v;
            // PullOut mode reveals the delete action beside the row content.
            swipeView.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeView.addSwipeListener(new SwipeLayout.SwipeListener(){
                @Override
                public void onStartOpen(SwipeLayout layout){
                }

                @Override
                public void onOpen(SwipeLayout layout){
                }

                @Override
                public void onStartClose(SwipeLayout layout){
                }

                @Override
                public void onClose(SwipeLayout layout){
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset){
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel){
                }
            });

            // The delete button asks for confirmation in a dialog that cannot be cancelled. "Yes"
            // runs the delete task; "No" closes the dialog and the swipe.
            v.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.delete_contact_confirm)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // The request body carries the event id, the current user id
                                    // and the contact's id, read through the position captured
                                    // when the row was bound.
                                    LinkedTreeMap body = new LinkedTreeMap();
                                    body.put("ID_E", ApplicationData.ID_EVENTO());
                                    body.put("ID_UR", ApplicationData.ID_USER());
                                    body.put("ID_UO", getItem(position).getId());

                                    // The stored auth cookie goes to the task as params[0] and the
                                    // body as params[1], matching the casts inside doInBackground.
                                    String cookie = Utility.loadUserPreference(NetworkingActivity.this, "AUTH_COOKIE");

                                    new AsyncTask<Object, Void, Object>() {
                                        @Override
                                        protected void onPreExecute() {
                                            progressDialog = ProgressDialog.show(NetworkingActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
                                        }

                                        @Override
                                        protected Object doInBackground(Object... params) {
                                            Object result;
                                            try {
                                                // Without a connection the task ends with an
                                                // exception whose message is the download-error
                                                // text. The remote call is not attempted.
                                                if (!IoUtils.isNetworkConnected())
                                                    throw new Exception(getString(R.string.download_error));

                                                QuavovelService service = ServiceFactory.getService();
                                                // The Retrofit call runs synchronously, which is
                                                // acceptable here because doInBackground is on a
                                                // worker thread.
                                                Call<ServiceResponse<Boolean>> call = service.deleteContact((String) params[0], (LinkedTreeMap) params[1]);

                                                Response<ServiceResponse<Boolean>> response = call.execute();

                                                ServiceResponse<Boolean> wsResponse = response.body();

                                                // A non-empty error string from the service becomes
                                                // an exception, so the local record is kept.
                                                if (wsResponse.error != null && !wsResponse.error.isEmpty())
                                                    throw new Exception(wsResponse.error);

                                                // The local card exchange is matched on
                                                // IdUtenteLetto equal to the contact's id. Only the
                                                // first match is deleted, and no match is not an
                                                // error.
                                                Map<String, Object> findParams = new HashMap<>();
                                                findParams.put("IdUtenteLetto", getItem(position).getId());
                                                ScambioBiglietti biglietto = getQuavovelContext().getDbHelper().findFirst(ScambioBiglietti.class, findParams);
                                                if (biglietto != null)
                                                    getQuavovelContext().getDbHelper().delete(biglietto);

                                                // On success the result is the service's boolean,
                                                // which onPostExecute treats as non-exception.
                                                result = wsResponse.result;
                                            } catch (Exception e) {
                                                result = e;
                                            }
                                            return result;
                                        }

                                        @Override
                                        protected void onPostExecute(Object result) {
                                            // The dialog is dismissed and the swipe closed on both
                                            // outcomes. An exception result shows no message and
                                            // leaves the row in place.
                                            progressDialog.dismiss();
                                            swipeView.close();

                                            if (!(result instanceof Exception)) {
                                                Utility.showToast(NetworkingActivity.this, R.string.contact_deleted);
                                                // The row is removed from both of the adapter's own lists.
                                                MyContactListAdapter.super.dataSource.remove(MyContactListAdapter.super.filteredDataSource.remove(position));
                                                // Refreshes the list after the row is removed, so
                                                // the count and rows follow the shortened filtered
                                                // list.
                                                notifyDataSetChanged();
                                            }
                                        }


                                    }.execute(cookie, body);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Cancelling slides the row back closed without calling the
                                    // service.
                                    swipeView.close();
                                }
                            });

                    AlertDialog dlg = builder.create();
                    dlg.show();
                }
            });

            // The delete icon is drawn white.
            TextAwesome btnDelete = (TextAwesome)v.findViewById(R.id.ta_ic_delete);
            btnDelete.setTextColor(Color.WHITE);

            return v;
        }
    }
}
