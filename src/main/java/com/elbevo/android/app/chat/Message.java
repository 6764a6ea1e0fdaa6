package com.elbevo.android.app.chat;

import java.util.Date;

/**
 * One chat message as shown by MessagesAdapter, read from a Messages row or made locally on send.
 */
public class Message {
    String messageContent;
    String senderId;
    Date updatedDate;

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }
}
