/*
 * Reads the server's standard reply envelope, "data" plus an "error" object with "code" and
 * "message", into fields, and keeps the original text in raw. generator builds an instance,
 * isSuccess reports whether the code is 0, and createException turns the code into a GPCException
 * for callers such as SessionServiceAGImpl.
 */
package com.garbelix.operations.migrate.bean;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*
{
  "data":DATA_FORMAT,
  "error": {
    "code": ERROR_CODE,
    "message": ERROR_MESSAGE
  }
}
 */
public class GeneralResponse {

    private static final String TAG = "GeneralStructure";
    private String data;
    /**
     * Never null after generator.
     */
    private Error error;
    private String raw;

    /**
     * Requires an "error" object with an integer "code", or it throws JSONException; a JSON-null
     * or missing "data" or "message" becomes "". Only the string form of "data" is kept, so a
     * caller that needs it as an object must parse raw again.
     */
    public static GeneralResponse generator(String jsonString) throws JSONException {
        GeneralResponse response = new GeneralResponse();

        JSONObject globalObject = new JSONObject(jsonString);
        response.setRaw(jsonString);
        if (!globalObject.isNull("data")) {
            response.setData(globalObject.getString("data"));
        } else {
            response.setData("");
        }

        JSONObject errorObject = globalObject.getJSONObject("error");
        Error error = new Error();
        error.setCode(errorObject.getInt("code"));
        if (!errorObject.isNull("message")) {
            error.setMessage(errorObject.getString("message"));
        } else {
            error.setMessage("");
        }
        response.setError(error);

        return response;
    }

    /**
     * A missing Error, which generator never produces, is logged and treated as success.
     */
    public boolean isSuccess() {
        if (null != error) {
            return 0 == error.getCode();
        }
        Log.e(TAG, "error is null.");
        return true;
    }

    /**
     * Uses the code's decimal string, so code 3 gives exception("3"); with no Error it returns the
     * none-exception.
     */
    public GPCException createException(){
        if (this.error != null) {
            return GPCException.exception(this.error.code + "");
        } else {
            return GPCException.noneException();
        }
    }

    public static class Error {
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }
}
