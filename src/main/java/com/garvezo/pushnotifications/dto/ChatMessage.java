/*
 * Models one chat message between two users and calls the chat endpoints on the API host. fromJson
 * builds a message from a list entry, send posts a new message and maps the reply, and getList
 * fetches the conversation between two users. Both network methods read the host and auth cookie
 * from the shared PushParams singleton, and getList also reads the event id from it, so these must
 * be set first.
 */
package com.garvezo.pushnotifications.dto;

import com.garvezo.pushnotifications.OkHttpUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage extends GenericMessage {
    private long senderId;
    private long recipientId;

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public void setRecipientId(long recipientId) {
        this.recipientId = recipientId;
    }

    /**
     * Each key is optional, and a missing one leaves the field at its default. A present key of
     * the wrong type throws JSONException, while a date string the format cannot parse is silently
     * left unset.
     */
    public static ChatMessage fromJson(JSONObject jsonObject, DateFormat dateFormat)
            throws JSONException {
        ChatMessage cm;

        cm = new ChatMessage();
        if (jsonObject.has("objectId"))
            cm.setObjectId(jsonObject.getString("objectId"));

        if (jsonObject.has("IdSender"))
            cm.setSenderId(jsonObject.getLong("IdSender"));

        if (jsonObject.has("IdRecipient"))
            cm.setRecipientId(jsonObject.getLong("IdRecipient"));

        if (jsonObject.has("subject"))
            cm.setSubject(jsonObject.getString("subject"));

        if (jsonObject.has("text")) {
            cm.setText(jsonObject.getString("text"));
        }

        if (jsonObject.has("createdAt")) {
            // Dates arrive nested as an object with an iso string field, not as a bare string.
            String date = jsonObject.getJSONObject("createdAt").getString("iso");
            try {
                cm.setCreatedAt(dateFormat.parse(date));
            } catch (ParseException e) {

            }
        }

        if (jsonObject.has("readDate")) {
            String date;

            date = jsonObject.getJSONObject("readDate").getString("iso");

            try {
                cm.setReadOn(dateFormat.parse(date));
            } catch (ParseException e) {

            }
        }

        return cm;
    }

    public static ChatMessage send(long recipientId, String message) throws Exception {
        String endpoint;
        String url;
        PushParams p = PushParams.instance();
        JSONObject jsonObject = new JSONObject();
        ChatMessage cm;

        jsonObject.put("IdRecipient", recipientId);
        // The sender is always the user id held in PushParams, not a parameter.
        jsonObject.put("IdSender", p.getUserId());
        jsonObject.put("text", message);

        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", p.getAuthCookie());
        endpoint = "SendMessage.ashx?F=P&SP=1";
        // The host is joined to the endpoint with no separator, so it must end with a slash.
        url = p.getApiHost() + endpoint;

        Response response = OkHttpUtils.httpPost(headers, url, jsonObject);

        // The reply uses different key names from fromJson (ID_SENDER, ID_RECEIVER, Id, TEXT,
        // TmstIns), so it is mapped here separately.
        String jsonString = response.body().string();
        JSONObject jo = new JSONObject(jsonString);
        cm = new ChatMessage();
        if (jo.has("ID_SENDER"))
            cm.setSenderId(jo.getLong("ID_SENDER"));

        if (jo.has("ID_RECEIVER"))
            cm.setRecipientId(jo.getLong("ID_RECEIVER"));

        if (jo.has("Id"))
            cm.setObjectId(jo.getString("Id"));

        if (jo.has("TEXT"))
            cm.setText(jo.getString("TEXT"));

        if (jo.has("TmstIns")) {
            // Strips the wrapper to leave epoch milliseconds, so /Date(1520000000000)/ becomes
            // 1520000000000. Any other leftover text makes parseLong throw.
            String tmstIns = jo.getString("TmstIns").replace("/Date(", "").replace(")/", "");
            Date createdAt = new Date(Long.parseLong(tmstIns));
            cm.setCreatedAt(createdAt);
        }

        return cm;
    }

    public static List<ChatMessage> getList(long senderId, long recipientId) throws IOException, JSONException {
        String endpoint;
        String url;
        String queryparams;
        PushParams p = PushParams.instance();
        List<ChatMessage> result;

        result = new ArrayList<>();
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", p.getAuthCookie());
        endpoint = "GetMessagesBetweenUsers.ashx";
        queryparams = "F=P&IdEvento=" + p.getEventId()
                + "&ID_USER1=" + senderId
                + "&ID_USER2=" + recipientId;
        url = p.getApiHost() + endpoint + "?" + queryparams;

        Response response = OkHttpUtils.httpGet(headers, url);
        // List dates are read as UTC. DateFormat.parse reads from the start and ignores trailing
        // text, so a value with milliseconds or a trailing Z still parses to the second.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONObject json = new JSONObject(response.body().string());

        // A reply without results gives an empty list. Entries that fail to parse are skipped, so
        // one bad entry does not lose the rest.
        if (json.has("results")) {
            JSONArray jsonArray = json.getJSONArray("results");

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    ChatMessage cm = ChatMessage.fromJson(jo, df);
                    result.add(cm);

                } catch (JSONException e) {
                    continue;
                }
            }
        }

        return result;
    }

}
