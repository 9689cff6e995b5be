/*
 * Fetches event participants from EvtUserParticipantsGateway and stores them in
 * EvtUserParticipantsRepository, either synchronously or on a new thread.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.domain.models.EvtUserParticipant;
import com.raltalix.quavovel.gateways.EvtUserParticipantsGateway;
import com.raltalix.quavovel.repositories.EvtUserParticipantsRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;

import java.util.List;

public final class EvtUserParticipantService extends DomainService {
	public EvtUserParticipantService(Context appCtx) {
		super(EvtUserParticipant.class, appCtx);
	}
	
	public static void load(final Context ctx, final AsyncCallback<Boolean> callback){
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					load(ctx);
					callback.notifyComplete(true);
				} catch(Exception e){
					// When the fetch fails, the repository reloads its saved copy before the error
					// is reported, so callers get notifyError even though local data has been
					// loaded.
					EvtUserParticipantsRepository.instance().load();
					callback.notifyError(e);
				}
			}
		});
		t.start();
	}
	
	public static void load(Context ctx) throws Exception {
		// Unlike EvtUserChatService.load, this does not check connectivity first, so the gateway
		// is called even offline.
		List<EvtUserParticipant> participants = EvtUserParticipantsGateway.instance(ctx).get();
		EvtUserParticipantsRepository.instance().setData(participants);
		EvtUserParticipantsRepository.instance().save();
	}
}
