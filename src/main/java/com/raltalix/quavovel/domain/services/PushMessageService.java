/*
 * Fetches push messages from the push provider when online and the push library is ready, sorts
 * them newest first, and stores them in PushMessageRepository; otherwise it reloads the stored
 * copy. In both cases the callback receives the repository's data on a background thread.
 */
package com.raltalix.quavovel.domain.services;

import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.quavovel.repositories.PushMessageRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PushMessageService
{
    public static void load(final AsyncCallback<List<PushMessage>> callback)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(IoUtils.isNetworkConnected() && PushManager.libraryInitialized())
                    {
                        List<PushMessage> messages = PushManager.provider().getPushMessages();
                        Collections.sort(messages, new Comparator<PushMessage>()
                        {
                            @Override
                            public int compare(PushMessage lhs, PushMessage rhs)
                            {
                                // The arguments are swapped so createdAt sorts in descending
                                // order: a later message comes before an earlier one.
                                return rhs.getCreatedAt().compareTo(lhs.getCreatedAt());
                            }
                        });
                        PushMessageRepository.instance().setData(messages);
                        PushMessageRepository.instance().save();
                    }
                    else
                    {
                        PushMessageRepository.instance().load();
                    }
                    // Reading back from the repository gives the callback the same result for both
                    // the online and offline branches.
                    callback.notifyComplete(PushMessageRepository.instance().getData());
                }
                catch (Exception e)
                {
                    callback.notifyError(e);
                }
            }
        }).start();
    }
}
