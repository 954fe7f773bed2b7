/*
 * Keeps a list of server prefixes and decides the order in which they are returned, wrapping each
 * one as a LinkInfo with no timeout. A prefix chosen through setPickPrefix is held in memory and,
 * in PICK_OVER mode, is saved to SharedPreferences together with the mode and the list's updatedAt
 * value. getPickPrefix returns only the in-memory pick when one is set. Otherwise, in PICK_OVER
 * mode, it starts the list at the saved pick, but only while the saved updatedAt equals the
 * current one. The list, mode and updatedAt come from the setters, and both pick methods read
 * them.
 */
package com.garbelix.operations.migrate.service.helper.prefixengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garbelix.operations.migrate.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ServerListModel implements IServerListModel {
    private static final String TAG = ServerListModel.class.getSimpleName();
    private static final String PICK_PREFIX = "pick_prefix";
    private static final String SAL_RULE_MODE = "sal_rule_mode";
    private static final String UPDATED_AT = "updated_at";

    private Context context;
    private String persistentFileName;

    /**
     * This pick is held only in memory, and any non-empty value overrides the list in
     * getPickPrefix.
     */
    private String pickPrefix;
    private List<String> sal;
    private SALRuleMode salRuleMode;
    private String updatedAt;

    public ServerListModel(Context context, String persistentFileName) {
        this.context = context;
        this.persistentFileName = persistentFileName;
        this.sal = new ArrayList<>();
        this.salRuleMode = SALRuleMode.GENERAL;
    }

    /**
     * Writes the three keys in one synchronous commit, so they are stored together as a set.
     */
    private void updatePersistentInfo(Context context, String pickPrefix, String salRuleMode, String updatedAt) {
        SharedPreferences salSharedPreference = context.getSharedPreferences(this.persistentFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = salSharedPreference.edit();
        editor.putString(PICK_PREFIX, pickPrefix);
        editor.putString(SAL_RULE_MODE, salRuleMode);
        editor.putString(UPDATED_AT, updatedAt);
        editor.commit();
    }

    @Override
    public List<LinkInfo> getPickPrefix() {
        List<String> tempPrefix = new ArrayList<>();
        if (!TextUtils.isEmpty(this.pickPrefix)) {
            tempPrefix.add(this.pickPrefix);
        } else {
            switch (this.salRuleMode) {
                case GENERAL:
                    tempPrefix.addAll(this.sal);
                    break;
                case PICK_OVER:
                    SharedPreferences salSharedPreference = this.context.getSharedPreferences(this.persistentFileName, Context.MODE_PRIVATE);
                    // A saved pick counts only when it was saved against the same updatedAt. When
                    // updatedAt differs or is null, the list is returned in its own order.
                    String tempUpdatedAt = salSharedPreference.getString(UPDATED_AT, "");
                    if (tempUpdatedAt.equals(this.updatedAt)) {
                        String tempPickPrefix = salSharedPreference.getString(PICK_PREFIX, "");
                        if (!TextUtils.isEmpty(tempPickPrefix)) {
                            // Rotate the list so that it starts at the persisted pick
                            List<String> left = new ArrayList<>();
                            boolean p = false;
                            // Example: the list [A, B, C] with a saved pick of B gives [B, C, A].
                            // A pick that is not in the list leaves p false, so every item goes to
                            // left and the order stays [A, B, C].
                            for (String prefix : this.sal) {
                                if (prefix.equals(tempPickPrefix)) {
                                    p = true;
                                }

                                if (!p) {
                                    left.add(prefix);
                                } else {
                                    tempPrefix.add(prefix);
                                }
                            }

                            tempPrefix.addAll(left);
                        } else {
                            tempPrefix.addAll(this.sal);
                        }
                    } else {
                        tempPrefix.addAll(this.sal);
                    }

                    break;
            }
        }

        // Links are built with the one-argument constructor, so each one has UNDEFINED_TIMEOUT.
        List<LinkInfo> links = new ArrayList<>();
        for (String prefix : tempPrefix) {
            Log.d(TAG, "getPickPrefix:" + prefix);
            links.add(new LinkInfo(prefix));
        }
        return links;
    }

    /**
     * Returns new LinkInfo objects, so changing them does not change the stored prefixes.
     */
    public List<LinkInfo> getSal() {
        List<LinkInfo> links = new ArrayList<>();
        for (String prefix : sal) {
            links.add(new LinkInfo(prefix));
        }
        return links;
    }

    @Override
    public SALRuleMode getSalRuleMode() {
        return salRuleMode;
    }

    @Override
    public String getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void setPickPrefix(LinkInfo link) {
        if (link == null) {
            Log.e(TAG, "setPickPrefix pickPrefix is null.");
            return;
        }
        // The in-memory pick is set in both modes; only what is written to storage differs.
        this.pickPrefix = link.getPrefix();
        switch (this.salRuleMode) {
            case GENERAL:
                SharedPreferences salSharedPreference = this.context.getSharedPreferences(this.persistentFileName, Context.MODE_PRIVATE);
                String tempSalRuleMode = salSharedPreference.getString(SAL_RULE_MODE, "");
                // A pick saved earlier under PICK_OVER is blanked, so it is not applied if the
                // mode later returns to PICK_OVER.
                if (SALRuleMode.PICK_OVER.name().equals(tempSalRuleMode)) {
                    updatePersistentInfo(this.context, "", "", "");
                }

                break;
            case PICK_OVER:
                // Saves the pick tagged with the current updatedAt, which getPickPrefix later
                // compares against.
                updatePersistentInfo(this.context, this.pickPrefix, this.salRuleMode.name(), this.updatedAt);
                break;
        }
    }

    public void setSal(List<LinkInfo> sal) {
        // A null list is ignored and the old prefixes stay; otherwise only the prefix strings are
        // kept and the timeouts are dropped.
        if (sal != null) {
            this.sal.clear();
            for (LinkInfo link : sal) {
                this.sal.add(link.getPrefix());
            }
        }
    }

    public void setSalRuleMode(SALRuleMode salRuleMode) {
        this.salRuleMode = salRuleMode;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mode:");
        sb.append(this.salRuleMode.name());
        sb.append("\n");
        sb.append("prefixes:");
        sb.append(this.sal);
        sb.append("\n");
        sb.append("persistentFileName:");
        sb.append(this.persistentFileName);
        sb.append("\n");
        return sb.toString();
    }
}
