/* Stand-in for the Weibo Android SDK 2.x/3.x SendMessageToWeiboRequest: a share of one message. */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {
    public WeiboMessage message;
}
