/*
 * Holds one chat row and the three related objects that ChatFragment fetches for it: the job, the
 * owner and the applicant. ChatFragment fills it field by field from separate callbacks.
 * isValidSession reports when it is complete enough to show. The display helpers pick whichever
 * participant is not the current user.
 */
package com.elbevo.android.app.chat;

import android.text.TextUtils;

import com.elbevo.android.util.ParseUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

public class ChatSession {
  /**
   * Starts at the epoch and is only ever overwritten through setTime, so the instance never holds
   * a caller's Date.
   */
  Date updatedAt = new Date(0);
  String chatId, lastMessage;
  ParseObject jobObject;
  ParseUser jobApplicantUser, jobOwnerUser;
  String lastMessageSenderId;
  boolean hasNewMessage;
  /**
   * Defaults to true. ChatFragment sets it to false when the job fetch fails and a placeholder is
   * stored instead.
   */
  boolean isJobValid = true;

  public boolean isJobValid() {
    return isJobValid;
  }

  public void setJobValid(boolean jobValid) {
    isJobValid = jobValid;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(Date updatedAt) {
    this.updatedAt.setTime(updatedAt.getTime());
  }

  /**
   * Returns the applicant when the current user owns the job, and the owner otherwise. This needs
   * a signed-in user and a set jobOwnerUser.
   */
  public ParseUser getDisplayUser() {
    ParseUser me = ParseUser.getCurrentUser();
    return me.getObjectId().equals(jobOwnerUser.getObjectId()) ? jobApplicantUser : jobOwnerUser;
  }

  /**
   * Follows the same choice as getDisplayUser, but returns the first and last name formatted by
   * ParseUtils.
   */
  public String getDisplayUserName() {
    ParseUser me = ParseUser.getCurrentUser();
    return me.getObjectId().equals(jobOwnerUser.getObjectId()) ?
        ParseUtils.getDisplayParseName(jobApplicantUser.getString("firstname"),
            jobApplicantUser.getString("lastname")) :
        ParseUtils.getDisplayParseName(jobOwnerUser.getString("firstname"),
            jobOwnerUser.getString("lastname"));
  }

  public String getLastMessageSenderId() {
    return lastMessageSenderId;
  }

  public void setLastMessageSenderId(String lastMessageSenderId) {
    this.lastMessageSenderId = lastMessageSenderId;
  }

  public boolean isHasNewMessage() {
    return hasNewMessage;
  }

  public void setHasNewMessage(boolean hasNewMessage) {
    this.hasNewMessage = hasNewMessage;
  }

  public String getChatId() {
    return chatId;
  }

  public void setChatId(String chatId) {
    this.chatId = chatId;
  }

  public String getLastMessage() {
    return lastMessage;
  }

  public void setLastMessage(String lastMessage) {
    this.lastMessage = lastMessage;
  }

  public ParseObject getJobObject() {
    return jobObject;
  }

  public void setJobObject(ParseObject jobObject) {
    this.jobObject = jobObject;
  }

  public ParseUser getJobApplicantUser() {
    return jobApplicantUser;
  }

  public void setJobApplicantUser(ParseUser jobApplicantUser) {
    this.jobApplicantUser = jobApplicantUser;
  }

  public ParseUser getJobOwnerUser() {
    return jobOwnerUser;
  }

  public void setJobOwnerUser(ParseUser jobOwnerUser) {
    this.jobOwnerUser = jobOwnerUser;
  }

  /**
   * True only once the chat id is non-empty and all three related objects are set. ChatFragment
   * adds a session to the list only after that point.
   */
  public boolean isValidSession() {
    return !TextUtils.isEmpty(chatId) && jobObject != null && jobApplicantUser != null && jobOwnerUser != null;
  }
}
