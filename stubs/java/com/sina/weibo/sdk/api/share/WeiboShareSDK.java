/*
 * Stand-in for the Weibo Android SDK 2.x/3.x WeiboShareSDK. The share API it creates finds the
 * Weibo app present; sendRequest records the shared message in com.sina.weibo.sdk.LocalWeibo and
 * succeeds without launching the Weibo app, so no share result ever comes back to be handled.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.LocalWeibo;
import com.sina.weibo.sdk.api.BaseMediaObject;
import com.sina.weibo.sdk.api.WebpageObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WeiboShareSDK {
    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean checkEnvironment(boolean showDownloadDialog) {
                return true;
            }

            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean sendRequest(BaseRequest request) {
                Map<String, Object> share = new LinkedHashMap<String, Object>();
                share.put("type", request.getClass().getSimpleName());
                share.put("appKey", appKey);
                share.put("transaction", request.transaction);
                if (request instanceof SendMessageToWeiboRequest && ((SendMessageToWeiboRequest) request).message != null) {
                    BaseMediaObject media = ((SendMessageToWeiboRequest) request).message.mediaObject;
                    if (media != null) {
                        share.put("identify", media.identify);
                        share.put("title", media.title);
                        share.put("description", media.description);
                        share.put("actionUrl", media.actionUrl);
                        share.put("thumbData", media.thumbData);
                        if (media instanceof WebpageObject) {
                            share.put("defaultText", ((WebpageObject) media).defaultText);
                        }
                    }
                }
                LocalWeibo.recordShare(share);
                return true;
            }

            // handleWeiboResponse never calls the handler and always reports the intent as
            // unhandled, unlike the SDK, which reads a returned share result from the intent and
            // passes it to the handler.
            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                return false;
            }
        };
    }
}
