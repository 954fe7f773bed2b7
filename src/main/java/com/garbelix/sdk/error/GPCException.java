/*
 * An SDK error as a code, a situation, a suggestion and an optional underlying error, so errors
 * chain into a list of causes. Code "0" means no error, and reading any other code logs the whole
 * chain. createException turns a transport failure into a call's own code by looking it up in one
 * of the GPCErrorCodeMaps and keeps the failure as the underlying error. getReadableUniqueCode
 * joins the two codes for display.
 */
package com.garbelix.sdk.error;

import com.garbelix.util.LogUtils;

import java.util.Locale;
import java.util.Map;

public class GPCException extends Exception {
    private static final String NO_EXCEPTION_CODE = "0";
    private static final String TAG = "GPCException";
    private String code;
    private String situation;
    private String suggestion;
    private GPCException underlyingException;

    private GPCException(String code, String situation) {
        this.code = code;
        this.situation = situation;
    }

    /**
     * The value found for the old code becomes the new code, and the situation tells which branch
     * was taken. For example, old "6000" with GUEST_LOGIN_CODE_MAP gives "110203" with situation
     * "20", read as "110203-6000", and "3000" gives "110202" with "32". Any other code, or one
     * that is not a number, takes defaultSuggestion with "10".
     */
    public static GPCException createException(GPCException oldException, Map<String, String> suggestions, String defaultSuggestion) {
        String suggestion = suggestions.get(oldException.getCode());
        if (suggestion == null) {
            suggestion = defaultSuggestion;
        }
        int mainModule = oldException.getCodeInteger();
        if (mainModule == 3000 || mainModule == 4000) {
            return exception(suggestion, "32").underlyingException(oldException);
        }
        if (mainModule != 6000) {
            return exception(defaultSuggestion, "10").underlyingException(oldException);
        }
        return exception(suggestion, "20").underlyingException(oldException);
    }

    public static GPCException exception(String code, String suggestion, String situation, GPCException underlyingException) {
        return new GPCException(code, situation).suggestion(suggestion).underlyingException(underlyingException);
    }

    /**
     * The no-error value has code "0", so isNone is true and getCode logs nothing.
     */
    public static GPCException noneException() {
        return new GPCException(NO_EXCEPTION_CODE, "").suggestion("").underlyingException(null);
    }

    private void printUnderlyingException() {
        LogUtils.e(TAG, "error code:" + this.code + ", underlying error code:" + getBaseErrorCode());
    }

    /**
     * Looks only one level down, and gives "" when there is no underlying error.
     */
    public String getBaseErrorCode() {
        if (this.underlyingException != null) {
            return this.underlyingException.code;
        }
        return "";
    }

    public String getCode() {
        if (isOccurred()) {
            printReadableUniqueCode();
        }
        return this.code;
    }

    /**
     * A code that is null or not a number is logged and read as 0.
     */
    public int getCodeInteger() {
        try {
            if (isOccurred()) {
                printReadableUniqueCode();
            }
            return Integer.parseInt(this.code);
        } catch (Exception e) {
            LogUtils.e(TAG, "transform code to Integer error." + "code:" + this.code, e);
            return 0;
        }
    }

    /**
     * Joins just one level, so a chain A, B, C reads "A-B".
     */
    public String getReadableUniqueCode() {
        String code = this.code;
        if (this.underlyingException != null) {
            return String.format(Locale.US, "%s-%s", new Object[]{code, this.underlyingException.code});
        }
        return code;
    }

    public String getSituation() {
        return this.situation;
    }

    public String getSuggestion() {
        return this.suggestion;
    }

    public GPCException getUnderlyingException() {
        return this.underlyingException;
    }

    public boolean isNone() {
        return NO_EXCEPTION_CODE.equals(this.code);
    }

    public boolean isOccurred() {
        return !NO_EXCEPTION_CODE.equals(this.code);
    }

    // Walks the chain of underlying exceptions, at most 10 levels deep.
    public void printReadableUniqueCode() {
        // ex runs one step behind underlyingException, so each level logs its own code together
        // with its direct cause's code.
        int i = 0;
        GPCException ex = this;
        GPCException underlyingException = this.underlyingException;
        while (ex != null && i < 10) {
            ex.printUnderlyingException();
            i++;
            ex = underlyingException;
            if (underlyingException != null) {
                underlyingException = underlyingException.underlyingException;
            }
        }
    }

    /**
     * Returns this so the factories can chain the setters.
     */
    public GPCException suggestion(String suggestion) {
        this.suggestion = suggestion;
        return this;
    }

    @Override
    public String toString() {
        return "Exception{code='" + this.code + '\'' + ", suggestion='" + this.suggestion + '\'' + ", situation='" + this.situation + '\'' + ", underlyingException=" + this.underlyingException + '}';
    }

    public GPCException underlyingException(GPCException underlyingException) {
        this.underlyingException = underlyingException;
        return this;
    }

    /**
     * Leaves the suggestion null and sets no underlying error, unlike the four-argument form.
     */
    public static GPCException exception(String code, String situation) {
        return new GPCException(code, situation);
    }

    public static GPCException exception(String code) {
        return new GPCException(code, "");
    }

    /**
     * A plain Exception whose message is the readable code, e.g. "110203-6000".
     */
    public Exception createException() {
        return new Exception(getReadableUniqueCode());
    }
}
