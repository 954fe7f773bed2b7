/*
 * Holds the outcome of one content check: the request's content, payload, ids, scenario and queue
 * tag, the overall suggestion, the raw server JSON and per-scene details. setup fills only the
 * suggestion, raw data and details from the server object. The other fields come through the
 * setters. toString renders everything as multi-line text and logs it.
 */
package com.garbelix.sdk.blacklistedword;

import android.text.TextUtils;

import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPCUserGeneratedContentDetectResult {
    public String content;
    public String payload;
    public String dataId;
    public String dataType;

    /**
     * Null until setup runs on a non-null object or setSuggestion is called.
     */
    public GPCUserGeneratedContentConst.GPCUserGeneratedContentDetectSuggestion suggestion;
    /**
     * Null until setup gets a non-null object, and each such setup replaces it with a fresh list.
     */
    public List<GPCUserGeneratedContentDetectResultDetail> details;

    public String rawData;
    public String scenario;
    public String queueTag;

    public static final String LOG_TAG = "GPCUserGeneratedContentDetectResult";

    public static class GPCUserGeneratedContentDetectResultDetail {
        public String scene;
        public String label;
        public double rate;
        public String reason;
        public String suggestion;

        /**
         * Missing keys become empty strings and a missing rate becomes 0.0, so none of these
         * fields is left null. reason comes from the nested extras object and is empty when extras
         * is absent or is not an object.
         */
        public void setupData(JSONObject dataObj) {
            scene = dataObj.optString("scene", "");
            label = dataObj.optString("label", "");
            rate = dataObj.optDouble("rate", 0.0);
            suggestion = dataObj.optString("suggestion", "");

            JSONObject extras = dataObj.optJSONObject("extras");
            reason = extras == null ? "" : extras.optString("reason", "");
        }

        @Override
        public String toString() {
            return "GPCUserGeneratedContentDetectResultDetail{" +
                    "label='" + label + '\'' +
                    ", scene='" + scene + '\'' +
                    ", rate=" + rate +
                    ", reason='" + reason + '\'' +
                    ", suggestion='" + suggestion + '\'' +
                    '}';
        }
    }

    // region Getters
    public String getContent() {
        return content;
    }

    public String getDataId() {
        return dataId;
    }

    public String getDataType() {
        return dataType;
    }

    public List<GPCUserGeneratedContentDetectResultDetail> getDetails() {
        return details;
    }

    public String getPayload() {
        return payload;
    }

    public String getQueueTag() {
        return queueTag;
    }

    public String getRawData() {
        return rawData;
    }

    public String getScenario() {
        return scenario;
    }

    public GPCUserGeneratedContentConst.GPCUserGeneratedContentDetectSuggestion getSuggestion() {
        return suggestion;
    }

    // endregion

    // region Setters

    public void setContent(String content) {
        this.content = content;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setDetails(List<GPCUserGeneratedContentDetectResultDetail> details) {
        this.details = details;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setQueueTag(String queueTag) {
        this.queueTag = queueTag;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    public void setSuggestion(GPCUserGeneratedContentConst.GPCUserGeneratedContentDetectSuggestion suggestion) {
        this.suggestion = suggestion;
    }

    public void setup(JSONObject dataObj) {
        // On a null object every field, including details, keeps its previous value.
        if (dataObj == null) {
            LogUtils.e(LOG_TAG, "GPCUserGeneratedContentDetectResult data is null");
            return;
        }

        try {

            // rawData is taken before any parsing, so it is kept even if a later step throws.
            this.rawData = dataObj.toString();
            String act = dataObj.optString("suggestion", "");
            // Pass is the default, so a missing suggestion or an unknown one such as "reject" also
            // ends as Pass. Matching ignores case, so "BLOCK" gives Block.
            this.suggestion = GPCUserGeneratedContentConst.GPCUserGeneratedContentDetectSuggestion.Pass;

            if (!TextUtils.isEmpty(act)) {
                if ("pass".equalsIgnoreCase(act)) {
                    this.suggestion = GPCUserGeneratedContentConst.GPCUserGeneratedContentDetectSuggestion.Pass;
                } else if ("review".equalsIgnoreCase(act)) {
                    this.suggestion = GPCUserGeneratedContentConst.GPCUserGeneratedContentDetectSuggestion.Review;
                } else if ("block".equalsIgnoreCase(act)) {
                    this.suggestion = GPCUserGeneratedContentConst.GPCUserGeneratedContentDetectSuggestion.Block;
                }
            }


            // 處理 details jsonArray
            this.details = new ArrayList<>();
            JSONArray arr = dataObj.optJSONArray("details");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    // Entries that are not objects, such as a number or null, are skipped rather
                    // than added as empty details.
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj == null) {
                        continue;
                    }

                    GPCUserGeneratedContentDetectResultDetail detail = new GPCUserGeneratedContentDetectResultDetail();
                    detail.setupData(obj);
                    this.details.add(detail);
                }
            }

        } catch (Exception e) {
            // Only the exception message is logged, and fields set before the failure stay as they
            // are.
            LogUtils.e(LOG_TAG, "GPCUserGeneratedContentDetectResult setup error: " + e.getMessage());
            return;
        }
    }
    // endregion

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A null payload prints as an empty string, while every other null field prints as "null".
        builder.append("Suggestion:").append(suggestion).append(", \n")
                .append("Scenario:").append(scenario).append(", \n")
                .append("QueueTag:").append(queueTag).append(", \n")
                .append("DataId:").append(dataId).append(", \n")
                .append("DataType:").append(dataType).append(", \n")
                .append("Payload:").append(TextUtils.isEmpty(payload) ? "" : payload).append(", \n")
                .append("Content:").append(this.content).append(", \n");

        // Carriage returns, newlines and tabs are removed so the raw JSON takes one line of the
        // output.
        if (rawData != null && !rawData.isEmpty()) {
            String data = rawData.replace("\r\n", "").replace("\n", "").replace("\r", "").replace("\t", "").trim();
            builder.append("RawData:").append(data).append(", \n");
        }

        // Both branches print the Details header, so a null list and an empty list give the same
        // text.
        if (details != null) {
            builder.append("Details:\n");
            for (GPCUserGeneratedContentDetectResultDetail detail : details) {
                builder.append(detail.toString()).append("\n");
            }
        } else {
            builder.append("Details:\n");
        }

        String message = builder.toString();
        // Every call also writes the full text to the debug log.
        LogUtils.d(LOG_TAG, "toString : " + message);
        return message;
    }
}
