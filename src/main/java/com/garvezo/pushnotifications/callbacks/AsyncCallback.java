/*
 * Lets background work report a result or an exception by posting done or error through a Handler,
 * so they run on the thread that built the callback.
 */
package com.garvezo.pushnotifications.callbacks;

import android.os.Handler;

public class AsyncCallback<T> {
    private Handler mHandler;

    public AsyncCallback() {
        // The no-argument Handler binds to the current thread's Looper, so the callback must be
        // created on a thread that has one.
        mHandler = new Handler();
    }

    public final void notifyComplete(final T result) {
        mHandler.post(new Runnable() {
            public void run() { done(result); }
        });
    }

    public final void notifyError(final Exception e) {
        mHandler.post(new Runnable() {
            public void run() { error(e); }
        });
    }

    public void done(T result) {

    }

    public void error(Exception e) {

    }
}
