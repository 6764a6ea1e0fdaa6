/* Stand-in for the Weibo Android SDK WeiboAuthListener: the outcome of a sign-in. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    /** values holds uid, access_token and expires_in (seconds), as Oauth2AccessToken.parseAccessToken reads. */
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
