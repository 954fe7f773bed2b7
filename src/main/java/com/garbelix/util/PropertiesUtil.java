package com.garbelix.util;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {
    private static final String TAG = "PropertiesUtil";
    /**
     * The properties file that the app may ship in its assets.
     */
    public static final String PROPERTIES_FILE = "gpc_sdk.properties";

    /**
     * The properties of the asset PROPERTIES_FILE; empty when the app ships none.
     */
    public static Properties getProperties(Context context) {
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = context.getAssets().open(PROPERTIES_FILE);
            properties.load(in);
        } catch (Exception e) {
            LogUtils.w(TAG, "no " + PROPERTIES_FILE + ": " + e.getMessage());
        } finally {
            // in is still null when open fails, and closeQuietly accepts that.
            IOUtils.closeQuietly(in);
        }
        return properties;
    }
}
