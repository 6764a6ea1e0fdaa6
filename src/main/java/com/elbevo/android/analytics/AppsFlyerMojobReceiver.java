/*
 * Records install referrer data from a broadcast against the current Parse installation. onReceive
 * reacts only to intents with non-empty extras, which it turns into a string with BundleLogger.
 * collectAppsFlyerInfo counts "AppsFlyer" rows whose "appsflyerInstall" equals the installation
 * id, and it creates a new row only when that count is zero. The row stores the id and the extras
 * string and is saved with saveEventually. Both a success and a failure are logged at warning
 * level.
 */
package com.elbevo.android.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elbevo.android.util.BundleLogger;
import com.elbevo.android.util.LoggingUtils;
import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

public class AppsFlyerMojobReceiver extends BroadcastReceiver {
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        // A null intent, missing extras or an empty bundle writes nothing.
        if (intent != null && intent.getExtras() != null && !intent.getExtras().isEmpty()) {

            collectAppsFlyerInfo(ParseInstallation.getCurrentInstallation(),
                    BundleLogger.asString(intent.getExtras()));

        }
    }

    /**
     * Static, so it can be called without a receiver instance. synchronized locks the class, but
     * only while the query is started; the count and save run later in callbacks.
     */
    public static final synchronized void collectAppsFlyerInfo(
            final ParseInstallation installation, final String data) {
        if (installation != null) {
            // Created up front but filled and saved only inside the count callback.
            final ParseObject appsFlyerInstallation = ParseObject.create("AppsFlyer");
            ParseQuery<ParseObject> appsflyerQuery = ParseQuery
                    .getQuery("AppsFlyer");
            appsflyerQuery.whereEqualTo("appsflyerInstall", installation.getInstallationId());
            appsflyerQuery.countInBackground(new CountCallback() {

                @Override
                public void done(int count, ParseException e) {
                    // A failed count is treated like an existing row, so nothing is saved.
                    if (e == null && count == 0) {
                        appsFlyerInstallation.put("appsflyerInstall", installation.getInstallationId());
                        appsFlyerInstallation.put("referrerParameters", data);
                        // saveEventually keeps the object locally and retries when the network is
                        // available, so the callback may fire much later.
                        appsFlyerInstallation.saveEventually(new SaveCallback() {

                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    // getClass() here is the anonymous SaveCallback class, so the
                                    // log tag is that inner class's name.
                                    LoggingUtils
                                            .warning(getClass().getName(),
                                                    "installation save failed: "
                                                            + installation);
                                    e.printStackTrace();
                                } else {
                                    LoggingUtils
                                            .warning(getClass().getName(),
                                                    "installation saved: "
                                                            + installation);
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
