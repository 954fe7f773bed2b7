package com.syvitia.bzbee.magiccarddeluxe.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game's own preferences (first login, the one-time report flags). The Activity hands it the
 * application context when the game starts; before that, reads give the default and writes are
 * dropped.
 */
public class PreferencesMgr {
    private static final String PREFERENCES_NAME = "magiccarddeluxe";

    private static PreferencesMgr s_Instance;
    private SharedPreferences m_Preferences;

    public static synchronized PreferencesMgr getInstance() {
        if (s_Instance == null) {
            s_Instance = new PreferencesMgr();
        }
        return s_Instance;
    }

    public void initialize(Context context) {
        // Only the application context is held, so this singleton never keeps the Activity alive.
        // Calling again rebinds to the same preferences file.
        m_Preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defValue) {
        // Before initialize, the default comes back even for keys saved in an earlier run.
        return m_Preferences == null ? defValue : m_Preferences.getLong(key, defValue);
    }

    public void setLong(String key, long value) {
        if (m_Preferences != null) {
            // apply writes to disk in the background. The value is readable at once but can be
            // lost if the process dies first.
            m_Preferences.edit().putLong(key, value).apply();
        }
    }

    public boolean getBoolean(String key, boolean defValue) {
        return m_Preferences == null ? defValue : m_Preferences.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        if (m_Preferences != null) {
            m_Preferences.edit().putBoolean(key, value).apply();
        }
    }
}
