/* Stand-in for the Weibo Android SDK 2.x/3.x WeiboMessage: the item a share request carries. */
package com.sina.weibo.sdk.api;

public class WeiboMessage {
    public BaseMediaObject mediaObject;
}
