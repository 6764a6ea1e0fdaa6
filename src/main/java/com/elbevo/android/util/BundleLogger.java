/*
 * Turns a Bundle's entries into one string for logging.
 */
package com.elbevo.android.util;

import android.os.Bundle;

public class BundleLogger {

    private final static String TAG = BundleLogger.class.getName();

    /**
     * A null bundle gives an empty string and an empty one gives just the prefix; entries a=1 and
     * b=x give "Bundle extra info : a=1,b=x," with a trailing comma, in keySet order.
     */
    public static String asString(Bundle bundle) {
        if (bundle == null) {
            return "";
        }
        StringBuilder strExtras = new StringBuilder();
        strExtras.append("Bundle extra info : ");
        if (bundle == null || bundle.isEmpty())
            return strExtras.toString();
        for (String key : bundle.keySet()) {
            strExtras.append(String.format("%s=%s,", key, bundle.get(key)));
        }
        return strExtras.toString();
    }

    public static void dumpBundle(Bundle bundle) {
    }

    private BundleLogger() {
    }
}
