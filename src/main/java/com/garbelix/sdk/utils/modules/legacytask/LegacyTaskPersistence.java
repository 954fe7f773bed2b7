package com.garbelix.sdk.utils.modules.legacytask;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.GPCNotificationCenter;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps legacy tasks across process restarts, one entry per task id, as LegacyTask JSON. Tasks are
 * saved while the SDK is not up; once it is, process hands each one to the modules, and a task
 * stays until a module reports it finished.
 */
public class LegacyTaskPersistence {
    private static final String TAG = "LegacyTaskPersistence";
    private static final String PROFILE = "gpc_legacy_tasks";

    /**
     * Forgets a task that a module reports finished. One observer for the process, so that the
     * notification center holds it once however often the SDK starts.
     */
    private static final GPCNotificationCenter.Observer FINISH_OBSERVER = new GPCNotificationCenter.Observer() {
        @Override
        public void onNotification(GPCNotification notification) {
            if (notification.getObject() instanceof LegacyTask) {
                LegacyTask task = (LegacyTask) notification.getObject();
                LogUtils.d(TAG, "finished:" + task.getTaskId());
                // A fresh instance opens the same preferences file, so no instance has to be kept.
                new LegacyTaskPersistence(ModulesManager.getContext()).remove(task.getTaskId());
            }
        }
    };

    private final SharedPreferences preferences;

    public LegacyTaskPersistence(Context context) {
        // All tasks share one preferences file, keyed by task id.
        this.preferences = context.getSharedPreferences(PROFILE, Context.MODE_PRIVATE);
    }

    public void save(LegacyTask task) {
        // A task with the same id replaces the earlier one; apply writes to disk in the
        // background.
        preferences.edit().putString(task.getTaskId(), task.toJson()).apply();
    }

    public void remove(String taskId) {
        preferences.edit().remove(taskId).apply();
    }

    /**
     * The saved tasks; an entry that does not parse is dropped.
     */
    public List<LegacyTask> loadAll() {
        List<LegacyTask> tasks = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // A value that is not a string is dropped as well.
            LegacyTask task = entry.getValue() instanceof String ? LegacyTask.creatFromJson((String) entry.getValue()) : null;
            if (task == null) {
                LogUtils.w(TAG, "dropped unreadable task:" + entry.getKey());
                // Removal goes through an editor, not the map being iterated, so the loop is not
                // disturbed.
                remove(entry.getKey());
            } else {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * Posts each saved task as "legacy_task_process" for the modules to run, and removes each one
     * that comes back as "legacy_task_finish". A task that fails stays for the next start.
     */
    public void process(GPCNotificationCenter notificationCenter) {
        // Added before any task is posted, so a task that finishes during postNotification is
        // still removed.
        notificationCenter.addObserver(GPCNotificationCenter.Notification.LEGACY_TASK_FINISH, FINISH_OBSERVER);
        for (LegacyTask task : loadAll()) {
            LogUtils.d(TAG, "process:" + task);
            notificationCenter.postNotification(new GPCNotification(GPCNotificationCenter.Notification.LEGACY_TASK_PROCESS, task));
        }
    }
}
