/*
 * Offers error, warning and debug calls taking a tag and a message; all three bodies are empty, so
 * calls have no effect.
 */
package com.elbevo.android.util;

public class LoggingUtils {

    public static void error(String tag,String message) {
    }

    public static void warning(String tag,String message) {
    }

    public static void debug(String tag,String message) {
    }
}
