/*
 * Serializable bean holding a message's id, subject, text, creation date and read date, with plain
 * getters and setters. isRead works out the read state from readOn, so setting readOn back to null
 * makes a message unread again.
 */
package com.garvezo.pushnotifications.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * Fields shared by push and chat messages; a message is read once it has a read date.
 */
public class GenericMessage implements Serializable {
    private String objectId;
    private String subject;
    private String text;
    private Date createdAt;
    private Date readOn;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getReadOn() {
        return readOn;
    }

    public void setReadOn(Date readOn) {
        this.readOn = readOn;
    }

    /**
     * There is no separate read flag, so any non-null date counts as read.
     */
    public boolean isRead() {
        return readOn != null;
    }
}
