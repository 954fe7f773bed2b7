package com.garbelix.sdk.utils.modules.legacytask;

import android.content.Context;

import com.garbelix.util.LocalStorage;

/**
 * Keeps legacy tasks across process restarts, one entry per task id, as LegacyTask JSON.
 */
public class LegacyTaskPersistence {
    private final LocalStorage storage;

    public LegacyTaskPersistence(Context context) {
        this.storage = new LocalStorage(context, "gpc_legacy_tasks");
    }

    public void save(LegacyTask task) {
        storage.writeString(task.getTaskId(), task.toJson());
    }
}
