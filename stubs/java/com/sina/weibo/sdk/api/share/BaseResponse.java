/* Stand-in for the Weibo Android SDK 2.x/3.x share BaseResponse (the code's handler reads nothing of it). */
package com.sina.weibo.sdk.api.share;

public abstract class BaseResponse {
}
