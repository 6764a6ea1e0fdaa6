package com.elbevo.android.app.chat;

/**
 * Everything MessagingActivity and SelectDismissActivity need about one chat, passed between
 * screens as JSON (JSONParser) under "MessagingActivity.Intent". chatId is empty when the chat is
 * opened from a job and no Chats row is known yet.
 */
public class ChatIntentData {
    String chatId;
    String jobId, jobTitle, jobDisplayPrice, jobCoverPhotoUrl;
    String applicantId, applicantName, applicantAvatarUrl;
    String ownerId, ownerName, ownerAvatarUrl;

    /**
     * A method, not a field, so it is not written into the JSON.
     */
    public boolean isOwner(String userId) {
        return userId != null && userId.equals(ownerId);
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getJobDisplayPrice() {
        return jobDisplayPrice;
    }

    public void setJobDisplayPrice(String jobDisplayPrice) {
        this.jobDisplayPrice = jobDisplayPrice;
    }

    public String getJobCoverPhotoUrl() {
        return jobCoverPhotoUrl;
    }

    public void setJobCoverPhotoUrl(String jobCoverPhotoUrl) {
        this.jobCoverPhotoUrl = jobCoverPhotoUrl;
    }

    public String getApplicantId() {
        return applicantId;
    }

    public void setApplicantId(String applicantId) {
        this.applicantId = applicantId;
    }

    public String getApplicantName() {
        return applicantName;
    }

    public void setApplicantName(String applicantName) {
        this.applicantName = applicantName;
    }

    public String getApplicantAvatarUrl() {
        return applicantAvatarUrl;
    }

    public void setApplicantAvatarUrl(String applicantAvatarUrl) {
        this.applicantAvatarUrl = applicantAvatarUrl;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerAvatarUrl() {
        return ownerAvatarUrl;
    }

    public void setOwnerAvatarUrl(String ownerAvatarUrl) {
        this.ownerAvatarUrl = ownerAvatarUrl;
    }
}
