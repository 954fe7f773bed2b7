package com.syvitia.bzbee.magiccarddeluxe;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * The game app's settings, from the asset game.properties: the offer walls' ids, the reward page,
 * the primary app config the game loads, and where the hosts named in the code are reached. The
 * Activity loads them when the game starts; before that every value is "" (a host base null).
 */
public class Config {
    private static final String TAG = "Config";
    private static final String SETTINGS_FILE = "game.properties";

    /**
     * Empty until load, so every getter gives its default ("" or null).
     */
    private static Properties s_Settings = new Properties();

    public static void load(Context context) {
        Properties settings = new Properties();
        try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
            // A missing or unreadable file is only logged. Keys read before a failure are kept,
            // and the rest take their defaults.
            settings.load(in);
        } catch (Exception e) {
            Log.e(TAG, "no " + SETTINGS_FILE, e);
        }
        // Swapped in only once reading ends, so getters never see a set still being filled.
        s_Settings = settings;
    }

    public static String getFyberAppId() {
        return s_Settings.getProperty("fyber.app_id", "");
    }

    public static String getFyberToken() {
        return s_Settings.getProperty("fyber.token", "");
    }

    /** The name of Tapjoy's offer wall placement. */
    public static String getTapjoyOfferWall() {
        return s_Settings.getProperty("tapjoy.offer_wall", "");
    }

    /** The URL of the deep-link reward page, with two %s: the game id, then the signed key. */
    public static String getDeepLinkRewards() {
        return s_Settings.getProperty("deep_link.rewards", "");
    }

    /** The name of the primary app config the game loads at start. */
    public static String getPrimaryAppConfig() {
        return s_Settings.getProperty("gpc.primary_app_config", "");
    }

    /** The base URL (scheme, host, path) that the host is reached at, or null to reach it as named. */
    public static String getHostBase(String host) {
        // There is no default. A host x is looked up under the key "host.x", and null comes back
        // when the file lacks it.
        return s_Settings.getProperty("host." + host);
    }
}
