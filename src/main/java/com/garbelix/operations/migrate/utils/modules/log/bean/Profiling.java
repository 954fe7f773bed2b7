/*
 * Groups the flow log and remote API settings and builds both from a metadata JSON string.
 */
package com.garbelix.operations.migrate.utils.modules.log.bean;

import android.text.TextUtils;

import com.garbelix.operations.migrate.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Profiling {
    /**
     * These match the off values that FlowLog and RemoteApi read, where 1 means closed.
     */
    public static final int OPEN = 0;
    public static final int CLOSE = 1;

    public static final String TAG = "Profiling";

    private FlowLog flowLog;
    private RemoteApi remoteApi;

    /**
     * Never returns null and always sets both parts; an empty string, invalid JSON or a missing
     * profiling key leaves fresh defaults. For example, {"profiling":{"flow_log":{"off":1}}}
     * yields a closed flow log and a remote API with off 0 and filter 24.
     */
    public static Profiling parseFromJson(String pay) {
        Profiling profiling = new Profiling();
        FlowLog flowLog = new FlowLog();
        RemoteApi remoteApi = new RemoteApi();
        if (!TextUtils.isEmpty(pay)) {
            try {
                JSONObject jsonObject = new JSONObject(pay);
                if (!jsonObject.isNull("profiling")) {
                    JSONObject strategy = jsonObject.getJSONObject("profiling");
                    flowLog = FlowLog.parseFromJson(strategy);
                    remoteApi = RemoteApi.parseFromJson(strategy);
                }
            } catch (JSONException e) {
                Log.e(TAG, "", e);
            }
        } else {
            Log.w(TAG, "meata data is null.");
        }

        profiling.setFlowLog(flowLog);
        profiling.setRemoteApi(remoteApi);
        return profiling;
    }

    public FlowLog getFlowLog() {
        return flowLog;
    }

    public RemoteApi getRemoteApi() {
        return remoteApi;
    }

    public void setFlowLog(FlowLog flowLog) {
        this.flowLog = flowLog;
    }

    public void setRemoteApi(RemoteApi remoteApi) {
        this.remoteApi = remoteApi;
    }
}
