package com.elbevo.android.app.profile;

import com.elbevo.android.base.BaseActivity;

/**
 * Invite-friends screen for users in China. Only its WeChat helper is used so far.
 */
public class InviteFriendsZhActivity extends BaseActivity {

    /**
     * A unique transaction id for a WeChat request: the type followed by the current time.
     */
    public static String buildTransaction(String type) {
        return type + System.currentTimeMillis();
    }
}
