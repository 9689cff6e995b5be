/*
 * Keeps a locally stored background media file in step with the server and records a timestamp
 * fetched through the same gateway, passing the logged-in user's password to each gateway call.
 * checkForMediaDownload compares the server's timestamp and target path with the values saved in
 * Preferences. It downloads only when they differ or the file is gone. The Async variants run the
 * blocking methods on a new thread. The login flow in EvtUserService calls both blocking methods
 * directly.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.gateways.MediolanumGateway;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;

import java.io.File;

import org.json.JSONObject;

public class MediolanumWowButtonService extends DomainService
{
    public MediolanumWowButtonService(Context appCtx)
    {
        super(null, appCtx);
    }

    public void checkForMediaDownloadAsync(final AsyncCallback<Boolean> callback)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (!IoUtils.isNetworkConnected())
                        throw new Exception(getApplicationContext().getString(R.string.download_error));

                    checkForMediaDownload();
                    callback.notifyComplete(true);
                }
                catch(Exception e)
                {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    /**
     * Unlike the Async wrapper, this method returns quietly when offline, when no user is stored,
     * or when the server reply lacks timestamp or url.
     */
    public void checkForMediaDownload() throws Exception
    {
        if(IoUtils.isNetworkConnected())
        {
            EvtUser user = ApplicationData.USER_FULL();
            if(user != null)
            {
                Preferences p = Preferences.instance(getApplicationContext());
                JSONObject json = MediolanumGateway.downloadBackgroundInfo(user.getPass());
                if(json != null && json.has("timestamp") && json.has("url"))
                {
                    long timestamp = json.getLong("timestamp");
                    String urlFile = json.getString("url");
                    // The name is the URL's last path segment with any query string cut off: for
                    // .../bg.mp4?v=2 it becomes bg.mp4.
                    String fileName = new File(urlFile).getName();
                    if(fileName.contains("?"))
                        fileName = fileName.substring(0, fileName.lastIndexOf("?"));

                    File savePath = getApplicationContext().getFilesDir();
                    // Files go into a subfolder named after ID_EVENTO() unless the build is
                    // single-event and not QUAVOVEL_READY, so media for different events is kept
                    // apart.
                    if(ConfigConstants.QUAVOVEL_READY || !ConfigConstants.EVENTO_SINGOLO)
                        savePath = new File(savePath, ""+ApplicationData.ID_EVENTO());

                    if(!savePath.exists())
                        savePath.mkdirs();

                    savePath = new File(savePath, fileName);

                    long savedTs = p.mediolanumMediaInfoTs();
                    String savedFilePath = p.mediolanumMediaFile();

                    // The file is downloaded when the server timestamp is newer, when the target
                    // path differs from the saved one (ignoring case), or when the file is
                    // missing. Preferences are updated only after downloadFile returns, so a
                    // download that throws leaves the old values and is retried on the next call.
                    if(timestamp > savedTs || !savePath.getAbsolutePath().equalsIgnoreCase(savedFilePath) || !savePath.exists())
                    {
                        if(savePath.exists())
                            savePath.delete();

                        MediolanumGateway.downloadFile(urlFile, savePath);
                        p.mediolanumMediaInfoTs(timestamp);
                        p.mediolanumMediaFile(savePath.getAbsolutePath());

                        MediolanumGateway.traceDownloadComplete(user.getPass());
                    }
                }
            }
        }
    }

    public void updateWowTimestampAsync()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    updateWowTimestamp();
                }
                catch(Exception e)
                {}
            }
        }).start();
    }

    public void updateWowTimestamp() throws Exception
    {
        if(!IoUtils.isNetworkConnected())
            throw new Exception(getApplicationContext().getString(R.string.download_error));

        EvtUser user = ApplicationData.USER_FULL();
        if(user != null)
        {
            long ts = MediolanumGateway.getWowTimestamp(user.getPass());
            Preferences.instance(getApplicationContext()).mediolanumWowTimestamp(ts);
        }
    }

    /**
     * Returns a new service on each call, so instances share no state beyond Preferences and
     * ApplicationData.
     */
    public static MediolanumWowButtonService instance(Context ctx)
    {
        return new MediolanumWowButtonService(ctx);
    }
}
