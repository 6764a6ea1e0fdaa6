/* Stand-in for the Weibo Android SDK 2.x/3.x share BaseRequest. */
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
    public String transaction;
}
