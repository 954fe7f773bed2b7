package com.garbelix.operations.migrate;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garbelix.operations.migrate.utils.modules.ModulesManager;

import java.util.UUID;

/**
 * The ids of this install as the operations SDK knows them.
 */
public class IdsManager {

    private static final String PREFERENCES = "OPS_ids";
    private static final String KEY_UIID = "uiid";
    private static final IdsManager sInstance = new IdsManager();

    public static IdsManager sharedInstance() {
        return sInstance;
    }

    /**
     * The install id: made on first use and kept.
     */
    public synchronized String getUIID() {
        SharedPreferences preferences = ModulesManager.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String uiid = preferences.getString(KEY_UIID, "");
        if (TextUtils.isEmpty(uiid)) {
            uiid = UUID.randomUUID().toString();
            // commit() writes synchronously, so the id is stored before it is returned. Because
            // the method is synchronized, two threads cannot create two different ids.
            preferences.edit().putString(KEY_UIID, uiid).commit();
        }
        return uiid;
    }
}
