package com.elbevo.android.app.profile.weibo;

import android.content.Intent;
import android.os.Bundle;

import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.common.eventbus.Notify;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Runs the Weibo sign-in (the Weibo app, or the web page as fallback) and closes. A valid token
 * is posted on Notify.Data for the screen that started it; a cancelled or failed sign-in posts
 * nothing. The screen has no content of its own.
 */
public class WBAuthActivity extends BaseActivity {
    private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String WEIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    private static final String WEIBO_SCOPE = "all";

    private SsoHandler mSsoHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthInfo authInfo = new AuthInfo(this, WEIBO_APP_KEY, WEIBO_REDIRECT_URL, WEIBO_SCOPE);
        mSsoHandler = new SsoHandler(this, authInfo);
        mSsoHandler.authorize(new AuthListener());
    }

    /**
     * The sign-in through the Weibo app returns here and is handed to the SDK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
    }

    class AuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            if (accessToken != null && accessToken.isSessionValid()) {
                Notify.Data.post(accessToken);
            } else {
                log("weibo sign-in returned no valid token");
            }
            finish();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            e.printStackTrace();
            finish();
        }

        @Override
        public void onCancel() {
            finish();
        }
    }
}
