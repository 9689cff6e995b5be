/*
 * Models a broadcast push message and fetches such messages from the API host's GetMessages
 * endpoint. fromJson picks the subject and text in the current PushParams language, getList loads
 * all messages for the configured event and channels, and get loads one by id. Both requests
 * identify the caller by user id when one is set and by device UDID otherwise. Every value comes
 * from the PushParams singleton, so it must be configured before these calls.
 */
package com.garvezo.pushnotifications.dto;

import com.garvezo.pushnotifications.OkHttpUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage extends GenericMessage {
    private int recipients;

    public void setRecipients(int recipients) {
        this.recipients = recipients;
    }

    /**
     * Returns null instead of throwing when any present key has the wrong type; an unparseable
     * date only leaves that date unset.
     */
    public static PushMessage fromJson(JSONObject jsonObject, DateFormat dateFormat) {
        PushMessage pm;
        PushParams p = PushParams.instance();

        try {
            pm = new PushMessage();
            if (jsonObject.has("objectId"))
                pm.setObjectId(jsonObject.getString("objectId"));

            if (jsonObject.has("subject")) {
                JSONObject subject = jsonObject.getJSONObject("subject");
                // Subject and text are objects keyed by language code: with language en only the
                // en entry is read, and a missing entry leaves the field unset.
                if (subject.has(p.getLanguage())) {
                    pm.setSubject(subject.getString(p.getLanguage()));
                }
            }

            if (jsonObject.has("text")) {
                JSONObject text = jsonObject.getJSONObject("text");
                if (text.has(p.getLanguage())) {
                    pm.setText(text.getString(p.getLanguage()));
                }
            }

            if (jsonObject.has("recipients"))
                pm.setRecipients(jsonObject.getInt("recipients"));

            if (jsonObject.has("createdAt")) {
                String date = jsonObject.getJSONObject("createdAt").getString("iso");
                try {
                    pm.setCreatedAt(dateFormat.parse(date));
                } catch (ParseException e) {

                }
            }

            if (jsonObject.has("readDate")) {
                String date;

                date = jsonObject.getJSONObject("readDate").getString("iso");

                try {
                    pm.setReadOn(dateFormat.parse(date));
                } catch (ParseException e) {

                }
            }
        } catch (JSONException e) {
            pm = null;
        }

        return pm;
    }

    /**
     * A reply that cannot be read or parsed gives an empty or partial list (a request that cannot
     * be made throws); entries that failed to parse are added as null.
     */
    public static List<PushMessage> getList() {
        String endpoint;
        String url;
        String queryparams;
        PushParams p = PushParams.instance();
        List<PushMessage> list;

        list = new ArrayList<>();
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", p.getAuthCookie());
        endpoint = "GetMessages.ashx";
        // Example: event 7, channels news and chat, language en and no user give
        // F=P&IdEvento=7&Canali=news,chat&Lingua=en&UDID= followed by the device id.
        queryparams = "F=P"
                + "&IdEvento=" + p.getEventId()
                + "&Canali=" + p.getPushChannelsUniqueString()
                + "&Lingua=" + p.getLanguage();

        // A user id of 0 means no logged-in user, so the device UDID identifies the caller
        // instead.
        if (p.getUserId() != 0) {
            queryparams += "&IdUtente=" + p.getUserId();
        } else {
            queryparams += "&UDID=" + p.getUDID();
        }

        url = p.getApiHost() + endpoint + "?" + queryparams;

        Response response = OkHttpUtils.httpGet(headers, url);
        // Dates are read as UTC, and DateFormat.parse ignores any text after the seconds.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // This endpoint replies with a bare JSON array, unlike ChatMessage.getList, which
            // reads a results field.
            JSONArray jsonArray = new JSONArray(response.body().string());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                PushMessage pm = PushMessage.fromJson(jo, df);
                list.add(pm);
            }
        } catch (JSONException | IOException e) {

        }

        return list;
    }

    /**
     * Returns null when the reply cannot be read or parsed; a request that cannot be made throws.
     */
    public static PushMessage get(long messageId) {
        String endpoint;
        String url;
        String queryparams;
        PushParams p = PushParams.instance();
        PushMessage message;

        message = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", p.getAuthCookie());
        endpoint = "GetMessages.ashx";
        // Same request as getList plus ID_P to select one message; the channel key is written
        // CANALI here.
        queryparams = "F=P"
                + "&IdEvento=" + p.getEventId()
                + "&CANALI=" + p.getPushChannelsUniqueString()
                + "&Lingua=" + p.getLanguage()
                + "&ID_P=" + messageId;

        if (p.getUserId() != 0) {
            queryparams += "&IdUtente=" + p.getUserId();
        } else {
            queryparams += "&UDID=" + p.getUDID();
        }

        url = p.getApiHost() + endpoint + "?" + queryparams;
        Response response = OkHttpUtils.httpGet(headers, url);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // A single message comes back as one JSON object, which fromJson turns into the result
            // or null.
            JSONObject jo = new JSONObject(response.body().string());
            message = PushMessage.fromJson(jo, df);
        } catch (JSONException | IOException e) {

        }

        return message;
    }
}
