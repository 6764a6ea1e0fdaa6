/* Stand-in for ParseCrashReporting of the Parse Android SDK 1.x: crash reports are not uploaded. */
package com.parse;

import android.content.Context;

public final class ParseCrashReporting {
    private ParseCrashReporting() {
    }

    public static void enable(Context context) {
    }
}
