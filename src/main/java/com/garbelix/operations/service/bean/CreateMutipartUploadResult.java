package com.garbelix.operations.service.bean;

import android.text.TextUtils;

import com.garbelix.operations.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A multipart upload that was started: the id its parts, completion and abort name.
 */
public class CreateMutipartUploadResult {

    private static final String TAG = "CreateMutipartUploadResult";

    /**
     * Set only by create, and never empty there.
     */
    private String uploadId;

    /**
     * From the "data" of the answer, {"upload_id": "..."}; null when it is not JSON or has no id.
     */
    public static CreateMutipartUploadResult create(String data) {
        try {
            // optString gives an empty string when upload_id is missing, so one check covers both
            // a missing and an empty id.
            String uploadId = new JSONObject(data).optString("upload_id");
            if (TextUtils.isEmpty(uploadId)) {
                LogUtils.e(TAG, "no upload_id in:" + data);
                return null;
            }
            CreateMutipartUploadResult result = new CreateMutipartUploadResult();
            result.uploadId = uploadId;
            return result;
        } catch (JSONException e) {
            LogUtils.e(TAG, "invalid data:" + data, e);
            // Bad JSON also gives null. The caller never sees the exception.
            return null;
        }
    }

    public String getUploadId() {
        return uploadId;
    }
}
