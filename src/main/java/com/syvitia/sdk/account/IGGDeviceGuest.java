/*
 * Supplies the SDK's device register id as the guest identifier: getIdentifier throws when that id
 * is null, getReadableIdentifier returns an empty string in that case, and setIdentifier only logs
 * a warning, so the identifier cannot be set here.
 */
package com.syvitia.sdk.account;

import android.util.Log;

import com.syvitia.sdk.IGGSDK;

public class IGGDeviceGuest extends IGGGuest {

    public final static String TAG = "IGGDeviceGuest";

    @Override
    public String getIdentifier() throws Exception {
        String id = IGGSDK.sharedInstance().getDeviceRegisterId();
        if (id == null) {
            throw new Exception("IGGSDK.sharedInstance().getDeviceRegisterId() return NULL");
        }
        return id;
    }

    @Override
    public void setIdentifier(String uniqueid) throws Exception {
        Log.w(IGGDeviceGuest.TAG, "setIdentifier is not supported in IGGDeviceGuest");
    }

    @Override
    public String getReadableIdentifier() {
        String id = "";
        try {
            id = this.getIdentifier();
        } catch (Exception e) {
        }
        return id;
    }

}
