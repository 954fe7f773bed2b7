/*
 * Wraps one SharedPreferences file, opened in private mode by the constructor, with typed read and
 * write pairs. Writes go through apply(), which queues the disk write asynchronously, while later
 * reads see the new value at once.
 */
package com.garbelix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named key-value profile over SharedPreferences. An absent key reads as "", 0 or false.
 */
public class LocalStorage {
    private final SharedPreferences preferences;

    public LocalStorage(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The only way to tell a stored "", 0 or false from an absent key, because the read methods
     * return the same value for both.
     */
    public boolean keyExists(String key) {
        return preferences.contains(key);
    }

    public String readString(String key) {
        return preferences.getString(key, "");
    }

    public void writeString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * A key stored with a different type makes SharedPreferences throw ClassCastException here.
     */
    public long readLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public void writeLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean readBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void writeBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int readInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void writeInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
