/* Stand-in for the AppsFlyer SDK's AppsFlyerLib (old static API): attribution is not sent, every call does nothing. */
package com.appsflyer;

import android.content.Context;

public final class AppsFlyerLib {
    private AppsFlyerLib() {
    }

    public static void setAppsFlyerKey(String key) {
    }

    public static void setAppUserId(String id) {
    }

    public static void setUseHTTPFalback(boolean useHttpFallback) {
    }

    public static void sendTracking(Context context) {
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
    }
}
