/*
 * Holds the remote_api part of the profiling settings, an off switch and a bit mask that selects
 * which HTTP status classes count as valid.
 */
package com.garbelix.operations.migrate.utils.modules.log.bean;

import com.garbelix.operations.migrate.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteApi {
    public static final String TAG = "RemoteApi";

    private int off = 0;
    /**
     * Bit mask over the CODE_ constants; the default 24 is 8 plus 16, which selects 4xx and 5xx
     * only.
     */
    private int filter = 24;

    private static final int CODE_100 = 1;
    private static final int CODE_200 = 2;
    private static final int CODE_300 = 4;
    private static final int CODE_400 = 8;
    private static final int CODE_500 = 16;


    /**
     * Missing or null keys keep the defaults, off 0 and filter 24. A JSONException is logged and
     * the partly filled object is returned.
     */
    public static RemoteApi parseFromJson(JSONObject rootJson) {
        RemoteApi remoteApi = new RemoteApi();

        try {
            if (!rootJson.isNull("remote_api")) {
                JSONObject json = rootJson.getJSONObject("remote_api");
                if (!json.isNull("off")) {
                    remoteApi.setOff(json.getInt("off"));
                }
                if (!json.isNull("filter")) {
                    remoteApi.setFilter(json.getInt("filter"));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }

        return remoteApi;
    }

    public int getFilter() {
        return filter;
    }

    public int getOff() {
        return off;
    }

    public boolean isOpen() {
        return off != 1;
    }

    /**
     * With the default filter 24, 404 gives 24 & 8 = 8, so true, and 302 gives 24 & 4 = 0, so
     * false. Exactly 200 is always false whatever the mask, and codes outside 100 to 599 are
     * always true.
     */
    public boolean isValidResponseCode(int responseCode) {
        if (responseCode >= 100 && responseCode < 200) {
            return (filter & CODE_100) != 0;
        } else if (responseCode >= 200 && responseCode < 300) {
            if(responseCode==200) {
                return false;
            }
            else {
                return (filter & CODE_200) != 0;
            }
        } else if (responseCode >= 300 && responseCode < 400) {
            return (filter & CODE_300) != 0;
        } else if (responseCode >= 400 && responseCode < 500) {
            return (filter & CODE_400) != 0;
        } else if (responseCode >= 500 && responseCode < 600) {
            return (filter & CODE_500) != 0;
        }

        return true;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public void setOff(int off) {
        this.off = off;
    }
}
