/*
 * Lists stored push messages and opens a tapped message in MessaggioActivity with its subject,
 * formatted body and id. On creation it loads the messages behind a wait dialog. It loads them
 * again whenever the received or opened hooks fire with the matching action. Every successful load
 * rebuilds the adapter from the repository's current data, not from the callback's result.
 * Rebuilds are made under a shared lock so that overlapping loads replace the list one at a time.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.services.PushMessageService;
import com.raltalix.quavovel.repositories.PushMessageRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.ui.adapters.MessaggiContentAdapter;

import java.util.List;

public class MessaggiActivity extends DeaActivity {
	public final static String ACTION_PUSH_MESSAGE_RECEIVED = "com.quavovel.action.PUSH_MESSAGE_RECEIVED";
	public final static String ACTION_PUSH_MESSAGE_OPENED = "com.quavovel.action.PUSH_MESSAGE_OPENED";

	/**
	 * Lock shared by every load callback so that list rebuilds do not interleave.
	 */
	private Object sync = new Object();

	private ListView lvMessages;

	/**
	 * Reloads without a progress dialog. Only success is handled, by rebuilding the list.
	 */
	private void refreshMessages() {
		PushMessageService.load(new AsyncCallback<List<PushMessage>>() {
			@Override
			public void done(List<PushMessage> result) {
				synchronized (sync) {
					buildList();
				}
			}
		});
	}

	@Override
	protected void onPushMessageReceived(Context context, Intent intent) {
		// The notification that announced the message is removed when its id was supplied, then
		// the list is reloaded.
		if (intent.getAction().equalsIgnoreCase(ACTION_PUSH_MESSAGE_RECEIVED)) {
			if (intent.hasExtra("notificationId")) {
				Utility.deleteNotification(intent.getIntExtra("notificationId", 0));
			}
			refreshMessages();
		}
	}

	@Override
	protected void onPushMessageOpened(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase(ACTION_PUSH_MESSAGE_OPENED)) {
			refreshMessages();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_messaggi);

		lvMessages = (ListView) findViewById(R.id.lvMessaggi);
		TextView tv = (TextView) findViewById(R.id.tvTitoloList);
		tv.setTag("@@titolo");
		lvMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				PushMessage m = (PushMessage) parent.getItemAtPosition(position);
				String text = MessaggioActivity.readAndFormatMessage(MessaggiActivity.this, m);
				Intent intent = new Intent(MessaggiActivity.this, MessaggioActivity.class);
				intent.putExtra("subject", m.getSubject());
				intent.putExtra("body", text);
				intent.putExtra("id", m.getObjectId());
				startActivity(intent);
			}
		});

		// The dialog is dismissed on both success and error, so a failed first load does not leave
		// it showing.
		final ProgressDialog progress = Utility.showWaitDialog(this, true);
		PushMessageService.load(new AsyncCallback<List<PushMessage>>() {
			@Override
			public void done(List<PushMessage> result) {
				synchronized (sync) {
					progress.dismiss();
					buildList();
				}
			}

			@Override
			public void error(Exception e) {
				progress.dismiss();
			}
		});

		Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
	}

	private void buildList() {
		// A new adapter is created on each call, so the list always reflects the repository as it
		// is when the load completes.
		MessaggiContentAdapter adapter = new MessaggiContentAdapter(this, R.layout.com_raltalix_messaggi_row_layout, PushMessageRepository.instance().getData(), new Handler());
		lvMessages.setAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
