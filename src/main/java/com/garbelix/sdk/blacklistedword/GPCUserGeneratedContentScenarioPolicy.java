package com.garbelix.sdk.blacklistedword;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's content-check policy in a scenario (the detector's app id), as the server tells it:
 * {"scenario": app id, "policy": "none" | "normal" | "strict"}. A policy this SDK does not know is
 * taken as normal.
 */
public class GPCUserGeneratedContentScenarioPolicy {

    private final GPCUserGeneratedContentConst.GPCUserGeneratedContentPolicyType policyType;

    public GPCUserGeneratedContentScenarioPolicy(JSONObject data) throws JSONException {
        // getString throws JSONException when "policy" is missing, so the constructor fails rather
        // than falling back to Normal.
        String policy = data.getString("policy");
        // Case is ignored, so "NONE" and "None" both give None; "" or any other word falls through
        // to Normal.
        if ("none".equalsIgnoreCase(policy)) {
            policyType = GPCUserGeneratedContentConst.GPCUserGeneratedContentPolicyType.None;
        } else if ("strict".equalsIgnoreCase(policy)) {
            policyType = GPCUserGeneratedContentConst.GPCUserGeneratedContentPolicyType.Strict;
        } else {
            policyType = GPCUserGeneratedContentConst.GPCUserGeneratedContentPolicyType.Normal;
        }
    }

    public GPCUserGeneratedContentConst.GPCUserGeneratedContentPolicyType getPolicyType() {
        return policyType;
    }
}
