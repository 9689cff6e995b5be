/*
 * Chat-message list whose storage name carries the recipient id, so each recipient's messages are
 * stored apart. instance creates a new, unloaded object on every call, so callers must call load
 * themselves.
 */
package com.raltalix.quavovel.repositories;

import com.garvezo.pushnotifications.dto.ChatMessage;

public class ChatMessageRepository extends Repository<ChatMessage>
{
    private long idRecipient;

    private ChatMessageRepository(long idRecipient)
    {
        super(ChatMessage.class);
        this.idRecipient = idRecipient;
    }

    @Override
    protected String getName()
    {
        // Example: recipient 42 gives "ChatMessage_42".
        return super.getName() + "_" + idRecipient;
    }

    public static ChatMessageRepository instance(long idRecipient)
    {
        return new ChatMessageRepository(idRecipient);
    }
}
