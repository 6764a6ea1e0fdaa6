/*
 * Stand-in for the Weibo Android SDK 3.x SsoHandler (single sign-on through the Weibo app, web page
 * as fallback). authorize completes, on the main thread, only for the local identity set in
 * com.sina.weibo.sdk.LocalWeibo, and reports a cancelled sign-in otherwise.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.LocalWeibo;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    public void authorize(final WeiboAuthListener listener) {
        final Bundle values;
        synchronized (LocalWeibo.class) {
            if (LocalWeibo.uid() == null || LocalWeibo.token() == null) {
                values = null;
            } else {
                values = new Bundle();
                values.putString("uid", LocalWeibo.uid());
                values.putString("access_token", LocalWeibo.token());
                values.putString("expires_in", String.valueOf(LocalWeibo.expiresInSeconds()));
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (values == null) {
                    listener.onCancel();
                } else {
                    listener.onComplete(values);
                }
            }
        });
    }

    /** The stand-in sign-in completes within authorize: there is no activity result to handle. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
