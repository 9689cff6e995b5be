/*
 * Sends blocking GET, POST and PUT requests through one static OkHttpClient, so every call shares
 * its connection pool. Each public method builds a Request.Builder with its verb and body and
 * hands it to execute, which adds the headers and runs the call on the calling thread.
 */
package com.garvezo.pushnotifications;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Blocking HTTP calls on one shared client. They return null when the request cannot be made;
 * the caller reads and closes the body.
 */
public final class OkHttpUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    private OkHttpUtils() {
    }

    public static Response httpGet(Map<String, String> headers, String url) {
        return execute(headers, new Request.Builder().url(url).get());
    }

    public static Response httpPost(Map<String, String> headers, String url, JSONObject body) {
        // A null body throws NullPointerException here, before any request is made.
        return execute(headers, new Request.Builder().url(url).post(RequestBody.create(JSON, body.toString())));
    }

    public static Response httpPut(Map<String, String> headers, String url, JSONObject body) {
        return execute(headers, new Request.Builder().url(url).put(RequestBody.create(JSON, body.toString())));
    }

    private static Response execute(Map<String, String> headers, Request.Builder builder) {
        if (headers != null) {
            // Headers with a null value are skipped. addHeader keeps repeated names instead of
            // replacing them.
            for (Map.Entry<String, String> h : headers.entrySet())
                if (h.getValue() != null)
                    builder.addHeader(h.getKey(), h.getValue());
        }
        try {
            // Any HTTP status, 4xx and 5xx included, comes back as a Response. Only I/O failures
            // reach the catch.
            return client.newCall(builder.build()).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
