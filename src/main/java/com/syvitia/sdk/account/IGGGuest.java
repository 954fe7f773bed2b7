/*
 * Base guest whose identifier and readable identifier both return the value last passed to
 * setIdentifier, or null before any call.
 */
package com.syvitia.sdk.account;

public class IGGGuest {

    protected String cachedIdentifier;
    public final static String TAG = "IGGGuest";

    public IGGGuest() {
    }

    public String getIdentifier() throws Exception {
        return this.cachedIdentifier;
    }

    public void setIdentifier(String uniqueid) throws Exception {
        this.cachedIdentifier = uniqueid;
    }

    public String getReadableIdentifier() {
        return this.cachedIdentifier;
    }
}
