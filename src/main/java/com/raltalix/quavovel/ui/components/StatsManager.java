/*
 * Collects usage statistics and content rates in two in-memory queues of one shared instance and
 * uploads them in batches. send(Context) copies and empties both queues under one lock, then posts
 * each non-empty batch asynchronously through Retrofit with the stored AUTH_COOKIE. A failed call,
 * a thrown exception or a response body lacking "status=ok" appends that batch back for the next
 * send. Statistics are posted only when the event enables them, and a snapshot taken while that
 * flag is off is dropped rather than queued again.
 */
package com.raltalix.quavovel.ui.components;

import android.content.Context;

import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.models.Valutazione;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StatsManager {
	public static enum StatsType{
		UNKNOWN,
        LIST,
        HOME,
        AGENDA,
		REPOSITORY,
		FUNZIONE,
		MODULO,
		USERLOGIN,
		APPOPENING
	};
	/**
	 * Created together with the instance in getInstance; since the constructor is private, any
	 * instance that reaches a synchronized block has already set it.
	 */
	private static Object lock;
	private List<Statistica> mList;
	private List<Valutazione> mRate;
	private static StatsManager me;
	
	public static StatsManager getInstance() {
		if (me == null) {
			me = new StatsManager();
			lock = new Object();
		}
		
		return me;
	}
	private StatsManager() {
		mList = new ArrayList<>();
		mRate = new ArrayList<>();
	}
	
	public void addStats(Statistica s) {
		synchronized (lock) {
			mList.add(s);
		}
	}

	public void addRate(Valutazione s) {
		synchronized (lock) {
			mRate.add(s);
		}
	}

	private void send(Context ctx, final List<Statistica> stats) {
		if (ApplicationData.evento().isAbilitaStatistiche()) {
			try {
				String cookie = Utility.loadUserPreference(ctx, "AUTH_COOKIE");
				Call<Object> call = ServiceFactory.getService().sendStats(cookie, stats);
				call.enqueue(new Callback<Object>() {
					@Override
					public void onResponse(Call<Object> call, Response<Object> response) {
						// A null body becomes the string "null" and counts as a failure; the check
						// ignores case, so "STATUS=OK" also passes.
						if (!("" + response.body()).toLowerCase().contains("status=ok")) {
							resend(stats);
						}
					}

					@Override
					public void onFailure(Call<Object> call, Throwable t) {
						t.printStackTrace();
						resend(stats);
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
				resend(stats);
			}
		}
	}

	private void sendRates(Context ctx, final List<Valutazione> vals) {
		try {
			String cookie = Utility.loadUserPreference(ctx, "AUTH_COOKIE");
			Call<Object> call = ServiceFactory.getService().sendRates(cookie, vals);
			call.enqueue(new Callback<Object>() {
				@Override
				public void onResponse(Call<Object> call, Response<Object> response) {
					if (!("" + response.body()).toLowerCase().contains("status=ok")) {
						resendRates(vals);
					}
				}

				@Override
				public void onFailure(Call<Object> call, Throwable t) {
					t.printStackTrace();
					resendRates(vals);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			resendRates(vals);
		}
	}

	private void resend(List<Statistica> stats) {
		synchronized (lock) {
			mList.addAll(stats);
		}
	}

	private void resendRates(List<Valutazione> vals) {
		synchronized (lock) {
			mRate.addAll(vals);
		}
	}

	public void send(Context ctx) {
		// Nothing is taken from the queues while offline, so items wait for a later call.
		if (IoUtils.isNetworkConnected() && (mList.size() > 0 || mRate.size() > 0)) {
			ArrayList<Statistica> stats = new ArrayList<>();
			ArrayList<Valutazione> rates = new ArrayList<>();

			// Items added while a batch is in flight go into the emptied queues, and a failed
			// batch is appended after them.
			synchronized (lock) {
				stats.addAll(mList);
				mList.clear();

				rates.addAll(mRate);
				mRate.clear();
			}

			if (stats.size() > 0)
				send(ctx, stats);

			if (rates.size() > 0) {
				sendRates(ctx, rates);
			}
		}
	}
}
