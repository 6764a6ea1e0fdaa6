/*
 * Stand-in for the QQ open SDK's Tencent. shareToQzone records the share in LocalQQ and reports
 * success to the listener on the main thread, without launching QQ.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
        Map<String, Object> share = new LinkedHashMap<String, Object>();
        share.put("type", "qzone");
        share.put("appId", appId);
        for (String key : params.keySet()) {
            share.put(key, params.get(key));
        }
        LocalQQ.recordShare(share);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject response = new JSONObject();
                try {
                    response.put("ret", 0);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(response);
            }
        });
    }

    /** The stand-in launches no activity, so no result is its own. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
