/*
 * Builds one HTTP header, X-IGG-DEVICE, for IGGService as its HeaderDelegate. getHeader gathers
 * the filtered IMEI, the Wi-Fi MAC and the Google advertising ID into a map, using an empty string
 * for any value that is null or cannot be read. buildHeaderString then joins the map into an
 * "OS=Android&key=value" string.
 */
package com.syvitia.sdk.payment.google;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.syvitia.sdk.service.IGGService;
import com.syvitia.util.DeviceUtil;

import java.io.IOException;
import java.util.HashMap;

public class IGGDeviceInfoHeaderDelegate implements IGGService.HeaderDelegate
{
    static final String TAG = "IGGDeviceInfoHeaderDelegate";
    
    private Context context;
    
    public IGGDeviceInfoHeaderDelegate(Context ctx) {
        context = ctx;
    }
    
    @Override
    public HashMap<String, String> getHeader()
    {
        HashMap<String, String> keyValues = new HashMap<String, String>();
        
        String imei = DeviceUtil.getFilterIMEI(context);
        keyValues.put("imei", (imei == null) ? "" : imei);
        
        String macAddr = DeviceUtil.getFilterLocalMacAddress(context);
        keyValues.put("wifi_mac", (macAddr == null) ? "" : macAddr);
        
        String adId = ""; // For Google advertisement identifier
        try {
            // This call blocks on Google Play services, and the library rejects it on the main
            // thread. If any of the three caught exceptions is thrown, adId keeps its initial
            // empty value.
            adId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        }  catch (IOException ioEx) {
            // old version of the service doesn't support getting AdvertisingId
            Log.e(TAG, "the old version of the service doesn't support getting AdvertisingId");
        }
        catch (GooglePlayServicesNotAvailableException gsNaEx)
        {
            Log.e(TAG, "Google Play services is not available entirely.");
        }
        catch (GooglePlayServicesRepairableException gsRpEx) {
            // do nothing
        }
        keyValues.put("adid", adId);
        
        HashMap<String, String> httpHeaderFields = new HashMap<String, String>();
        httpHeaderFields.put("X-IGG-DEVICE", buildHeaderString(keyValues));
        
        return httpHeaderFields;
    }
    
    private String buildHeaderString(HashMap<String, String> keyValues) {
        
        String headerValue = "OS=Android";
        // HashMap iteration order is unspecified, so the pairs can come in any order after the
        // fixed OS prefix. For example, the result could be "OS=Android&adid=X&imei=Y&wifi_mac=Z"
        // or the same pairs in another order.
        for (String key : keyValues.keySet()) {
            headerValue += "&" + key + "=" + keyValues.get(key);
        }
        return headerValue;
    }
    
}
