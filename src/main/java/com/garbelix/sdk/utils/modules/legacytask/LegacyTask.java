/*
 * A saved unit of deferred work with an id, a name, an integer type and a data string, converted
 * to and from a JSON object with the keys id, name, type and data; LegacyTaskPersistence stores
 * toJson output and rebuilds tasks with creatFromJson.
 */
package com.garbelix.sdk.utils.modules.legacytask;

import com.garbelix.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LegacyTask {
    public static final int TYPE_HTTP = 1;
    public static final String NAME_MESSAGE_READ = "MessageRead";

    private static final String TAG = "LegacyTask";
    private String taskId;
    private int type;
    private String name;
    private String data;

    /**
     * Returns null when the text is not JSON or any of the four keys is missing or cannot be read
     * as the needed type, because getString and getInt then throw JSONException; callers treat
     * null as unreadable.
     */
    public static LegacyTask creatFromJson(String jsonStr) {
        LegacyTask task = null;
        try {
            task = new LegacyTask();
            JSONObject jsonObject = new JSONObject(jsonStr);
            task.setTaskId(jsonObject.getString("id"));
            task.setName(jsonObject.getString("name"));
            task.setType(jsonObject.getInt("type"));
            task.setData(jsonObject.getString("data"));
        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
            return null;
        }
        return task;
    }

    public String getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public String getTaskId() {
        return taskId;
    }

    public int getType() {
        return type;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A failed put is logged and the remaining keys are skipped; a null field is left out by put,
     * so creatFromJson would reject the resulting JSON.
     */
    public String toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", taskId);
            json.put("name", name);
            json.put("type", type);
            json.put("data", data);
        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
        }

        return json.toString();
    }

    @Override
    public String toString() {
        return "LegacyTask{" +
                "taskId='" + taskId + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
