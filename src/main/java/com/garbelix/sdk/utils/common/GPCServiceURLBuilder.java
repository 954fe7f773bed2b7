package com.garbelix.sdk.utils.common;

import android.content.Context;

import com.garbelix.sdk.service.helper.prefixengine.LinkInfo;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A service's path and the prefixes (base URLs) to send it to, tried in order.
 */
public class GPCServiceURLBuilder {

    private static final String TAG = "GPCServiceURLBuilder";

    private String path;
    /**
     * setPrefixes copies in and getPrefixes copies out, so callers never change this list.
     */
    private final List<LinkInfo> prefixes = new ArrayList<>();

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * A fresh list on each call: the failover of a request removes from it the prefixes that
     * failed.
     */
    public List<LinkInfo> getPrefixes() {
        return new ArrayList<>(prefixes);
    }

    public void setPrefixes(List<LinkInfo> prefixes) {
        // Replaces the whole list; null leaves it empty.
        this.prefixes.clear();
        if (prefixes != null) {
            this.prefixes.addAll(prefixes);
        }
    }

    /**
     * Told which prefix answered. A fixed list keeps no pick; a server list does (see its
     * builder).
     */
    public void setPickPrefix(Context context, LinkInfo prefix) {
        LogUtils.d(TAG, "picked:" + prefix);
    }
}
