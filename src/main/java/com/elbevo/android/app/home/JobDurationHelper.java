/*
 * Static-only helper whose getDuration returns an empty string for any arguments.
 */
package com.elbevo.android.app.home;

public class JobDurationHelper {

    private JobDurationHelper() {
    }

    public static final String getDuration(String day, String days, String week) {
        return "";
    }

}
