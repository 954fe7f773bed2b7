/*
 * Holds a list of server prefixes in memory and decides the order in which they are offered. A
 * pick set through setPickPrefix wins outright. Otherwise GENERAL mode returns the list as it is,
 * and PICK_OVER mode rotates it to start at the pick stored in SharedPreferences, but only while
 * the stored updated_at equals this list's updatedAt. setPickPrefix keeps the store in line with
 * the mode: PICK_OVER writes the pick, the mode and updatedAt, and GENERAL wipes what an earlier
 * PICK_OVER run left. The list, mode and updatedAt should be set before the picks are read or
 * written.
 */
package com.garbelix.sdk.service.helper.prefixengine;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A server list of LinkInfo prefixes; in PICK_OVER mode the picked prefix is persisted as JSON.
 */
public class ServerListModelLinkImpl implements ServerListModel {
    private static final String TAG = ServerListModelLinkImpl.class.getSimpleName();
    private static final String PICK_PREFIX = "pick_prefix";
    private static final String SAL_RULE_MODE = "sal_rule_mode";
    private static final String UPDATED_AT = "updated_at";

    /**
     * When this is null, the two read helpers act as if nothing were stored; the methods that
     * write to the store need it.
     */
    private Context context;
    private String persistentFileName;

    /**
     * The prefix picked in this instance. Once it is set, getPickPrefix returns only this prefix.
     */
    private LinkInfo pickPrefix;
    private List<LinkInfo> sal;
    private SALRuleMode salRuleMode;
    private String updatedAt;

    public ServerListModelLinkImpl(Context context, String persistentFileName) {
        this.context = context;
        this.persistentFileName = persistentFileName;
        this.sal = new ArrayList<>();
        this.salRuleMode = SALRuleMode.GENERAL;
    }

    private void clearPersistentInfo() {
        SharedPreferences salSharedPreference = this.context.getSharedPreferences(this.persistentFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = salSharedPreference.edit();
        // The values are blanked rather than removed; an empty pick parses to null and so reads as
        // no pick.
        editor.putString(PICK_PREFIX, "");
        editor.putString(SAL_RULE_MODE, "");
        editor.putString(UPDATED_AT, "");
        // commit writes synchronously, so the store is updated before the method returns.
        editor.commit();
    }

    private LinkInfo getPickLink() {
        if (this.context == null) {
            LogUtils.e(TAG, "context is null.");
            return null;
        }
        SharedPreferences salSharedPreference = this.context.getSharedPreferences(this.persistentFileName, Context.MODE_PRIVATE);
        String linkInfoData = salSharedPreference.getString(PICK_PREFIX, "");
        // An empty or malformed stored value makes createFromData return null.
        return LinkInfo.createFromData(linkInfoData);
    }

    private String getUpdatedAtTmp() {
        String tempUpdatedAt = "";
        if (this.context == null) {
            LogUtils.e(TAG, "context is null.");
            return tempUpdatedAt;
        }

        SharedPreferences salSharedPreference = this.context.getSharedPreferences(this.persistentFileName, Context.MODE_PRIVATE);
        tempUpdatedAt = salSharedPreference.getString(UPDATED_AT, "");

        return tempUpdatedAt;
    }

    /**
     * A null route stores an empty pick, which reads back as no pick.
     */
    private void updatePersistentInfo(LinkInfo route, String salRuleMode, String updatedAt) {
        SharedPreferences salSharedPreference = this.context.getSharedPreferences(this.persistentFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = salSharedPreference.edit();
        editor.putString(PICK_PREFIX, route == null ? "" : route.toPersistenceData());
        editor.putString(SAL_RULE_MODE, salRuleMode);
        editor.putString(UPDATED_AT, updatedAt);
        editor.commit();
    }

    @Override
    public List<LinkInfo> getPickPrefix() {
        List<LinkInfo> tempPrefix = new ArrayList<>();
        // An in-memory pick wins over the mode and the list, and the result is that single prefix.
        if (this.pickPrefix != null) {
            tempPrefix.add(this.pickPrefix);
        } else {
            switch (this.salRuleMode) {
                case GENERAL:
                    tempPrefix.addAll(this.sal);
                    break;
                case PICK_OVER:
                    // The stored pick counts only if it was saved for the same list version. A
                    // different or null updatedAt makes the code ignore it.
                    if (this.getUpdatedAtTmp().equals(this.updatedAt)) {
                        LinkInfo pickLink = getPickLink();
                        if (pickLink != null) {
                            // Rotate the list so that it starts at the persisted pick
                            List<LinkInfo> left = new ArrayList<>();

                            // Links before the pick go to left; the pick and every link after it
                            // go straight into the result, and left is appended at the end. For
                            // example, [A, B, C, D] with pick C gives [C, D, A, B]. A pick that is
                            // not in the list sends every link to left, so the order stays
                            // unchanged.
                            boolean p = false;
                            for (LinkInfo link : this.sal) {
                                if (link.equals(pickLink)) {
                                    p = true;
                                }

                                if (!p) {
                                    left.add(link);
                                } else {
                                    tempPrefix.add(link);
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
                default:
                    LogUtils.e(TAG, "Unknown Type:" + this.salRuleMode);
                    break;
            }
        }

        for (LinkInfo linkInfo : tempPrefix) {
            LogUtils.d(TAG, "getPickPrefix:" + linkInfo.toString());
        }
        // A new list is built on each call, so callers can change it without touching sal.
        return tempPrefix;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<LinkInfo> getSal() {
        return sal;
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
    public void setPickPrefix(LinkInfo pickPrefix) {
        // Null is accepted here: it clears the in-memory pick, and in
        // PICK_OVER mode the persist step below stores an empty pick.
        this.pickPrefix = pickPrefix;
        // GENERAL clears the store only when it was last written in PICK_OVER mode, so an old pick
        // cannot return if the mode later switches back.
        switch (this.salRuleMode) {
            case GENERAL:
                SharedPreferences salSharedPreference = this.context.getSharedPreferences(this.persistentFileName, Context.MODE_PRIVATE);
                String tempSalRuleMode = salSharedPreference.getString(SAL_RULE_MODE, "");
                if (SALRuleMode.PICK_OVER.name().equals(tempSalRuleMode)) {
                    clearPersistentInfo();
                }

                break;
            case PICK_OVER:
                // The pick is stored with the current updatedAt, which getPickPrefix compares
                // against later.
                updatePersistentInfo(pickPrefix, this.salRuleMode.name(), this.updatedAt);
                break;
            default:
                LogUtils.e(TAG, "Unknown Type:" + this.salRuleMode);
                break;
        }
    }

    public void setSal(List<LinkInfo> sal) {
        // A null argument is ignored and the old entries stay. Otherwise the entries are copied
        // in, so later changes to the caller's list do not reach this model.
        if (sal != null) {
            this.sal.clear();
            this.sal.addAll(sal);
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
