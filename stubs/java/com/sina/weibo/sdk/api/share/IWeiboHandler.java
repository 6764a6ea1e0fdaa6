/* Stand-in for the Weibo Android SDK 2.x/3.x IWeiboHandler: receives share results. */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse baseResponse);
    }
}
