/*
 * Holds the argument key that carries the profile user's id.
 */
package com.elbevo.android.app.profile;

public class UserProfileBundleKeys {
    private UserProfileBundleKeys() {}
    public static final String PROFILE_USER_ID = "PROFILE_USER_ID";
}
