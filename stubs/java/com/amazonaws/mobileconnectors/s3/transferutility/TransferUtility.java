// Stand-in for the AWS SDK's com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility (S3
// is a server): an upload copies the file, on a background thread, to the local bucket folder
// <stubs.s3.dir>/<bucket>/<key> (system property "stubs.s3.dir", default "target/s3"), which the
// server stand-in serves as https://s3-eu-west-1.amazonaws.com/<bucket>/<key>.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {

    private static final AtomicInteger ultimoId = new AtomicInteger();

    private final AmazonS3 s3;

    /**
     * The context is ignored in this stub, while the SDK's utility uses it.
     */
    public TransferUtility(AmazonS3 s3, Context context) {
        this.s3 = s3;
    }

    public TransferObserver upload(final String bucket, final String key, final File file) {
        final TransferObserver observer = new TransferObserver(ultimoId.incrementAndGet());
        new Thread(new Runnable() {
            @Override
            public void run() {
                observer.stato(TransferState.IN_PROGRESS);
                File destinazione = new File(new File(System.getProperty("stubs.s3.dir", "target/s3"), bucket), key);
                try {
                    destinazione.getParentFile().mkdirs();
                    long copiati = 0;
                    try (InputStream in = new FileInputStream(file);
                         OutputStream out = new FileOutputStream(destinazione)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            copiati += n;
                        }
                    }
                    // Progress is reported once, after the whole copy, where the SDK reports it as
                    // bytes are sent.
                    observer.progresso(copiati, copiati);
                    observer.stato(TransferState.COMPLETED);
                } catch (IOException e) {
                    observer.errore(e);
                    observer.stato(TransferState.FAILED);
                }
            }
        }).start();
        return observer;
    }
}
