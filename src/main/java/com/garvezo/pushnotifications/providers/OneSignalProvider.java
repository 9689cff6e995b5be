/*
 * Adapts the PushProvider contract to the OneSignal SDK and to the backend reached through
 * PushService. initialize sets up the SDK once per app key. It and every other method read the
 * shared PushParams singleton for the auth cookie, the event id and the user id or UDID that
 * identifies the recipient. Message and chat methods run Retrofit calls synchronously on the
 * calling thread, so callers use the async wrappers of PushProvider. Channel subscription is kept
 * as OneSignal tags, set through the SDK or, for replacing the whole list, through its REST API on
 * a background thread.
 */
package com.garvezo.pushnotifications.providers;

import android.content.Context;

import com.garvezo.pushnotifications.OkHttpUtils;
import com.garvezo.pushnotifications.dto.ChatMessage;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.garvezo.pushnotifications.dto.PushParams;
import com.garvezo.pushnotifications.services.PushService;
import com.google.gson.internal.LinkedTreeMap;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class OneSignalProvider extends PushProvider {

    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static OneSignalProvider mInstance = null;

    /**
     * Runs OneSignal.init only when the SDK's private static appId differs from the configured app
     * key; a matching key leaves the SDK untouched, so repeated calls with the same key do
     * nothing.
     */
    @Override
    public void initialize(Context ctx) {
        boolean createOneSignal = true;
        final PushParams p = PushParams.instance();

        try {
            //disable OneSignal initialization if already initialized
            Class scOneSignal = Class.forName(OneSignal.class.getName());
            Field f = scOneSignal.getDeclaredField("appId");
            f.setAccessible(true);
            // String.valueOf turns a null appId into "null", so an SDK never set up compares
            // unequal and gets initialized; a null app key throws here and ends in the catch
            // below.
            createOneSignal = !p.getAppKey().equalsIgnoreCase(String.valueOf(f.get(null)));
            if (createOneSignal) {
                // Resetting appId and initDone puts the SDK's static state back to uninitialized
                // before init is called with the new key.
                f.set(null, "");
                f = scOneSignal.getDeclaredField("initDone");
                f.setAccessible(true);
                f.set(null, false);
            }


            if (createOneSignal) {

                OneSignal.init(ctx, p.getGoogleProjectNumber(), p.getAppKey(), p.getPushOpenedCallback(), p.getPushReceivedCallback());


                // The handler forwards only the OneSignal user id to the optional deviceIdReceived
                // listener; the registration id is dropped.
                OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                    @Override
                    public void idsAvailable(String userId, String registrationId) {
                        if (p.getDeviceIdReceived() != null) {
                            p.getDeviceIdReceived().notify(userId);
                        }
                    }
                });

                OneSignal.setInFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public List<PushMessage> getPushMessages() {
        return PushMessage.getList();
    }

    @Override
    public PushMessage getPushMessage(long messageId) throws Exception {
        return PushMessage.get(messageId);
    }

    /**
     * Reads unread counters from a JSON map whose keys embed the recipient: event 12 and user 345
     * give PUSH_12_345, CHAT_12_345 and TOTAL_12_345; with user id 0 the UDID takes the place of
     * 345.
     */
    @Override
    public MessagesCount getMessagesPendingCount() throws Exception {
        Object result;
        final PushParams p = PushParams.instance();
        String keyMessagesCount = "PUSH_", keyChatsCount = "CHAT_",
                keyTotalCount = "TOTAL_", keyDetailCount = "DETAIL_";
        String pushChannels = p.getPushChannelsUniqueString();

        // A user id of 0 selects the UDID overload of the same service call.
        if (p.getUserId() == 0) {
            Call<Object> call = PushService.instance().getTotalNumberOfUnreadMessagesForUser(p.getAuthCookie(), p.getEventId(), p.getUDID(), p.getLanguage(), pushChannels);
            Response<Object> response = call.execute();
            result = response.body();
            keyMessagesCount += p.getEventId() + "_" + p.getUDID();
            keyChatsCount += p.getEventId() + "_" + p.getUDID();
            keyTotalCount += p.getEventId() + "_" + p.getUDID();
            keyDetailCount += p.getEventId() + "_" + p.getUDID();
        } else {
            Call<Object> call = PushService.instance().getTotalNumberOfUnreadMessagesForUser(p.getAuthCookie(), p.getEventId(), p.getUserId(), p.getLanguage(), pushChannels);
            Response<Object> response = call.execute();
            result = response.body();
            keyMessagesCount += p.getEventId() + "_" + p.getUserId();
            keyChatsCount += p.getEventId() + "_" + p.getUserId();
            keyTotalCount += p.getEventId() + "_" + p.getUserId();
            keyDetailCount += p.getEventId() + "_" + p.getUserId();
        }
        MessagesCount mc = new MessagesCount();
        // Gson deserializes an untyped JSON object into LinkedTreeMap; a null body or any other
        // shape returns the MessagesCount as constructed.
        if (result != null && result instanceof LinkedTreeMap) {
            LinkedTreeMap map = (LinkedTreeMap)result;
            if (map.containsKey(keyMessagesCount)) {
                // Gson reads JSON numbers as doubles, so a value such as 3.0 is parsed from its
                // text and rounded to the long 3; a missing key leaves that counter at its
                // constructed value.
                mc.messages = Math.round(Double.parseDouble(map.get(keyMessagesCount).toString()));
            }
            if (map.containsKey(keyChatsCount)) {
                mc.chats = Math.round(Double.parseDouble(map.get(keyChatsCount).toString()));
            }
            if (map.containsKey(keyTotalCount)) {
                mc.total = Math.round(Double.parseDouble(map.get(keyTotalCount).toString()));
            }
            if (map.containsKey(keyDetailCount)) {
                LinkedTreeMap detailMap = (LinkedTreeMap)map.get(keyDetailCount);
            }
        }
        return mc;
    }

    /**
     * Marks one push message read for the user or, when user id is 0, for the device UDID; the
     * response is not inspected.
     */
    @Override
    public void setPushMessageAsRead(PushMessage pushMessage) throws Exception {
        final PushParams p = PushParams.instance();
        if(p.getUserId() == 0) {
            Call<Void> call = PushService.instance().setPushMessageAsRead(p.getAuthCookie(), p.getEventId(), pushMessage.getObjectId(), p.getUDID());
            call.execute();
        } else {
            Call<Void> call = PushService.instance().setPushMessageAsRead(p.getAuthCookie(), p.getEventId(), pushMessage.getObjectId(), p.getUserId());
            call.execute();
        }
    }

    @Override
    public List<ChatMessage> getChatMessages(long idSender, long idRecipient) throws Exception {
        return ChatMessage.getList(idSender, idRecipient);
    }

    /**
     * The service receives the recipient id before the sender id; the Integer body is unboxed into
     * the returned count.
     */
    @Override
    public int getChatMessagesPendingCount(long idSender, long idRecipient) throws Exception {
        final PushParams p = PushParams.instance();

        Call<Integer> call = PushService.instance().getChatMessagesPendingCount(p.getAuthCookie(), p.getEventId(), idRecipient, idSender);
        Response<Integer> response = call.execute();

        return response.body();
    }

    @Override
    public List<PushService.RecentChatItem> getRecentChats() throws Exception {
        final PushParams p = PushParams.instance();

        Call<List<PushService.RecentChatItem>> call = PushService.instance().getRecentChats(p.getAuthCookie(), p.getEventId(), p.getUserId());
        Response<List<PushService.RecentChatItem>> response = call.execute();

        return response.body();
    }

    @Override
    public void setChatMessageAsRead(ChatMessage chatMessage) throws Exception {
        final PushParams p = PushParams.instance();

        Call<Void> call = PushService.instance().setChatMessageAsRead(p.getAuthCookie(), chatMessage.getObjectId());
        call.execute();
    }

    /**
     * Sends the new chat state, then subscribes the chat channel only when the server answers 1
     * and enabled is true, and unsubscribes it otherwise. Errors from the service call propagate;
     * errors while changing the tag are printed and swallowed.
     */
    @Override
    public void setChatStatus(long idUtente, boolean enabled) throws Exception {

        final PushParams p = PushParams.instance();

        Call<Integer> call = PushService.instance().setChatStatus(p.getAuthCookie(), p.getEventId(), idUtente, enabled);
        Response<Integer> response = call.execute();
        try {
            if (response.body() == 1 && enabled) {
                subscribeChannel(p.getChatChannel());
            } else {
                unsubscribeChannel(p.getChatChannel());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only idRecipient and message are passed on; appName and senderName are not used here.
     */
    @Override
    public ChatMessage sendChatMessage(String appName, String senderName, long idRecipient, String message) throws Exception {
        return ChatMessage.send(idRecipient, message);
    }

    /**
     * A channel is kept as a OneSignal tag whose key and value are both the trimmed channel name.
     */
    @Override
    public void subscribeChannel(String channel) {
        OneSignal.sendTag(channel.trim(), channel.trim());
    }

    /**
     * Replaces the player's tags with the given channels and returns before any request runs. The
     * player record is fetched first. Only if it has a tags object are those keys blanked with one
     * PUT, and only when that succeeds are the new channels written with a second PUT. A failed
     * step ends the sequence silently, and channel names are not trimmed here.
     */
    @Override
    public void subscribeChannels(final String deviceId, final List<String> channels) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final PushParams p = PushParams.instance();
                Map<String, String> headers = new HashMap<>();
                // The client key is sent as Basic authorization on all three requests.
                headers.put("Authorization", "Basic " + p.getClientKey());
                String url = "https://onesignal.com/api/v1/players/" + deviceId + "?appId=" + p.getAppKey();
                okhttp3.Response response = OkHttpUtils.httpGet(headers, url);
                if (response != null && response.isSuccessful()) {
                    try {
                        JSONObject jo = new JSONObject(response.body().string());
                        if (jo.has("tags")) {
                            JSONObject joReq = new JSONObject();
                            joReq.put("app_id", p.getAppKey());
                            JSONObject joTags = new JSONObject();
                            Iterator<String> is = jo.getJSONObject("tags").keys();
                            while (is.hasNext()) {
                                // Setting each existing key to an empty string clears it, so old
                                // channels do not linger next to the new ones.
                                joTags.put(is.next(), "");
                            }
                            joReq.put("tags", joTags);

                            url = "https://onesignal.com/api/v1/players/" + deviceId;
                            response = OkHttpUtils.httpPut(headers, url, joReq);
                            if (response != null && response.isSuccessful()) {
                                JSONObject joTags1 = new JSONObject();
                                for (String c : channels) {
                                    joTags1.put(c, c);
                                }
                                // joReq keeps its app_id, so only the tags object changes before
                                // the second PUT.
                                joReq.remove("tags");
                                joReq.put("tags", joTags1);

                                response = OkHttpUtils.httpPut(headers, url, joReq);
                            }
                        }
                    } catch(IOException | JSONException ex) {
                    }
                }

            }
        }).start();
    }

    @Override
    public void unsubscribeChannel(String channel) {
        OneSignal.deleteTag(channel.trim());
    }

    /**
     * Fetches the current tags through the SDK and deletes them all in one call from the handler;
     * a null or empty tags object sends nothing.
     */
    @Override
    public void unsubscribeAllChannels() {
        final OneSignal.GetTagsHandler handler = new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                if (tags != null) {
                    Iterator<String> keys = tags.keys();
                    Collection<String> tempList = new ArrayList<>();
                    while(keys.hasNext()){
                        String key = keys.next();
                        tempList.add(key);
                    }

                    if(!tempList.isEmpty()) {
                        OneSignal.deleteTags(tempList);
                    }
                }
            }
        };
        OneSignal.getTags(handler);
    }

    /**
     * Deletes a message for the user when a user id is set, otherwise for the device UDID; the
     * body is fetched and discarded.
     */
    @Override
    public void deleteMessage(String idMessaggio) throws Exception {
        final PushParams p = PushParams.instance();
        if (p.getUserId() != 0) {
            Call<Object> call = PushService.instance().setMessageDeletedUtente(p.getAuthCookie(), idMessaggio, p.getEventId(), p.getUserId());
            Response<Object> response = call.execute();
            response.body();
        } else {
            Call<Object> call = PushService.instance().setMessageDeletedUDID(p.getAuthCookie(), idMessaggio, p.getEventId(), p.getUDID());
            Response<Object> response = call.execute();
            response.body();
        }
    }

    /**
     * Creates the shared provider on the first call; later calls return the same object.
     */
    public static OneSignalProvider getInstance() {
        if(mInstance == null) {
            mInstance = new OneSignalProvider();
        }
        return mInstance;
    }
}
