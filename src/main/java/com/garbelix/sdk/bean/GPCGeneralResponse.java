/*
 * Parses an api response envelope into its raw text, a data string and an Error holding a numeric
 * code and message. From these it derives a success flag or a GPCException. Both factories keep
 * the raw text and read an "error" object with an integer "code". generatorV2 also accepts a
 * gateway error that carries type, code and message at the top level.
 */
package com.garbelix.sdk.bean;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GPCGeneralResponse {
    private static final String TAG = "GeneralStructure";
    private String data;
    private Error error;
    private String raw;

    @Deprecated
    public static GPCGeneralResponse generator(String raw) throws JSONException {
        JSONObject rootJsonObj = new JSONObject(raw);
        GPCGeneralResponse generalStructure = new GPCGeneralResponse();
        generalStructure.setRaw(raw);

        // A missing or null data becomes an empty string.
        if (!rootJsonObj.isNull("data")) {
            generalStructure.setData(rootJsonObj.getString("data"));
        } else {
            generalStructure.setData("");
        }

        // A missing error object, or a code that is not an integer, throws JSONException to the
        // caller.
        JSONObject errJsonObj = rootJsonObj.getJSONObject("error");
        Error err = new Error();
        err.setCode(errJsonObj.getInt("code"));
        if (!errJsonObj.isNull("message")) {
            err.setMessage(errJsonObj.getString("message"));
        } else {
            err.setMessage("");
        }

        generalStructure.setError(err);

        return generalStructure;
    }

    public static GPCGeneralResponse generatorV2(String raw) throws JSONException {
        JSONObject rootJsonObj = new JSONObject(raw);
        GPCGeneralResponse generalStructure = new GPCGeneralResponse();
        generalStructure.setRaw(raw);

        // Only a body with neither error nor data is checked for a gateway error, and such a body
        // must have a type or getString throws.
        if (!rootJsonObj.has("error") && !rootJsonObj.has("data")) {
            String type = rootJsonObj.getString("type");
            if ("api_gateway".equals(type)) {
                int errorCode = rootJsonObj.getInt("code");
                // Gateway codes below 80000000 are rejected: {"type":"api_gateway","code":500}
                // throws, while code 80000001 becomes the error together with its message.
                if (errorCode < 80000000) {
                    throw new JSONException("Invalid response type: " + type);
                }

                Error err = new Error();
                err.setCode(errorCode);
                err.setMessage(rootJsonObj.getString("message"));
                generalStructure.setError(err);
                // This path leaves data null instead of empty. A type other than api_gateway falls
                // through and throws at getJSONObject("error") below.
                return generalStructure;
            }
        }

        if (!rootJsonObj.isNull("data")) {
            generalStructure.setData(rootJsonObj.getString("data"));
        } else {
            generalStructure.setData("");
        }

        JSONObject errJsonObj = rootJsonObj.getJSONObject("error");
        Error err = new Error();
        err.setCode(errJsonObj.getInt("code"));
        if (!errJsonObj.isNull("message")) {
            err.setMessage(errJsonObj.getString("message"));
        } else {
            err.setMessage("");
        }

        generalStructure.setError(err);
        return generalStructure;
    }

    public GPCException createException() {
        if (error != null) {
            // The int code is passed as its decimal text, e.g. 381206 becomes "381206".
            return GPCException.exception("" + error.getCode());
        }
        return GPCException.noneException();
    }

    public String getData() {
        return data;
    }

    public Error getError() {
        return error;
    }

    public String getRaw() {
        return raw;
    }

    public boolean isSuccess() {
        if (error != null) {
            return error.getCode() == 0;
        } else {
            // Only code 0 counts as success, but a missing error is logged and still counts as
            // success.
            LogUtils.e(TAG, "error is null.");
            return true;
        }
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public static class Error {
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
