/*
 * Fills two text views. One gets the event, user, device, version and language values formatted
 * through debug_info. The other gets the whole log.txt from the app's external files directory, or
 * an empty-log message, or the read error.
 */
package com.raltalix.quavovel.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;

import java.io.File;
import java.util.Scanner;

/**
 * Developer screen (drawer entry when ApplicationData.DEBUG is on): event, user, device and app
 * version, then the log.txt written by QuavovelLogUtils.
 */
public class DebugActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_debug);

        ((TextView) findViewById(R.id.tvDebugInfo)).setText(getString(R.string.debug_info,
                ApplicationData.ID_EVENTO(), ApplicationData.USER(), ApplicationData.ID_USER(),
                Utility.getDeviceId(this), Utility.getAppFullVersion(this), ApplicationData.LINGUA));

        String log = getString(R.string.debug_log_vuoto);
        File f = new File(getExternalFilesDir(null), "log.txt");
        // A missing file also has length 0, so it shows the empty-log text.
        if (f.length() > 0) {
            Scanner s = null;
            try {
                // The \A delimiter makes the whole file a single token, so one call to next()
                // reads all of it.
                s = new Scanner(f, "UTF-8").useDelimiter("\\A");
                log = s.next();
            } catch (Exception e) {
                log = e.toString();
            } finally {
                // Closes the scanner whether reading succeeded or failed.
                if (s != null)
                    s.close();
            }
        }
        ((TextView) findViewById(R.id.tvDebugLog)).setText(log);

        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
    }
}
