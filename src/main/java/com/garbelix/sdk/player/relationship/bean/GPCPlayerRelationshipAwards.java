/*
 * Builds award data from a JSON object: image URLs from the "img" field of each element of "list",
 * and the text under "text_after_successful_addition".
 */
package com.garbelix.sdk.player.relationship.bean;

import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPCPlayerRelationshipAwards {
    public static final String TAG = "GPCPlayerRelationshipAwards";

    /**
     * Starts empty, so an absent "list" yields an empty list rather than null.
     */
    public List<String> awardImageURLs = new ArrayList<>();
    public String localizedEstablishedAwardDescription;

    /**
     * Never throws. A null argument or bad data is caught and logged, and the object built so far
     * is returned. Keys that are absent or JSON null leave their fields at their defaults.
     */
    public static GPCPlayerRelationshipAwards fromJSONObject(JSONObject o) {
        GPCPlayerRelationshipAwards relationshipAwards = new GPCPlayerRelationshipAwards();
        try {
            if (!o.isNull("list")) {
                JSONArray imgs = o.getJSONArray("list");
                if (imgs != null) {
                    int length = imgs.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject img = imgs.getJSONObject(i);
                        // An element without "img" throws here. The URLs added so far are kept,
                        // and the description, read after the loop, is skipped.
                        relationshipAwards.awardImageURLs.add(img.getString("img"));
                    }
                }
            }
            if (!o.isNull("text_after_successful_addition")) {
                relationshipAwards.setLocalizedEstablishedAwardDescription(o.getString("text_after_successful_addition"));
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "fromJSONObject", e);
        }
        return relationshipAwards;
    }

    public List<String> getAwardImageURLs() {
        return awardImageURLs;
    }

    public String getLocalizedEstablishedAwardDescription() {
        return localizedEstablishedAwardDescription;
    }

    public void setAwardImageURLs(List<String> awardImageURLs) {
        this.awardImageURLs = awardImageURLs;
    }

    public void setLocalizedEstablishedAwardDescription(String localizedEstablishedAwardDescription) {
        this.localizedEstablishedAwardDescription = localizedEstablishedAwardDescription;
    }
}
