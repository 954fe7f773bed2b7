/*
 * Static helpers that read device, app, locale and network facts from Android system services and
 * return them as simple values. The methods share no state except the network labels that
 * getNetworkState returns. The advertising ID comes two ways: a blocking lookup, and a callback
 * form that runs that lookup on an AsyncTask. The callback form skips the lookup entirely when the
 * configuration reports mainland China. Many methods catch failures and return a fallback such as
 * null, "", 0, false or none instead of throwing.
 */
package com.garbelix.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.jarvis.utils.JDeviceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    /**
     * These labels are the only values getNetworkState returns, so callers can compare against
     * these constants.
     */
    public static final String NETWORN_WIFI = "wifi";
    public static final String NETWORN_2G = "2G";
    public static final String NETWORN_3G = "3G";
    public static final String NETWORN_MOBILE = "MOBILE";
    public static final String NETWORN_4G = "4G";
    public static final String NETWORN_NONE = "none";

    /**
     * UTC时区转换为本地时间
     */
    public static String UTCTimeToLocal(String utcTime) {
        // Input must match "yyyy-MM-dd HH:mm:ss" and is read as UTC. Locale.US keeps digits and
        // parsing independent of the device locale. Example: "2020-01-01 00:00:00" with a UTC+8
        // default zone gives "2020-01-01 08:00:00". Any other input gives "", no time.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        java.util.Date gpsUTCDate = null;
        try {
            gpsUTCDate = utcFormat.parse(utcTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        // A second formatter is needed because one SimpleDateFormat holds one time zone; this one
        // renders the instant that was parsed as UTC in the device's default zone.
        SimpleDateFormat localFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        localFormat.setTimeZone(TimeZone.getDefault());
        return localFormat.format(gpsUTCDate.getTime());
    }

    /**
     * This lookup blocks. If it is called on the main thread, AdvertisingIdClient throws, the
     * catch handles it and the method returns null. It also returns null when no Info comes back
     * or any other error occurs.
     */
    public static String getAdvertisingId(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient
                    .getAdvertisingIdInfo(context);
            if (null != info) {
                return info.getId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the whole Info, including the limit-ad-tracking flag, rather than just the ID. Any
     * exception gives null.
     */
    public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient
                    .getAdvertisingIdInfo(context);
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The callback receives null when the lookup is skipped for mainland China. Otherwise it
     * receives the ID, or "" when the background lookup failed or returned nothing.
     */
    public interface getAdvertisingIdListener {
       void onRequestFinished(String AdId);
    }

    public static void getAdvertisingId(final Context context, final getAdvertisingIdListener listener) {

        // In the mainland case the listener is called synchronously on the caller's thread, before
        // any background work starts.
        if (GPCConfigurationManager.sharedInstance().configuration().isChinaMainland()) {
            listener.onRequestFinished(null);
            return;
        }

        Log.e("getAdvertisingId","getAdvertisingId");

        // The blocking lookup runs in doInBackground because it may not run on the main thread.
        // onPostExecute then hands the result to the listener on the main thread.
        AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                // Starting from "" means a failed or empty lookup reaches the listener as "",
                // unlike the null from the synchronous getAdvertisingId.
                String adId = "";
                try {
                    AdvertisingIdClient.Info info = DeviceUtil.getAdvertisingIdInfo(context);
                    if (null != info) {
                        adId = info.getId();
                    }
                } catch (Exception e) {

                }
                return adId;
            }

            @Override
            protected void onPostExecute(Object o) {
                String result = (String) o;
                listener.onRequestFinished(result);
            }
        };
        task.execute();
    }

    public static String getAndroidId(Context context) {

        int version = Build.VERSION.SDK_INT;

        // Any SDK above N (24) returns null without reading the setting. For example, API 24 reads
        // ANDROID_ID, while API 26 gets null.
        if (version > Build.VERSION_CODES.N) {
            return null;
        }


        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (null != android_id && android_id.length() == 0) {
            android_id = null;   //防止出现空id
        }

        Log.d(TAG,"DeviceUtil get android_id: "+android_id);
        return android_id;
    }

    public static String getLocalMacAddress(Context context) {
        return "";
    }

    public static String getDeviceSerial() {
        return "";
    }

    /**
     * Wi-Fi is checked before mobile, so with both connected or connecting the result is wifi. The
     * mobile generation comes from the subtype of the active network. Any exception ends as none.
     */
    public static String getNetworkState(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null) {
                return NETWORN_NONE;
            }
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // With no active network, or one that is not available, the method falls through to
            // none.
            if (ni != null && ni.isAvailable()) {
                NetworkInfo niWiFi = cm
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (niWiFi != null) {
                    State state = niWiFi.getState();
                    if (state != null) {
                        if (state == State.CONNECTED
                                || state == State.CONNECTING) {
                            return NETWORN_WIFI;
                        }
                    }
                }
                NetworkInfo niMobile = cm
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (niMobile != null) {
                    State state = niMobile.getState();
                    String nTypeName = niMobile.getSubtypeName();
                    if (state != null
                            && (state == State.CONNECTED || state == State.CONNECTING)) {
                        // The subtype is read from the active network ni, not from niMobile. For
                        // example, HSPAP maps to 3G, LTE is the only 4G case, and GPRS maps to 2G.
                        switch (ni.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                return NETWORN_2G;
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                return NETWORN_3G;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                return NETWORN_4G;
                            // Unlisted subtypes fall back to the mobile subtype name: "WCDMA"
                            // gives 3G, and any other name gives MOBILE. A null name throws inside
                            // the try and ends as none.
                            default:
                                if (nTypeName.equalsIgnoreCase("TD-SCDMA")
                                        || nTypeName.equalsIgnoreCase("WCDMA")
                                        || nTypeName.equalsIgnoreCase("CDMA2000")) {
                                    return NETWORN_3G;
                                } else {
                                    return NETWORN_MOBILE;
                                }

                        }
                    }
                }
            }
        } catch (Exception exc) {
        }
        return NETWORN_NONE;
    }

    /**
     * Runs the getprop shell command for one property and returns the first line of its output.
     * The result is null on IOException or when there is no output. The reader is closed in
     * finally even when readLine fails.
     */
    public static String getSystemProperty(String propName) {
        BufferedReader inputStreamReader = null;
        try {
            Process process = Runtime.getRuntime().exec("getprop " + propName);
            inputStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            return inputStreamReader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            if(null != inputStreamReader){
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static float getTimeZoneOffset() {
        TimeZone zone = Calendar.getInstance().getTimeZone();
        // The raw offset is converted from milliseconds to hours and ignores daylight saving. For
        // example, 19800000 ms gives 5.5, and a UTC-5 zone gives -5.0 even in summer.
        return zone.getRawOffset() / 3600000f;
    }

    public static boolean isAPPRun(Context mContext) {
        boolean isAppRunning = false;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans up to 100 tasks and stops at the first whose top or base activity belongs to this
        // package, checking the top activity first. From Android 5.0, getRunningTasks reports only
        // the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
        String myPackage = mContext.getApplicationContext().getPackageName();
        Log.i(TAG, "packageName：" + myPackage);
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.topActivity != null && info.topActivity.getPackageName().equals(myPackage)) {
                isAppRunning = true;
                Log.i(TAG, "info.topActivity.getPackageName()：" + info.topActivity.getPackageName());
                break;
            } else if (info.baseActivity != null && info.baseActivity.getPackageName().equals(myPackage)) {
                isAppRunning = true;
                Log.i(TAG, "info.topActivity.getPackageName()：" + info.baseActivity.getPackageName());
                break;
            }
        }
        Log.i(TAG, "packageName...isAppRunning......" + isAppRunning);
        return isAppRunning;
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is examined, so the result is true only when this package owns
        // that task's top activity. An empty list or a null top activity gives false.
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
        if (!tasksInfo.isEmpty()) {
            // 应用程序位于堆栈的顶层
            ComponentName topActivity = tasksInfo.get(0).topActivity;
            if(topActivity == null) {
                return false;
            }
            Log.i(TAG, "getPackageName:" + topActivity.getPackageName());
            Log.i(TAG, "getClassName:" + topActivity.getClassName());
            if (topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            // Both capabilities are required. INTERNET means the network claims internet access,
            // and VALIDATED means the system confirmed it works. A network that has INTERNET but
            // lacks VALIDATED gives false.
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            // Uses the older NetworkInfo API and reports isAvailable, not the connected state. Any
            // exception, including a missing service, gives false.
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            if (null != networkInfo) {
                return networkInfo.isAvailable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * ts is epoch milliseconds as a decimal string. "0" gives "1970-01-01 00:00:00" and "86400000"
     * gives "1970-01-02 00:00:00". A null or non-numeric ts gives "".
     */
    public static String timestampToUTC(String ts) {
        long timestamp;
        try {
            timestamp = Long.parseLong(ts);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "";
        }
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(timestamp);
        return utcFormat.format(date.getTime());
    }

    public static String getAppPackageName(Context context) {
        String packageName;
        try {
            // Looks up this app's own PackageInfo. Any failure is logged and the method returns
            // "".
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            packageName = info.packageName;
            return packageName;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return "";
    }

    public static int getAppVersionCode(Context context) {
        // Stays 0 when the package lookup fails.
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionCode;
    }

    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = info.versionName;
            // A null or empty version name becomes "", as does a failed lookup through the initial
            // value.
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    public static String getCountryCode(Context context) {
        String locale_tag = "";
        try {
            Locale locale = Locale.getDefault();
            locale_tag = locale.getCountry();
            // When the default locale has no country, the resources configuration locale is tried.
            // The result can still be "".
            if (TextUtils.isEmpty(locale_tag)) {
                locale = context.getResources().getConfiguration().locale;
                locale_tag = locale.getCountry();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "getCountryCode", e);
        }
        return locale_tag;
    }

    public static String getDeviceDisplay(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Height comes before width, so a portrait 1080-wide, 2340-high screen gives "2340*1080".
        // Nothing here is caught.
        return dm.heightPixels + "*" + dm.widthPixels;
    }

    public static String getFilterAndroidId(Context context) {

        String buildAPI = PropertiesUtil.getProperties(context).getProperty("buildAPI");
        Log.e(TAG, "buildAPI: "+buildAPI);

        // buildAPI comes from the app's properties. A missing value, or one at or above M (23),
        // gives null. A non-numeric value makes Integer.parseInt throw out of this method.
        if (null != buildAPI && Integer.parseInt(buildAPI) < Build.VERSION_CODES.M) {
            String advertisingId = DeviceUtil.getAndroidId(context);
            // The ID is returned when it is null or empty, or when FilterAndroidId does not flag
            // it. Only a flagged ID becomes null.
            if (advertisingId == null || advertisingId.equals("") || !FilterAndroidId.isInvalidAndroidId(advertisingId)) {
                return advertisingId;
            }
            return null;
        }
        return null;
    }

    /**
     * 过滤非法Mac地址
     */
    public static String getFilterLocalMacAddress(Context context)
    {
        String buildAPI = PropertiesUtil.getProperties(context).getProperty("buildAPI");
        Log.e(TAG, "buildAPI: "+buildAPI);


        // Uses the same buildAPI gating as getFilterAndroidId. Below M it returns
        // getLocalMacAddress's value unless FilterMacAddress flags it.
        if (null != buildAPI && Integer.parseInt(buildAPI) < Build.VERSION_CODES.M) {
            String MacAddress =  DeviceUtil.getLocalMacAddress(context);
            if (MacAddress==null || MacAddress.equals("") || !FilterMacAddress.isInvalidMacAdress(MacAddress)) {
                return MacAddress;
            }
            return null;
        }
        return null;
    }

    public static String getImei(Context context) {
        String imeiStr = "";
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The result is "" when there is no telephony service or getDeviceId throws, for example a
        // SecurityException without phone-state permission. Otherwise it is whatever getDeviceId
        // returns, which can be null.
        if (null != tm) {
            try {
                imeiStr = tm.getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return imeiStr;
    }

    public static String getLanguage(Context context) {
        // The context argument is not used; the locale comes from JDeviceUtil.getLocale.
        Locale locale = JDeviceUtil.getLocale();
        return locale.getLanguage();
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

}
