/*
 * Runs a one-to-one chat with the user whose id comes in the "idUser" extra. The recipient is
 * looked up in the chat repository, then the user repository, then remotely through
 * EvtUserService. The screen finishes if none of these returns a user. Once the recipient is
 * known, fillChatItems sets the title and theme, and loadChats fetches the messages into
 * chatMessages. Every change to that list is followed by buildList, which makes a new adapter and
 * scrolls to the last message. Push broadcasts for received or opened chat messages reload the
 * list through refreshChat. send posts text through ChatMessagesService and appends the returned
 * message.
 */
package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.dto.ChatMessage;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.EvtUserProfile;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;
import com.raltalix.quavovel.domain.services.ChatMessagesService;
import com.raltalix.quavovel.domain.services.EvtUserService;
import com.raltalix.quavovel.repositories.ChatMessageRepository;
import com.raltalix.quavovel.repositories.EvtUserChatsRepository;
import com.raltalix.quavovel.repositories.EvtUserRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends DeaActivity {
	/**
	 * Broadcast action checked, case-insensitively, in onPushMessageOpened.
	 */
	public static final String ACTION_CHAT_MESSAGE_OPENED = "com.quavovel.action.CHAT_MESSAGE_OPENED";
    /**
     * Broadcast action checked, case-insensitively, in onPushMessageReceived; it removes the
     * notification and reloads the chat.
     */
    public static final String ACTION_CHAT_MESSAGE_RECEIVED = "com.quavovel.action.CHAT_MESSAGE_RECEIVED";

	private TextView tvTitolo;
	private ListView lvChat;
	private LinearLayout layoutSend;
	private InputMethodManager inputMethodManager;
	private TextAwesome btnSend;
	private EditText etMessage;
	private EvtUser sender;
	private EvtUser recipient;
	private ProgressDialog progress;
	/**
	 * Replaced by each load result and appended to by addMessage; every ChatAdapter built in
	 * buildList wraps this list.
	 */
	private List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
	/**
	 * Lock held while refreshChat replaces the list and rebuilds the adapter.
	 */
	private Object sync = new Object();

	/**
	 * Reloads messages without showing a progress dialog, unlike loadChats, and defines no error
	 * handler.
	 */
	private void refreshChat() {
		// Until the recipient arrives there is no chat to refresh; its lookup in onCreate loads the
		// messages when it does.
		if (recipient == null)
			return;
        ChatMessagesService.load(recipient.getId(), new AsyncCallback<List<ChatMessage>>() {
            @Override
            public void done(List<ChatMessage> result) {
                synchronized (sync) {
                    chatMessages = result;
                    buildList();
                }
            }
        });
	}
	
    @Override
    protected void onPushMessageReceived(Context context, Intent intent) {
    	if (intent.getAction().equalsIgnoreCase(ACTION_CHAT_MESSAGE_RECEIVED)) {
            if (intent.hasExtra("notificationId")) {
                // Removes the notification for this message, using the id carried in the
                // broadcast.
                Utility.deleteNotification(intent.getIntExtra("notificationId", 0));
            }
    		refreshChat();
    	}
    }

    @Override
    protected void onPushMessageOpened(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase(ACTION_CHAT_MESSAGE_OPENED))
            refreshChat();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_chat);

        tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
        lvChat = (ListView) findViewById(R.id.lvChat);
        layoutSend = (LinearLayout) findViewById(R.id.layout_send);
        etMessage = (EditText) findViewById(R.id.etMessage);
        
    	// Every event except 548 gets a white window background; event 548 keeps the default from
    	// the theme or layout.
    	if (ApplicationData.ID_EVENTO() != 548)
    		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        View btnProfile = findViewById(R.id.button_profile);
        btnProfile.setVisibility(View.VISIBLE);
        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, ViewProfileActivity.class);
                // The recipient is read when the button is clicked, not when the listener is set.
                intent.putExtra("id", recipient.getId());
                startActivity(intent);
            }
        });

		// The id defaults to 0 when the extra is missing.
		long idUser = getIntent().getLongExtra("idUser", 0);
		// Local repositories are tried first, chats before users, so a remote lookup only runs
		// when both miss.
		recipient = EvtUserChatsRepository.instance().findItem(idUser);
		if (recipient == null)
			recipient = EvtUserRepository.instance().findItem(idUser);

		// While the remote lookup runs, a wait dialog is shown; a null result or an error
		// dismisses it and closes the screen.
		if (recipient == null) {
			final ProgressDialog progressDialog = Utility.showWaitDialog(this, true);
			EvtUserService evtUserService = getQuavovelContext().getDomainService(EvtUserService.class);
			evtUserService.find(idUser, new AsyncCallback<EvtUser>() {
				@Override
				public void done(EvtUser result) {
					progressDialog.dismiss();
					recipient = result;
					if (recipient != null) {
						fillChatItems();
						// onStart's loadChats did nothing while recipient was still null, so
						// messages are loaded here once the remote lookup returns a user.
						loadChats();
					} else
						finish();
				}
				
				@Override
				public void error(Exception e) {
					progressDialog.dismiss();
					finish();
				}
			});
		} else
			fillChatItems();
	}
	
	@Override
	protected void onActionBarBuildComplete(ViewGroup actionBar) {
		super.onActionBarBuildComplete(actionBar);
		// Callers can hide the action bar's menu button by passing HIDE_MENU_BUTTON as true.
		boolean hideMenuButton = getIntent().getBooleanExtra("HIDE_MENU_BUTTON", false);
		if (hideMenuButton)
			actionBar.findViewById(R.id.menu_button).setVisibility(View.GONE);
	}
	
	private void fillChatItems() {
        inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        btnSend = (TextAwesome) findViewById(R.id.btnSend);
        sender = ApplicationData.USER_FULL();

        // A non-blank CHAT_TITLE extra skips building the title from profile fields.
        String title = getIntent().getStringExtra("CHAT_TITLE");
        if (title == null || title.trim().isEmpty()) {
	        // The fields of the networking profile decide which parts of the recipient's name may
	        // be shown. Keys are matched case-insensitively, and a later field with the same key
	        // replaces an earlier one.
	        Map<String, Object> findParams = new HashMap<String, Object>();
	        findParams.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_NETWORKING.toString());
	        try {
	            List<EvtUserProfileField> profileFields = getQuavovelContext().getDbHelper().find(EvtUserProfileField.class, findParams);
	            EvtUserProfileField fieldUsername = null, fieldFirstName = null, fieldLastName = null;
	            for (EvtUserProfileField profileField : profileFields) {
	                if (profileField.getCustomFieldKey().equalsIgnoreCase(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString())) {
	                    fieldLastName = profileField;
	                } else if (profileField.getCustomFieldKey().equalsIgnoreCase(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString())) {
	                    fieldFirstName = profileField;
	                } else if (profileField.getCustomFieldKey().equalsIgnoreCase(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_USERNAME.toString())) {
	                    fieldUsername = profileField;
	                }
	            }
	            // Only visible fields contribute. With a visible first name "Anna" and a hidden
	            // last name, the title is "Anna " plus the chat_with_title prefix. With both
	            // hidden, " " trims to empty and the username is used if its field is visible.
	            // Otherwise the title view is hidden.
	            String cognome = "";
	            if (fieldLastName != null && fieldLastName.isVisible())
	                cognome = recipient.getCognome();		
				String nome = "";
	            if (fieldFirstName != null && fieldFirstName.isVisible())
	                nome = recipient.getNome();
	            title = nome + " " + cognome;
	            if (title.trim().isEmpty()) {
	                title = "";
	                if (fieldUsername != null && fieldUsername.isVisible())
	                    title = recipient.getUser();
	            }
	            if (!title.isEmpty()) {
	            	title = getString(R.string.chat_with_title) + " " + title;
	            	tvTitolo.setText(title);
	    	    	tvTitolo.setTextColor(Color.BLACK);
	            } else {
		            tvTitolo.setVisibility(View.GONE);
	            }
	        } catch (Exception ex) {
	            // Any failure, from the database query or a missing field value, hides the title
	            // instead of failing the screen.
	            tvTitolo.setVisibility(View.GONE);
	        }
        }
    	
		// Theme colors and backgrounds are applied whichever way the title was decided.
		Drawable d = ThemeSettings.Chat.getLayoutSendBackgroundDrawable();
    	layoutSend.setBackground(d);
    	btnSend.setTextColor(ThemeSettings.ActionBar.textColor());
    	etMessage.setBackground(ThemeSettings.Chat.getEditTextBackgroundDrawable());
    	etMessage.setTextColor(ThemeSettings.Chat.textColor());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reloads the messages on every start, so the list is current after returning from another
		// screen.
		loadChats();
	}

	private void loadChats() {
		if (recipient != null) {
			// The dialog is kept in a field and dismissed from the load callback on both success
			// and error.
			progress = Utility.showWaitDialog(this, true);
	        ChatMessagesService.load(recipient.getId(), new AsyncCallback<List<ChatMessage>>() {
	            @Override
	            public void done(List<ChatMessage> result) {
	            	progress.dismiss();
	                chatMessages = result;
	                buildList();
	            }

	            @Override
	            public void error(Exception e) {
	            	progress.dismiss();
	            }
	        });
		}
	}
	
	private void buildList() {
        ChatAdapter adapter = new ChatAdapter(this, sender, chatMessages);
        lvChat.setAdapter(adapter);
        if (!chatMessages.isEmpty()) {
            // The scroll to the last row is posted 500 ms later, after the new adapter has been
            // laid out.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lvChat.setSelection(chatMessages.size() - 1);
                }
            }, 500);
        }
	}
	
    /**
     * Holds the views of one row: the sent or received half of the row layout, chosen by sender.
     */
    static class ViewHolder {
        TextView textViewMessage;
        LinearLayout layoutChat;
        TextView textViewDate;
        View root;
    }
    
	/**
	 * Opens the recipient's profile with the clicked view unused, doing the same as the profile
	 * button's listener.
	 */
	public void profile(View v) {
	    Intent intent = new Intent(this, ViewProfileActivity.class);
	    intent.putExtra("id", recipient.getId());
		startActivity(intent);
	}
	
	public void send(View v) {
		String msg = etMessage.getText().toString();
    	// The input is cleared before sending; empty text is not sent, and on error the typed text
    	// is not restored.
    	etMessage.setText("");
    	if (!msg.isEmpty()) {
	    	ChatMessagesService.send(recipient.getId(), msg, new AsyncCallback<ChatMessage>() {
				@Override
				public void done(ChatMessage chatMessage) {
					addMessage(chatMessage);
				}
				
				@Override
				public void error(Exception e) {}
			});
    	}
	}
	
    /**
     * A null message is ignored. Otherwise the message is appended, the adapter rebuilt, the
     * keyboard hidden, and the list scrolled to the new last row.
     */
    public void addMessage(ChatMessage chatMessage) {
    	if (chatMessage != null) {
			chatMessages.add(chatMessage);
	        buildList();
	        inputMethodManager.hideSoftInputFromWindow(btnSend.getWindowToken(), 0);
	        etMessage.setText("");
	        lvChat.setSelection(chatMessages.size() - 1);
    	}
    }
    
	@Override
	protected String getEventBackgroundUrl() { return ""; }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Keeps one ViewHolder per position in mViews and returns that row's view on later getView
	 * calls instead of reusing convertView. Each buildList makes a new adapter, so the cache
	 * starts empty after every reload or sent message.
	 */
	static class ChatAdapter extends ArrayAdapter<ChatMessage> {
	    private Context ctx;
	    private SparseArray<ViewHolder> mViews;
	    private EvtUser mMe;

	    ChatAdapter(Context ctx, EvtUser me, List<ChatMessage> data) {
	        super(ctx, 0, data);
	        this.ctx = ctx;
	        mMe = me;
	        mViews = new SparseArray<ViewHolder>();
	    }

        /**
         * Messages dated after Utility.truncDate of now show only the time; older ones show the
         * date, then the time. A message without a date hides the date view. Event 548 gets fixed
         * text colors; other events use the chat theme.
         */
        private void setChatItem(ViewHolder holder, GradientDrawable background, ChatMessage message) {
        	String date;
        	if (message.getCreatedAt() != null) {
        		if (Utility.truncDate(new Date()).before(message.getCreatedAt())) {
	            	date = DateFormat.getTimeFormat(getContext()).format(message.getCreatedAt());
	            } else {
	        		date = DateFormat.getDateFormat(getContext()).format(message.getCreatedAt());
	        		date += ", " + DateFormat.getTimeFormat(getContext()).format(message.getCreatedAt());
	        	}
        		holder.textViewDate.setText(date);
            	if (ApplicationData.ID_EVENTO() == 548)
        			holder.textViewDate.setTextColor(ThemeSettings.textColorDefault());
            	else
        			holder.textViewDate.setTextColor(ThemeSettings.Chat.textColor());
        	} else {
        	    holder.textViewDate.setVisibility(View.GONE);
        	}

			holder.textViewMessage.setBackground(background);
        	if (ApplicationData.ID_EVENTO() == 548)
        		holder.textViewMessage.setTextColor(Color.WHITE);
        	else
            	holder.textViewMessage.setTextColor(ThemeSettings.Chat.textColor());
			holder.textViewMessage.setText(message.getText());
			holder.layoutChat.setVisibility(View.VISIBLE);
        }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View v;
	        ViewHolder vh = mViews.get(position);
	        if (vh != null) {
	            v = vh.root;
	        } else {
	            LayoutInflater inflater = LayoutInflater.from(ctx);
	            v = inflater.inflate(R.layout.com_raltalix_chat_row_layout, parent, false);
	            int color;
	            GradientDrawable gd = new GradientDrawable();
	            gd.setCornerRadius(5 * Utility.getDensity((Activity) ctx));
	            // The row's side, color and read marking are decided only when the position is
	            // first built and cached.
	            ChatMessage cm = getItem(position);
	            vh = new ViewHolder();
	            vh.root = v;
                // A message whose sender id matches the current user's goes in the sent half of
                // the row; any other message goes in the received half.
                if (cm.getSenderId() == mMe.getId()) {
                    vh.layoutChat = (LinearLayout) v.findViewById(R.id.layout_chat_sent);
                    vh.textViewDate = (TextView) v.findViewById(R.id.textview_date_time_sent);
                     vh.textViewMessage = (TextView) v.findViewById(R.id.textview_message_sent);
	            	// Event 548 uses fixed bubble colors; other events take the fill colors from
	            	// the chat theme.
	            	if (ApplicationData.ID_EVENTO() == 548)
	            		color = Color.parseColor("#003399");
	            	else
                    	color = ThemeSettings.Chat.sentItemsFillColor();
	            } else {
                    vh.layoutChat = (LinearLayout) v.findViewById(R.id.layout_chat_received);
                    vh.textViewDate = (TextView) v.findViewById(R.id.textview_date_time_received);
                    vh.textViewMessage = (TextView) v.findViewById(R.id.textview_message_received);
	            	if (ApplicationData.ID_EVENTO() == 548)
	            		color = Color.parseColor("#ffc000");
	            	else
	                	color = ThemeSettings.Chat.receivedItemsFillColor();
                    // A received message not read yet is marked read asynchronously when its row
                    // is first built by this adapter.
                    if (cm.getReadOn() == null)
	                	PushManager.provider().setChatMessageAsReadAsync(cm);
	            }
	        	// The bubble is a rounded rectangle with a 5 dp corner radius, scaled by the
	        	// screen density, filled with the color chosen above.
	        	gd.setColor(color);
	            setChatItem(vh, gd, cm);
	            mViews.put(position, vh);
	        }
	        return v;
	    }
	}
}
