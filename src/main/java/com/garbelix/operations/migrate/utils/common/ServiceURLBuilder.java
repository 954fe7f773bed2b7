package com.garbelix.operations.migrate.utils.common;

import android.content.Context;

import com.garbelix.operations.migrate.service.helper.prefixengine.LinkInfo;
import com.garbelix.operations.migrate.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The base addresses (prefixes) a service is tried at, in order, and the path under them.
 */
public class ServiceURLBuilder {

    private static final String TAG = "ServiceURLBuilder";

    private String path;
    /**
     * Final and only copied into, so later changes to a caller's list do not reach these prefixes.
     */
    private final List<LinkInfo> prefixes = new ArrayList<>();

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPrefixes(List<LinkInfo> prefixes) {
        // A null list leaves no prefixes at all.
        this.prefixes.clear();
        if (prefixes != null) {
            this.prefixes.addAll(prefixes);
        }
    }

    /**
     * A new list each time: callers drop entries from it as prefixes fail.
     */
    public List<LinkInfo> getPrefixes() {
        return new ArrayList<>(prefixes);
    }

    /**
     * Told which prefix answered. A fixed list keeps no pick; a server list does (see its
     * builder).
     */
    public void setPickPrefix(Context context, LinkInfo link) {
        // Only logs the pick; this class stores nothing about it.
        Log.d(TAG, "picked:" + link);
    }
}
