/*
 * Declares a typed key-value store in which each save overload writes one value under a string key
 * and returns a boolean, and each read overload takes a same-typed default.
 */
package com.elbevo.android.common.manager;

/**
 * Use interface be able to easily manage the implementation of PreferenceManager
 */
public interface IPreferenceManager
{
    void removeAll();

    boolean save(String key, String newValue);

    boolean save(String key, boolean newValue);

    boolean save(String key, int newValue);

    boolean save(String key, long newValue);

    boolean remove(String key);

    String read(String key, String defaultValue);

    boolean read(String key, boolean defaultValue);

    int read(String key, int defaultValue);

    long read(String key, long defaultValue);

    boolean contains(String key);
}
