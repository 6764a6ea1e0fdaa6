/*
 * Cancels every notification posted by the calling app through the system NotificationManager; a
 * null context does nothing.
 */
package com.elbevo.android.util;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtils {

    /**
     * Cancels all notifications of this app.
     */
    public static void clearAll(Context context) {
        if ( context != null ) {
        	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        	notificationManager.cancelAll();
        }
    }

}
