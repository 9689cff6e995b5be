/*
 * Appends one line per call to log.txt in the app's external files folder: a timestamp, a tab, EVT
 * followed by the current event id (EVT42 for event 42), a tab, the message and CRLF.
 */
package com.raltalix.quavovel;

import android.content.Context;

import com.raltalix.quavovel.domain.models.ApplicationData;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QuavovelLogUtils {
    public static void trace(Context ctx, String message) {
        File f = new File(ctx.getExternalFilesDir(null), "log.txt");
        FileWriter fw = null;
        // Any failure while creating or writing the file is caught and ignored, so trace never
        // throws to its caller, and the writer is closed in finally.
        try {
            if (!f.exists())
                f.createNewFile();

            long idEvento = ApplicationData.ID_EVENTO();
            fw = new FileWriter(f, true);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            fw.write(sdf.format(new Date()));
            fw.write("\t");
            fw.write("EVT" + idEvento);
            fw.write("\t");
            fw.write(message);
            fw.write("\r\n");
            fw.flush();
        } catch (Exception ex) {

        } finally {
            try {
                if (fw != null)
                    fw.close();
            } catch (Exception e) {

            }
        }
    }
}
