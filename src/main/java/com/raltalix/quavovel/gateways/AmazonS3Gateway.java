package com.raltalix.quavovel.gateways;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.raltalix.quavovel.synchro.AsyncCallback;

import java.io.File;

/**
 * Uploads files to a fixed S3 bucket and reports the public URL of the stored object through an
 * AsyncCallback.
 */
public class AmazonS3Gateway {

    private static final String BUCKET_NAME = "event-uploads";

    public static void upload(Context ctx, final File srcFilePath, final File tgtFilePath, final AsyncCallback<String> callback) {
        
        // Initialize the Amazon Cognito credentials provider
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                ctx, "YOUR_COGNITO_IDENTITY_POOL_ID",
                Regions.EU_WEST_1
        );

        // Create an S3 client
        final AmazonS3 s3 = new AmazonS3Client(credentialsProvider);

        // Create a TransferUtility instance with default configuration
        TransferUtility transferUtility = new TransferUtility(s3, ctx);

        // The target path becomes the object key and the source file supplies the bytes. The
        // upload runs asynchronously, so this method returns before it completes.
        TransferObserver observer = transferUtility.upload(
                BUCKET_NAME,     /* The bucket to upload to */
                tgtFilePath.getPath(),    /* The key for the uploaded object */
                srcFilePath       /* The file where the data to upload exists */
        );
        // Attach a listener to the observer to get state update and progress notifications
        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED produces a success callback. Other states produce no callback
                // here.
                if (TransferState.COMPLETED == state) {
                    // The URL is rebuilt from the target's parent and name. For example, target
                    // "a/b.jpg" gives ".../event-uploads/a/b.jpg".
                    String fileUri = "https://s3-eu-west-1.amazonaws.com/"+BUCKET_NAME+"/"+tgtFilePath.getParent()+"/"+tgtFilePath.getName();
                    callback.notifyComplete(fileUri);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                // Failures reach the caller only through the callback; upload() itself does not
                // throw them.
                callback.notifyError(ex);
            }

        });
    }
}
