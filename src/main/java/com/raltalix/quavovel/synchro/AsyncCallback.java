package com.raltalix.quavovel.synchro;

import android.os.Handler;

/**
 * Classe utilizzata per fornire un meccanismo piu' semplice di callback degli elementi
 */
public class AsyncCallback<T> {
	
	/**
	 * The Handler binds to the Looper of the thread that constructs this object, so done and error
	 * run on that thread; constructing it on a thread without a Looper fails.
	 */
	private Handler mHandler = new Handler();
	
	public final void notifyComplete(final T result) {
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				done(result);				
			}
		});
		
	}
	
	public final void notifyError(final Exception e) {
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				error(e);				
			}
		});		
	}

	public void done(T result) {
	
	}
	
	public void error(Exception e) {
	
	}
}
