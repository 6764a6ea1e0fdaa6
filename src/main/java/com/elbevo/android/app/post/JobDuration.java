/*
 * Turns a job duration value into display text. Values above DATE_DURATION_THRESHOLD are treated
 * as a Unix timestamp in seconds and formatted as a yyyy/MM/dd date. Smaller values are looked up
 * in a fixed table of preset durations and mapped to a string resource, and anything not in the
 * table gives an empty string. The table is filled once in the static initializer and is only read
 * afterward.
 */
package com.elbevo.android.app.post;

import android.content.res.Resources;

import com.elbevo.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JobDuration {

    /**
     * ASAP and TO_BE_DECIDED are sentinels, not lengths: 0 and 1 get their own strings while
     * sharing the lookup table with the second counts below.
     */
    public static final long ASAP = 0;
    public static final long TO_BE_DECIDED = 1;
    public static final long SECONDS_IN_DAY = 86400;
    public static final long SECONDS_IN_2_DAYS = SECONDS_IN_DAY * 2;
    public static final long SECONDS_IN_3_DAYS = SECONDS_IN_DAY * 3;
    public static final long SECONDS_IN_4_DAYS = SECONDS_IN_DAY * 4;
    public static final long SECONDS_IN_5_DAYS = SECONDS_IN_DAY * 5;
    public static final long SECONDS_IN_6_DAYS = SECONDS_IN_DAY * 6;
    public static final long SECONDS_IN_7_DAYS = SECONDS_IN_DAY * 7;
    public static final long SECONDS_IN_2_WEEKS = SECONDS_IN_7_DAYS * 2;
    public static final long SECONDS_IN_MONTH = SECONDS_IN_DAY * 30;
    public static final long SECONDS_IN_3_MONTH = SECONDS_IN_MONTH * 3;
    public static final long SECONDS_IN_6_MONTH = SECONDS_IN_MONTH * 6;
    /**
     * 86400 * 365 - 100 = 31535900, so only that exact value maps to the one-year string.
     */
    public static final long SECONDS_IN_YEAR = SECONDS_IN_DAY * 365 - 100;
    /**
     * The largest table key, 31535900, sits below this value, so every preset takes the lookup
     * branch.
     */
    public static final long DATE_DURATION_THRESHOLD = 31556926;

    static Map<Long, Integer> durationToStringResId = new HashMap<>();

    static {
        // fixed durations
        durationToStringResId.put(ASAP, R.string.duration_asap);
        durationToStringResId.put(TO_BE_DECIDED, R.string.duration_tbd);

        durationToStringResId.put(SECONDS_IN_DAY, R.string.duration_1_day);
        durationToStringResId.put(SECONDS_IN_2_DAYS, R.string.duration_2_day);
        durationToStringResId.put(SECONDS_IN_3_DAYS, R.string.duration_3_day);
        durationToStringResId.put(SECONDS_IN_4_DAYS, R.string.duration_4_day);
        durationToStringResId.put(SECONDS_IN_5_DAYS, R.string.duration_5_day);
        durationToStringResId.put(SECONDS_IN_6_DAYS, R.string.duration_6_day);
        durationToStringResId.put(SECONDS_IN_7_DAYS, R.string.duration_1_week);
        durationToStringResId.put(SECONDS_IN_2_WEEKS, R.string.duration_2_week);

        durationToStringResId.put(SECONDS_IN_MONTH, R.string.duration_1_month);
        durationToStringResId.put(SECONDS_IN_3_MONTH, R.string.duration_3_month);
        durationToStringResId.put(SECONDS_IN_6_MONTH, R.string.duration_6_month);
        durationToStringResId.put(SECONDS_IN_YEAR, R.string.duration_1_year);

    }

    private JobDuration() {
    }

    public static final String getDisplayDuration(Resources resources, long timeDuration) {

        String timeString;

        // Example: 1500000000 exceeds the threshold and becomes 1500000000000 ms for Date, while
        // 86400 stays below it and maps to the one-day string.
        if (timeDuration > DATE_DURATION_THRESHOLD) {

            Date date = new Date(timeDuration * 1000);
            // SimpleDateFormat uses the default locale and time zone, so the same timestamp can
            // show a different day on different devices.
            DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
            timeString = formatter.format(date);
        } else {

            if (durationToStringResId.containsKey(timeDuration)) {
                timeString = resources.getString(durationToStringResId.get(timeDuration));
            } else {
                // A duration missing from the table, such as 90000, gets an empty string rather
                // than an approximate label.
                timeString = "";
            }
        }

        return timeString;
    }

}
