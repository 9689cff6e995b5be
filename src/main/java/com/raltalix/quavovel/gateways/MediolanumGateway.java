/*
 * Event-specific web calls that act only when the current event id is 453: reading a timestamp for
 * a user id, posting user actions as JSON traces, downloading a file to disk and fetching
 * background info as JSON. For other events each method returns without network access, giving
 * Long.MAX_VALUE, an empty string, nothing or null. Each call builds a fresh OkHttpClient and runs
 * synchronously, except traceWowButtonAsync, which starts its own thread.
 */
package com.raltalix.quavovel.gateways;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.synchro.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class MediolanumGateway {

    public static long getWowTimestamp(String uid) {
        // Long.MAX_VALUE is returned when the event differs, the device is offline, the request
        // fails with IOException or the body does not parse as a long.
        long timestamp = Long.MAX_VALUE;
        if (ApplicationData.ID_EVENTO() == 453 && IoUtils.isNetworkConnected()) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder = requestBuilder.url("http://convention.customer.example/2017/ws/wow?uid=" + uid);

            Request request = requestBuilder.build();
            OkHttpClient client = new OkHttpClient();
            try {
                okhttp3.Response res = client.newCall(request).execute();
                String value = res.body().string();
                timestamp = Long.parseLong(value);
            } catch (IOException | NumberFormatException e) {
                // do nothing
            }
        }
        return timestamp;
    }

    public static void traceWowButtonAsync(final String uid) {
        if (ApplicationData.ID_EVENTO() == 453) {
            // Runs the trace off the calling thread and drops any failure, so the caller sees
            // neither result nor error.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        traceWowButton(uid);
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }).start();
        }
    }

    private static String traceUserAction(String uid, String action) throws Exception {
        String s = "";
        if (ApplicationData.ID_EVENTO() == 453) {
            // Offline raises an exception with the localized download error text, whereas
            // getWowTimestamp just returns its default.
            if (!IoUtils.isNetworkConnected()) {
                throw new Exception(ApplicationData.APPLICATION.getString(R.string.download_error));
            }

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            JSONObject json = new JSONObject();

            json.put("uid", uid);
            json.put("action", action);

            // The body is a JSON object with uid and the action string passed by the public trace
            // methods.
            RequestBody body = RequestBody.create(JSON, json.toString());

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder = requestBuilder.url("http://convention.customer.example/2017/ws/trace").post(body);

            Request request = requestBuilder.build();
            OkHttpClient client = new OkHttpClient();

            okhttp3.Response res = client.newCall(request).execute();
            // The response text is returned whatever the HTTP status; the public trace methods
            // discard it.
            s = res.body().string();
        }
        return s;
    }

    public static void traceRegistration(String uid) throws Exception {
        traceUserAction(uid, "registration");
    }

    public static void traceWowButton(String uid) throws Exception {
        traceUserAction(uid, "wowbutton");
    }

    public static void traceDownloadComplete(String uid) throws Exception {
        traceUserAction(uid, "download");
    }

    public static void downloadFile(String url, File saveFile) throws Exception {
        // Does nothing when the event differs or the device is offline, so saveFile may not exist
        // afterwards.
        if (ApplicationData.ID_EVENTO() == 453 && IoUtils.isNetworkConnected()) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL urlObj = new URL(url);
                connection = (HttpURLConnection) urlObj.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Thrown before FileOutputStream is created, so saveFile is left untouched;
                    // the finally block still disconnects.
                    throw new Exception("Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                }

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(saveFile);

                // Copies in 4096-byte chunks until read returns -1 at end of stream; a failure
                // midway leaves the bytes already written in saveFile.
                byte data[] = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
            } finally {
                // Close failures are swallowed so they never replace an exception thrown in the
                // try block.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    public static JSONObject downloadBackgroundInfo(String uid) throws Exception {
        JSONObject object = null;

        // Also requires a user id above zero; no connectivity check is made here, so an offline
        // request surfaces as an IOException from execute.
        if (ApplicationData.ID_EVENTO() == 453 && ApplicationData.ID_USER() > 0) {
            String url = "http://convention.customer.example/2017/ws/download?uid="+uid;

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                .url(url)
                .build();

            okhttp3.Response response = client.newCall(request).execute();

            // Null is returned for non-200 statuses and empty bodies; a body that is not a JSON
            // object throws JSONException.
            if (response.code() == 200) {
                String sResponse = response.body().string();
                if (sResponse != null && !sResponse.isEmpty()) {
                    object = new JSONObject(sResponse);
                }
            }
        }
        return object;
    }
}
