/* Stand-in for the Flurry Analytics SDK's FlurryAgent: analytics are not sent, every call does nothing. */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void setVersionName(String versionName) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setLogEnabled(boolean logEnabled) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
