/*
 * Carries one job's data between the feed, the job screens and JSON parsing: price as text and as
 * a number, currency, location, company and poster details, and completion and feedback state. The
 * fields are package-private, so classes in this package, such as JobFeedAdapter reading geoPoint,
 * can use them directly without the getters.
 */
package com.elbevo.android.app.home;

import com.parse.ParseGeoPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MojobData {
	/**
	 * Captured once when the class loads and shared by every instance, so it can be well before
	 * the current time.
	 */
	static final Date today = new Date();
	String jobId;
	String requiredSkills;
	int duration;
	boolean isCompanyJob;
	String title;
	String description;
	String price;
	/**
	 * Numeric price kept alongside the display text in price; nothing in this class keeps the two
	 * in step.
	 */
	float priceInNumber;
	String postUserName;
	String coverPhotoUrl;
	/**
	 * JobFeedAdapter.updateProximity writes this, and it stays 0 until some setter runs.
	 */
	double distanceInKm;
	int categoryIndex;
	MojobCurrency currency;
	String companyName;
	String companyLogoUrl;
	String companyPosition;
	/**
	 * Starts empty and is never replaced: setPhotoUrls appends to it and getPhotoUrls returns this
	 * same list.
	 */
	List<String> photoUrls = new ArrayList<String>();
	/**
	 * JobFeedAdapter reads this directly, and there a null value means a distance of 0.
	 */
	ParseGeoPoint geoPoint;
	String userId;
	String assignToUserId;
	boolean isFeedbackPositive;
	String feedbackComment;
	boolean hasRate;
	boolean isCompleted;
	boolean isCancelled;
	Date completedDate;

	public boolean isCancelled() {
		return isCancelled;
	}

	public void setCancelled(boolean isCancelled) {
		this.isCancelled = isCancelled;
	}

	public String getCompanyPosition() {
		return companyPosition;
	}

	public void setCompanyPosition(String companyPosition) {
		this.companyPosition = companyPosition;
	}

	public String getCompanyLogoUrl() {
		return companyLogoUrl;
	}

	public void setCompanyLogoUrl(String companyLogoUrl) {
		this.companyLogoUrl = companyLogoUrl;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public List<String> getPhotoUrls() {
		return photoUrls;
	}

	public void setPhotoUrls(List<String> photoUrls) {
		// Appends rather than replaces, so calling it twice keeps the URLs from both lists. A null
		// argument throws NullPointerException.
		this.photoUrls.addAll(photoUrls);
	}

	public ParseGeoPoint getGeoPoint() {
		return geoPoint;
	}

	public void setGeoPoint(ParseGeoPoint geoPoint) {
		// A null point is ignored and leaves any earlier point. Otherwise the coordinates are
		// copied into a new point, so later changes to the argument do not reach this object.
		if (geoPoint != null) {
			this.geoPoint = new ParseGeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude());
		}
	}

	public String getRequiredSkills() {
		return requiredSkills;
	}

	public void setRequiredSkills(String requiredSkills) {
		this.requiredSkills = requiredSkills;
	}

	public int getCategoryIndex() {
		return categoryIndex;
	}

	public void setCategoryIndex(int categoryIndex) {
		this.categoryIndex = categoryIndex;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public boolean isCompanyJob() {
		return isCompanyJob;
	}

	public void setCompanyJob(boolean isCompanyJob) {
		this.isCompanyJob = isCompanyJob;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPostUserName() {
		return postUserName;
	}

	public void setPostUserName(String postUserName) {
		this.postUserName = postUserName;
	}

	public String getCoverPhotoUrl() {
		return coverPhotoUrl;
	}

	public void setCoverPhotoUrl(String coverPhotoUrl) {
		this.coverPhotoUrl = coverPhotoUrl;
	}

	public double getDistanceInKm() {
		return distanceInKm;
	}

	public void setDistanceInKm(double distanceInKm) {
		this.distanceInKm = distanceInKm;
	}

	public MojobCurrency getCurrency() {
		return currency;
	}

	public void setCurrency(MojobCurrency currency) {
		this.currency = currency;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public float getPriceInNumber() {
		return priceInNumber;
	}

	public void setPriceInNumber(float priceInNumber) {
		this.priceInNumber = priceInNumber;
	}

	public String getAssignToUserId() {
		return assignToUserId;
	}

	public void setAssignToUserId(String assignToUserId) {
		this.assignToUserId = assignToUserId;
	}

	public boolean isFeedbackPositive() {
		return isFeedbackPositive;
	}

	public void setFeedbackPositive(boolean isFeedbackPositive) {
		this.isFeedbackPositive = isFeedbackPositive;
	}

	public String getFeedbackComment() {
		return feedbackComment;
	}

	public void setFeedbackComment(String feedbackComment) {
		this.feedbackComment = feedbackComment;
	}

	public boolean isHasRate() {
		return hasRate;
	}

	public void setHasRate(boolean hasRate) {
		this.hasRate = hasRate;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public void setCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

	public Date getCompletedDate() {
		// Never returns null: an unset completion date reads as the shared class-load time.
		return completedDate == null ? today : completedDate;
	}

	public void setCompletedDate(Date completedDate) {
		this.completedDate = completedDate;
	}
}
