package com.elbevo.android.util;

import android.text.TextUtils;
import android.util.Patterns;

public class ValidatorUtils {

    /**
     * the private constructor
     */
    private ValidatorUtils() {
    }

    /**
     * return the target string is valid email address or not
     */
    public static boolean isValidEmail(String target) {
        // Null and empty input return false before the pattern runs, and the whole string must
        // match, not just part of it.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isValidPhoneNumber(String target) {
        return !TextUtils.isEmpty(target) && Patterns.PHONE.matcher(target).matches();
    }
}
