/*
 * Stores and reads string, boolean, int and long values by key in one private SharedPreferences
 * file, behind the IPreferenceManager interface. Each write opens its own editor and commits it
 * synchronously, so every save or remove is on disk before it returns, but two saves are never one
 * atomic change.
 */
package com.elbevo.android.common.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbevo.android.app.AppPrefs;

/**
 * The app's data preferences, kept in the SharedPreferences file named AppPrefs.Data. The context
 * hands out one SharedPreferences object per file, which may be used from any thread.
 */
public class PreferenceManager implements IPreferenceManager {

    private final SharedPreferences mPreferences;

    private PreferenceManager(Context context) {
        mPreferences = context.getSharedPreferences(AppPrefs.Data.name(), Context.MODE_PRIVATE);
    }

    public static PreferenceManager getInstance(Context context) {
        // Each call makes a new object, but all of them share the one file; using the application
        // context keeps an instance from holding on to an Activity.
        return new PreferenceManager(context.getApplicationContext());
    }

    @Override
    public void removeAll() {
        mPreferences.edit().clear().commit();
    }

    @Override
    public boolean save(String key, String newValue) {
        // commit blocks until the value is written and returns false if the write failed; a null
        // newValue removes the key.
        return mPreferences.edit().putString(key, newValue).commit();
    }

    @Override
    public boolean save(String key, boolean newValue) {
        return mPreferences.edit().putBoolean(key, newValue).commit();
    }

    @Override
    public boolean save(String key, int newValue) {
        return mPreferences.edit().putInt(key, newValue).commit();
    }

    @Override
    public boolean save(String key, long newValue) {
        return mPreferences.edit().putLong(key, newValue).commit();
    }

    @Override
    public boolean remove(String key) {
        return mPreferences.edit().remove(key).commit();
    }

    @Override
    public String read(String key, String defaultValue) {
        // Returns defaultValue when the key is absent; a value stored under the same key with
        // another type makes the getter throw ClassCastException.
        return mPreferences.getString(key, defaultValue);
    }

    @Override
    public boolean read(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    @Override
    public int read(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    @Override
    public long read(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    @Override
    public boolean contains(String key) {
        return mPreferences.contains(key);
    }
}
