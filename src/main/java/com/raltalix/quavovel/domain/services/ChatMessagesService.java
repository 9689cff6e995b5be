/*
 * Loads and sends chat messages for one recipient, each call on its own new thread, with the
 * result or exception handed to an AsyncCallback from that background thread. Messages come from
 * the push library's provider when the network is up and the library is initialized, and are kept
 * in a per-recipient ChatMessageRepository so they can be shown offline. Whenever messages are
 * saved they are first sorted by creation time.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.dto.ChatMessage;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.repositories.ChatMessageRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatMessagesService extends DomainService {
    public ChatMessagesService(Context appCtx) {
        super(ChatMessage.class, appCtx);
    }

    /**
     * Online, the server list replaces the stored one entirely; offline, the last saved list is
     * returned, so the callback may get stale messages.
     */
    public static void load(final long idRecipient, final AsyncCallback<List<ChatMessage>> callback){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatMessageRepository cmRep = ChatMessageRepository.instance(idRecipient);
                    List<ChatMessage> result;
                    if(IoUtils.isNetworkConnected() && PushManager.libraryInitialized()) {
                        result = PushManager.provider().getChatMessages(idRecipient, ApplicationData.ID_USER());
                        sortMessages(result);
                        cmRep.setData(result);
                        cmRep.save();
                    } else {
                        cmRep.load();
                        result = cmRep.getData();
                    }
                    callback.notifyComplete(result);
                }
                catch (Exception exc) {
                    callback.notifyError(exc);
                }

            }
        }).start();
    }

    public static void send(final long idRecipient, final String message, final AsyncCallback<ChatMessage> callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike load, send has no offline fallback: without network or an initialized
                    // library it fails through notifyError with the download_error string.
                    if(!IoUtils.isNetworkConnected())
                        throw new Exception(ApplicationData.APPLICATION.getString(R.string.download_error));

                    if(!PushManager.libraryInitialized())
                        throw new Exception(ApplicationData.APPLICATION.getString(R.string.download_error));


                    String appName = ApplicationData.APPLICATION.getString(R.string.app_name);
                    ChatMessage cm = PushManager.provider().sendChatMessage(appName, ApplicationData.USER_FULL().getFullName(), idRecipient, message);
                    // The reply from the server is appended to the stored list and the whole list is
                    // re-sorted before saving, so the stored order stays chronological.
                    ChatMessageRepository cmRep = ChatMessageRepository.instance(idRecipient);
                    // Loading before addItem means the saved list is extended, not replaced, when
                    // save runs.
                    cmRep.load();
                    cmRep.addItem(cm);
                    sortMessages(cmRep.getData());
                    cmRep.save();
                    callback.notifyComplete(cm);
                }
                catch (Exception exc) {
                    callback.notifyError(exc);
                }
            }
        }).start();
    }

    /**
     * Sorts in place by getCreatedAt, oldest first; a pair whose comparison throws, such as one
     * with a null time, is treated as equal.
     */
    private static void sortMessages(List<ChatMessage> chats){
        Collections.sort(chats, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage o1, ChatMessage o2) {
                int res = 0;
                try {
                   res = o1.getCreatedAt().compareTo(o2.getCreatedAt());
                } catch(Exception ignore) {}
                return res;
            }
        });
    }
}
