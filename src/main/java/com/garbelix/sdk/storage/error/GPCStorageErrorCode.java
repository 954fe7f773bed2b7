package com.garbelix.sdk.storage.error;

import com.garbelix.sdk.error.GPCException;

/**
 * The codes that a failure of a storage call becomes, over the failure: xx02 when no answer came
 * ("3000"/"4000"), xx03 on an HTTP error status ("6000"), xx04 when the server refused it
 * ("8000"), xx05 when its answer could not be read ("5001"), xx01 otherwise.
 */
public enum GPCStorageErrorCode {
    STORAGE_UPLOAD_SHELF_TIME_EX("4001"),
    STORAGE_UPLOAD_EX("4002"),
    STORAGE_V2_GET_TOKEN("4003"),
    STORAGE_V2_EXPECT("4004");

    /**
     * Four-digit prefix; generate appends two digits, so STORAGE_UPLOAD_EX with 6000 gives
     * "400203".
     */
    private final String family;

    GPCStorageErrorCode(String family) {
        this.family = family;
    }

    public GPCException generate(GPCException exception) {
        // Goes by the underlying code alone; any code not listed falls to xx01.
        switch (exception.getCodeInteger()) {
            case 3000:
            case 4000:
                // Every case keeps the given exception as the underlying one.
                return GPCException.exception(family + "02", "32").underlyingException(exception);
            case 6000:
                return GPCException.exception(family + "03", "20").underlyingException(exception);
            case 8000:
                return GPCException.exception(family + "04", "20").underlyingException(exception);
            case 5001:
                return GPCException.exception(family + "05", "10").underlyingException(exception);
            default:
                return GPCException.exception(family + "01", "10").underlyingException(exception);
        }
    }
}
