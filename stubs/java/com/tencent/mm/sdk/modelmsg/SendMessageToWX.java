/* Stand-in for the WeChat SDK's SendMessageToWX: its Req sends one message to a chat or the timeline. */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {
    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        /** 0 = chat session, 1 = timeline. */
        public int scene;
    }
}
