/*
 * Holds the library's configuration in one lazily created, process-wide instance that the message
 * classes read on every request. It covers the API host, auth cookie, event, user and device ids,
 * language, channels and three push callbacks. Each setter returns the instance so configuration
 * can be chained, as in instance().setApiHost(h).setUserId(u). Strings start empty, ids at 0 and
 * callbacks null, and these defaults flow straight into query strings if nothing is set.
 */
package com.garvezo.pushnotifications.dto;

import com.garvezo.pushnotifications.callbacks.DeviceIdReceivedCallback;
import com.garvezo.pushnotifications.callbacks.PushOpenedCallback;
import com.garvezo.pushnotifications.callbacks.PushReceivedCallback;

import java.util.ArrayList;
import java.util.List;

public class PushParams {
    /**
     * Created by the first instance() call and kept for the life of the process.
     */
    private static PushParams instance = null;
    private long eventId = 0;
    /**
     * Zero stands for no user; PushMessage then identifies the caller by UDID.
     */
    private long userId = 0;
    private String udid = "";
    private String appKey = "";
    private String clientKey = "";
    private String googleProjectNumber = "";
    /**
     * Starts as an empty list, so the channel string stays empty until channels are set.
     */
    private List<String> pushChannels = new ArrayList<>();
    private String language = "";
    private String apiHost = "";
    private String authCookie = "";
    private String chatChannel = "";
    private PushOpenedCallback mPushOpenedCallback;
    private PushReceivedCallback mPushReceivedCallback;
    private DeviceIdReceivedCallback mDeviceIdReceivedCallback;

    private PushParams() {

    }

    public long getEventId() {
        return eventId;
    }

    public PushParams setEventId(long eventId) {
        this.eventId = eventId;
        return this;
    }

    public long getUserId() {
        return userId;
    }

    public PushParams setUserId(long userId) {
        this.userId = userId;
        return this;
    }

    public String getUDID() {
        return udid;
    }

    public PushParams setUDID(String udid) {
        this.udid = udid;
        return this;
    }

    public String getAppKey() {
        return appKey;
    }

    public PushParams setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public String getClientKey() {
        return clientKey;
    }

    public PushParams setClientKey(String clientKey) {
        this.clientKey = clientKey;
        return this;
    }

    public String getGoogleProjectNumber() {
        return googleProjectNumber;
    }

    public PushParams setGoogleProjectNumber(String googleProjectNumber) {
        this.googleProjectNumber = googleProjectNumber;
        return this;
    }

    public List<String> getPushChannels() {
        return pushChannels;
    }

    /**
     * Stores the given list itself, so later changes to it show up in requests. A null list makes
     * getPushChannelsUniqueString throw.
     */
    public PushParams setPushChannels(List<String> channels) {
        this.pushChannels = channels;
        return this;
    }

    /**
     * Joins the channels with commas, so news and chat give news,chat, and then cuts the final
     * comma, leaving news,chat.
     */
    public String getPushChannelsUniqueString() {
        String pushChannels = "";
        for (String channel : getPushChannels()) {
            pushChannels += channel + ",";
        }

        // no channels: nothing to strip
        if (pushChannels.isEmpty())
            return pushChannels;

        return pushChannels.substring(0, pushChannels.length() - 1);
    }

    public String getChatChannel() {
        return chatChannel;
    }

    public PushParams setChatChannel(String channel) {
        this.chatChannel = channel;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public PushParams setLanguage(String language) {
        this.language = language;
        return this;
    }

    public String getApiHost() {
        return apiHost;
    }

    public PushParams setApiHost(String apiHost) {
        this.apiHost = apiHost;
        return this;
    }

    public String getAuthCookie() {
        return authCookie;
    }

    public PushParams setAuthCookie(String authCookie) {
        this.authCookie = authCookie;
        return this;
    }

    public PushParams setPushOpenedCallback(PushOpenedCallback callback) {
        mPushOpenedCallback = callback;
        return this;
    }

    public PushOpenedCallback getPushOpenedCallback() {
        return mPushOpenedCallback;
    }

    public PushParams setPushReceivedCallback(PushReceivedCallback callback) {
        mPushReceivedCallback = callback;
        return this;
    }

    public PushReceivedCallback getPushReceivedCallback() {
        return mPushReceivedCallback;
    }

    public PushParams setDeviceIdReceived(DeviceIdReceivedCallback callback) {
        mDeviceIdReceivedCallback = callback;
        return this;
    }

    public DeviceIdReceivedCallback getDeviceIdReceived() {
        return mDeviceIdReceivedCallback;
    }

    /**
     * Creates the single instance on the first call; later calls return the same object with
     * whatever was set before.
     */
    public static PushParams instance() {
        if (instance == null)
            instance = new PushParams();

        return instance;
    }
}
