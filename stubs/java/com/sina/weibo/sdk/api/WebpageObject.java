/* Stand-in for the Weibo Android SDK 2.x/3.x WebpageObject: a shared web page. */
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
    public String defaultText;
}
