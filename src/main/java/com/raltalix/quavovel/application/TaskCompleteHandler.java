package com.raltalix.quavovel.application;

import android.os.Handler;
import android.os.Looper;

/**
 * Callback of a background task, on the pattern of synchro.AsyncCallback: the worker calls the
 * notify methods, and success or failure, then complete, run in that order on the main thread.
 */
public abstract class TaskCompleteHandler<T> {

	/**
	 * Bound to the main looper, so the handler may be created on any thread. Each notify is a
	 * separate post, and the posts run in call order.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public final void notifySuccess(final T result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				success(result);
			}
		});
	}

	public final void notifyError(final Exception e) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				failure(e);
			}
		});
	}

	public final void notifyComplete() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				complete();
			}
		});
	}

	protected void success(T result) {
	}

	protected void failure(Exception e) {
	}

	protected void complete() {
	}
}
