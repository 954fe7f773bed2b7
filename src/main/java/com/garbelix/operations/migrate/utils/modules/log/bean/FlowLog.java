/*
 * Holds the flow_log part of the profiling settings, an off switch and an optional list of vip
 * strings, read from JSON.
 */
package com.garbelix.operations.migrate.utils.modules.log.bean;

import com.garbelix.operations.migrate.utils.JsonParserUtils;
import com.garbelix.operations.migrate.utils.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowLog {
    public static final String TAG = "FlowLog";

    private int off = 0;
    private List<String> vips;

    /**
     * Missing or null keys keep the defaults, off 0 and vips null. A JSONException is logged, and
     * the object is returned with whatever fields were set before it.
     */
    public static FlowLog parseFromJson(JSONObject rootJson) {
        FlowLog flowLog = new FlowLog();

        try {
            if (!rootJson.isNull("flow_log")) {
                JSONObject json = rootJson.getJSONObject("flow_log");
                if(!json.isNull("off")) {
                    flowLog.setOff(json.getInt("off"));
                }
                if(!json.isNull("vips")) {
                    List<String> list = JsonParserUtils.getStringListFromJson(json, "vips");
                    flowLog.setVips(list);
                }


            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }

        return flowLog;
    }

    public int getOff() {
        return off;
    }

    public List<String> getVips() {
        return vips;
    }

    /**
     * Only the exact value 1 closes the log; 0, 2 or -1 all count as open.
     */
    public boolean isOpen() {
        return off!=1;
    }

    public void setOff(int off) {
        this.off = off;
    }

    public void setVips(List<String> vips) {
        this.vips = vips;
    }
}
