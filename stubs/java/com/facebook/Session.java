/*
 * Stand-in for the Facebook Android SDK 3.x Session: an access token and its expiry date.
 * com.parse.ParseFacebookUtils opens it from the signed-in Parse user's facebook authData.
 */
package com.facebook;

import android.text.TextUtils;

import java.util.Date;

public class Session {
    private final String accessToken;
    private final Date expirationDate;

    public Session(String accessToken, Date expirationDate) {
        this.accessToken = accessToken;
        this.expirationDate = expirationDate;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isOpened() {
        return !TextUtils.isEmpty(accessToken)
                && (expirationDate == null || expirationDate.after(new Date()));
    }

    /** Session state callback; the code passes null and the stand-in never calls it. */
    public interface StatusCallback {
    }
}
