/*
 * Parses a question from a JSON object: its description from "text_question_description" and one
 * option per element of "list", each built by GPCPlayerRelationshipQuestionOption.fromJSONObject.
 */
package com.garbelix.sdk.player.relationship.bean;

import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPCPlayerRelationshipQuestion {
    public static final String TAG = "GPCPlayerRelationshipQuestion";

    /**
     * Starts empty, so a question without "list" still has a non-null list.
     */
    public List<GPCPlayerRelationshipQuestionOption> options = new ArrayList<>();
    public String localizedQuestionDescription;

    /**
     * Errors, including a null argument, are logged and the partly built question is returned.
     */
    public static GPCPlayerRelationshipQuestion fromJSONObject(JSONObject o) {
        GPCPlayerRelationshipQuestion question = new GPCPlayerRelationshipQuestion();
        try {
            if (!o.isNull("list")) {
                JSONArray qArray = o.getJSONArray("list");
                if (qArray != null) {
                    int length = qArray.length();
                    for (int i = 0; i < length; i++) {
                        // A "list" element that is not an object throws here. Earlier options are
                        // kept, and the description, read after the loop, is skipped.
                        JSONObject oint = qArray.getJSONObject(i);
                        question.options.add(GPCPlayerRelationshipQuestionOption.fromJSONObject(oint));
                    }
                }
            }
            if (!o.isNull("text_question_description")) {
                question.setLocalizedQuestionDescription(o.getString("text_question_description"));
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "fromJSONObject", e);
        }
        return question;
    }


    public String getLocalizedQuestionDescription() {
        return localizedQuestionDescription;
    }

    public List<GPCPlayerRelationshipQuestionOption> getOptions() {
        return options;
    }

    public void setLocalizedQuestionDescription(String localizedQuestionDescription) {
        this.localizedQuestionDescription = localizedQuestionDescription;
    }

    public void setOptions(List<GPCPlayerRelationshipQuestionOption> options) {
        this.options = options;
    }
}
