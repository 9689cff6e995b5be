// Stand-in for the AWS SDK's com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver: hands
// a transfer's reports to its listener on the main thread.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

public class TransferObserver {

    private final int id;
    private volatile TransferListener listener;

    TransferObserver(int id) {
        this.id = id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    // Each report reaches the listener set by the time it runs on the main thread.
    void stato(final TransferState state) {
        dopo(new Runnable() {
            public void run() {
                listener.onStateChanged(id, state);
            }
        });
    }

    void progresso(final long bytesCurrent, final long bytesTotal) {
        dopo(new Runnable() {
            public void run() {
                listener.onProgressChanged(id, bytesCurrent, bytesTotal);
            }
        });
    }

    void errore(final Exception ex) {
        dopo(new Runnable() {
            public void run() {
                listener.onError(id, ex);
            }
        });
    }

    private void dopo(final Runnable report) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    report.run();
                }
            }
        });
    }
}
