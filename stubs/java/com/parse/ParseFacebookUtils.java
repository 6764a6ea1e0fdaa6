/*
 * Stand-in for ParseFacebookUtils of the Parse Android SDK 1.x (the Facebook SDK 3.x era).
 * logIn completes only for the local identity set in com.facebook.LocalFacebook, and reports a
 * cancelled sign-in (a null user, no error) otherwise. It signs in with the real Parse SDK,
 * authData {"facebook": {"id", "access_token", "expiration_date"}}, which the local backend's
 * facebook auth adapter checks. The session is the signed-in user's facebook authData.
 */
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.LocalFacebook;
import com.facebook.Session;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import bolts.Task;

public final class ParseFacebookUtils {
    private static final String AUTH_TYPE = "facebook";
    /** Facebook's long-lived tokens last 60 days. */
    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private ParseFacebookUtils() {
    }

    /** Nothing to set up: the sign-in is local. */
    public static void initialize(String appId) {
    }

    public static void logIn(Collection<String> permissions, Activity activity, int activityCode,
            LogInCallback callback) {
        String id;
        String token;
        synchronized (LocalFacebook.class) {
            id = LocalFacebook.id();
            token = LocalFacebook.token();
        }
        if (id == null || token == null) {
            ParseTaskUtils.callbackOnMainThreadAsync(Task.<ParseUser>forResult(null), callback);
            return;
        }
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", id);
        authData.put("access_token", token);
        authData.put("expiration_date", ParseDateFormat.getInstance()
                .format(new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS)));
        ParseTaskUtils.callbackOnMainThreadAsync(ParseUser.logInWithInBackground(AUTH_TYPE, authData), callback);
    }

    /** The stand-in sign-in completes within logIn: there is no activity result to finish. */
    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
    }

    public static boolean isLinked(ParseUser user) {
        return user != null && user.isLinked(AUTH_TYPE);
    }

    /** The current user's Facebook session, or null when the current user is not linked. */
    public static Session getSession() {
        ParseUser user = ParseUser.getCurrentUser();
        Map<String, String> authData = user == null ? null : user.getAuthData().get(AUTH_TYPE);
        if (authData == null) {
            return null;
        }
        String expiration = authData.get("expiration_date");
        return new Session(authData.get("access_token"),
                expiration == null ? null : ParseDateFormat.getInstance().parse(expiration));
    }
}
