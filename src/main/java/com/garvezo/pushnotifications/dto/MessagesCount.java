package com.garvezo.pushnotifications.dto;

/**
 * Unread push messages, unread chat messages and their total.
 */
public class MessagesCount {
    public long messages;
    public long chats;
    /**
     * A plain field: nothing in this class keeps it equal to messages plus chats.
     */
    public long total;
}
