/*
 * Defines the operations a push backend must supply and adds wrappers that run some of them on a
 * new Thread per call. Wrappers taking an AsyncCallback report the result through notifyComplete
 * or the exception through notifyError, both called on the worker thread, so a callback that
 * updates UI must post back itself. Wrappers without a callback only print failures.
 */
package com.garvezo.pushnotifications.providers;

import android.content.Context;

import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.ChatMessage;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.garvezo.pushnotifications.services.PushService;

import java.util.List;

public abstract class PushProvider {

    /**
     * Each call starts its own thread, so concurrent calls complete in no fixed order.
     */
    public final void getPushMessageAsync(final long messageId, final AsyncCallback<PushMessage> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PushMessage message = getPushMessage(messageId);
                    callback.notifyComplete(message);
                } catch (Exception ex) {
                    callback.notifyError(ex);
                }
            }
        }).start();
    }

    public final void getMessagesPendingCountAsync(final AsyncCallback<MessagesCount> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MessagesCount mc = getMessagesPendingCount();
                    callback.notifyComplete(mc);
                } catch(Exception ex) {
                    callback.notifyError(ex);
                }
            }
        }).start();
    }

    /**
     * The caller cannot learn whether marking as read succeeded; failures are only printed.
     */
    public final void setPushMessageAsReadAsync(final PushMessage pushMessage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setPushMessageAsRead(pushMessage);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Arguments are forwarded in sender, recipient order, and the int count is autoboxed to
     * Integer for the callback.
     */
    public final void getChatMessagesPendingCountAsync(final long idSender, final long idRecipient, final AsyncCallback<Integer> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int count = getChatMessagesPendingCount(idSender, idRecipient);
                    callback.notifyComplete(count);
                } catch(Exception ex) {
                    callback.notifyError(ex);
                }
            }
        }).start();
    }

    public final void setChatMessageAsReadAsync(final ChatMessage chatMessage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setChatMessageAsRead(chatMessage);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The default ignores deviceId and subscribes channels one by one, trimming each;
     * OneSignalProvider overrides it to replace the whole set at once.
     */
    public void subscribeChannels(String deviceId, List<String> channels) {
        for(String channel : channels) {
            subscribeChannel(channel.trim());
        }
    }

    /**
     * Unlike the other wrappers this one is not final, so a subclass may change how deletion runs
     * in the background.
     */
    public void deleteMessageAsync(final String idMessaggio) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteMessage(idMessaggio);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Blocking operations each provider implements; the async wrappers above call them off the
     * caller's thread, and those declaring Exception let the wrappers pass failures to the
     * callback or print them.
     */
    public abstract void initialize(Context ctx);
    public abstract List<PushMessage> getPushMessages() throws Exception;
    public abstract PushMessage getPushMessage(long messageId) throws Exception;
    public abstract MessagesCount getMessagesPendingCount() throws Exception;
    public abstract void setPushMessageAsRead(PushMessage pushMessage) throws Exception;
    public abstract List<ChatMessage> getChatMessages(long idSender, long idRecipient) throws Exception;
    public abstract int getChatMessagesPendingCount(long idSender, long idRecipient) throws Exception;
    public abstract List<PushService.RecentChatItem> getRecentChats() throws Exception;
    public abstract void setChatMessageAsRead(ChatMessage chatMessage) throws Exception;
    public abstract void setChatStatus(long idUtente, boolean enabled) throws Exception;
    public abstract ChatMessage sendChatMessage(String appName, String senderName, long idRecipient, String message) throws Exception;
    public abstract void subscribeChannel(String channel);
    public abstract void unsubscribeChannel(String channel);
    public abstract void unsubscribeAllChannels();
    public abstract void deleteMessage(String idMessaggio) throws Exception;
}
