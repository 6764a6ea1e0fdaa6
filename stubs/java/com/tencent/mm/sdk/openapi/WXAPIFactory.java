/*
 * Stand-in for the WeChat SDK's WXAPIFactory. The API it creates finds WeChat installed; sendReq
 * records the request in com.tencent.mm.sdk.LocalWeChat and succeeds without launching WeChat.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.LocalWeChat;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                // The appId given here is ignored, unlike WeChat's registerApp, which registers
                // it; sendReq records the appId passed to createWXAPI, since this parameter
                // shadows it only within this method.
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Map<String, Object> sent = new LinkedHashMap<String, Object>();
                sent.put("appId", appId);
                sent.put("transaction", req.transaction);
                if (req instanceof SendMessageToWX.Req) {
                    SendMessageToWX.Req sendReq = (SendMessageToWX.Req) req;
                    sent.put("scene", sendReq.scene);
                    WXMediaMessage message = sendReq.message;
                    if (message != null) {
                        sent.put("title", message.title);
                        sent.put("description", message.description);
                        sent.put("thumbData", message.thumbData);
                        if (message.mediaObject instanceof WXWebpageObject) {
                            sent.put("webpageUrl", ((WXWebpageObject) message.mediaObject).webpageUrl);
                        }
                    }
                }
                LocalWeChat.recordSent(sent);
                return true;
            }
        };
    }
}
