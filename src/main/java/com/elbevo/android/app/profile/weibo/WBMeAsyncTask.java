/*
 * Fetches the signed-in Weibo user's profile on a background thread and reports the outcome to the
 * UI in one of two ways. doInBackground calls the users-show endpoint with the token and uid from
 * the Oauth2AccessToken. On success it posts a WeiboUser through Notify.Data and returns null. On
 * failure it returns a WeiBoError, and onPostExecute shows that error's text in an alert on the
 * calling BaseActivity. The task holds the activity and the token for its whole run.
 */
package com.elbevo.android.app.profile.weibo;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.CryptUtils;
import com.elbevo.android.util.JSONParser;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WBMeAsyncTask extends AsyncTask<String, Void, WBMeAsyncTask.WeiBoError> {
    BaseActivity baseActivity;
    Oauth2AccessToken oauth2AccessToken;

    public WBMeAsyncTask(BaseActivity baseActivity, Oauth2AccessToken oauth2AccessToken) {
        this.baseActivity = baseActivity;
        this.oauth2AccessToken = oauth2AccessToken;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected WBMeAsyncTask.WeiBoError doInBackground(String... inParams) {
        // The endpoint comes from a string resource, and source, access_token and uid are added as
        // query parameters, so the token travels in the URL of a plain GET.
        Uri reqUri = Uri.parse(baseActivity.getString(com.elbevo.android.R.string.weibo_users_show_url))
                .buildUpon()
                .appendQueryParameter("source", "YOUR_WEIBO_APP_KEY")
                .appendQueryParameter("access_token", oauth2AccessToken.getToken())
                .appendQueryParameter("uid", oauth2AccessToken.getUid()).build();
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(reqUri.toString());
        // A failed lookup is shown like an error answer of Weibo.
        WBMeAsyncTask.WeiBoError failure = new WBMeAsyncTask.WeiBoError();
        failure.error = baseActivity.getString(com.elbevo.android.R.string.common_error);
        try {
            HttpResponse httpResponse = httpClient.execute(get);
            String resultStr = EntityUtils.toString(httpResponse.getEntity());
            baseActivity.log(resultStr);
            WeiboUser weiboUser = JSONParser.parse(resultStr, WeiboUser.class);
            // A body without an idstr counts as an error answer and is parsed again as WeiBoError,
            // whose error field then becomes the alert text.
            if (weiboUser == null || TextUtils.isEmpty(weiboUser.getIdstr())) {
                return JSONParser.parse(resultStr, WBMeAsyncTask.WeiBoError.class);
            }

            // hashPass is the MD5 of the uid. The user object also gets the raw token before it is
            // posted.
            String hashPass = CryptUtils.toMD5(oauth2AccessToken.getUid());
            weiboUser.setHashPass(hashPass);
            weiboUser.setAccessToken(oauth2AccessToken.getToken());
            // Success is reported only through the event bus, and the null returned below makes
            // onPostExecute show nothing.
            Notify.Data.post(weiboUser);
        } catch (IOException e) {
            e.printStackTrace();
            return failure;
        } catch (Exception allOthersE) {
            allOthersE.printStackTrace();
            return failure;
        } finally {
            // This runs on every path, including the early returns, so the client's connections
            // are released after each request.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(WBMeAsyncTask.WeiBoError weiBoError) {
        super.onPostExecute(weiBoError);
        // Null means success. A non-null error has its message shown on the UI thread.
        if (weiBoError != null) {
            baseActivity.showAlertInformDialog(weiBoError.getError());
        }
    }

    public static class WeiBoError {
        String error;
        int error_code;
        String request;

        public String getError() {
            return error;
        }

        public int getError_code() {
            return error_code;
        }

        public String getRequest() {
            return request;
        }

        /**
         * Returns true only for the two codes 21327 and 21332. Every other code gives false,
         * including the default 0 of a field the parse left unset.
         */
        public boolean isTokenExpired() {
            return 21327 == getError_code() || 21332 == getError_code();
        }
    }
}
