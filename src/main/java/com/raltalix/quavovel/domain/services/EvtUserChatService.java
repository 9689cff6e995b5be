/*
 * Loads the chat user list into EvtUserChatsRepository and looks users up by QR code, all through
 * static methods that use no service instance. Online the list comes from EvtUserChatsGateway and
 * is saved; offline the repository reloads its saved copy.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.domain.models.EvtUserChat;
import com.raltalix.quavovel.gateways.EvtUserChatsGateway;
import com.raltalix.quavovel.repositories.EvtUserChatsRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class EvtUserChatService extends DomainService {
	public EvtUserChatService(Context appCtx) {
		super(EvtUserChat.class, appCtx);
	}
	
	public static void load(final Context ctx, final AsyncCallback<Boolean> callback) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					load(ctx);
					// On failure only notifyError is called, never notifyComplete.
					callback.notifyComplete(true);
				} catch (Exception e) {
					callback.notifyError(e);
				}
			}
		}); 
		t.start();
	}
	
	public static void load(Context ctx) throws Exception{
		if (IoUtils.isNetworkConnected()) {
			List<EvtUserChat> result = EvtUserChatsGateway.instance(ctx).get();
			// Orders users by full name, ignoring case, before the list is handed to the
			// repository and saved.
			Collections.sort(result, new Comparator<EvtUserChat>() {
				@Override
				public int compare(EvtUserChat left, EvtUserChat right) {
					return left.getFullName().toLowerCase().compareTo(right.getFullName().toLowerCase());
				}
			});
			EvtUserChatsRepository.instance().setData(result);
			EvtUserChatsRepository.instance().save();
		} else
			EvtUserChatsRepository.instance().load();		
	}
	
	public static EvtUserChat findByQRCode(String qrCode){
		return EvtUserChatsRepository.instance().findItemByQrCode(qrCode);
	}
}
