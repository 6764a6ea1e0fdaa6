/*
 * Stand-in for the Weibo Android SDK 3.x AuthInfo: the app key, redirect URL and scope of a
 * sign-in. The local sign-in stand-in needs none of them.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
