/*
 * Declares two constants, Config and Data, and nothing else.
 */
package com.elbevo.android.app;

public enum AppPrefs {
    Config,
    Data
}
