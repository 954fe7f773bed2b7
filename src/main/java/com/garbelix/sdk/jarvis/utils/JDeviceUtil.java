/*
 * Collects facts about the app, the hardware, storage, screens, locale and build through static
 * methods that keep no state and can be called in any order. Most of them catch failures, log them
 * through JLogUtils and return a fallback value instead of throwing. Screen methods share two
 * helpers: appMetrics for the area an activity's window gets and realMetrics for the whole default
 * display. Both helpers return null on failure, which their callers turn into -1. CPU methods read
 * sysfs and /proc/cpuinfo through readFirstLine and readCpuInfo, and getCPUMaxFreqKHz calls
 * getCPUNumCores to know how many cpuN directories to probe.
 */
package com.garbelix.sdk.jarvis.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * App, hardware and system facts of this device. A value that cannot be read comes back as -1
 * (numbers) or "" (strings), which JECHelper writes as "N/A".
 */
public class JDeviceUtil {
    private static final String TAG = "JDeviceUtil";
    /**
     * Holds one cpuN directory per core; getCPUNumCores counts them and getCPUMaxFreqKHz reads
     * each one's cpufreq/cpuinfo_max_freq.
     */
    private static final String CPU_DIR = "/sys/devices/system/cpu/";
    private static final String CPU_INFO = "/proc/cpuinfo";
    /**
     * isDeviceRooted only checks whether each path exists, so the Superuser.apk entry counts the
     * same as the su binaries.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk"};

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersionName(Context context) {
        // Any exception, including the package not being found, ends in the catch and gives "".
        try {
            return packageInfo(context).versionName;
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static long getAppVersionCode(Context context) {
        try {
            PackageInfo info = packageInfo(context);
            // From API 28 the long code also carries versionCodeMajor in its upper 32 bits; before
            // that only the int versionCode exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
            return -1;
        }
    }

    /**
     * The design capacity of the battery in mAh, from the system's power profile.
     */
    public static double getBatteryCapacity(Context context) {
        try {
            // PowerProfile is an internal platform class reached by reflection: its constructor
            // takes a Context and getBatteryCapacity returns a boxed double. If the class or
            // method cannot be reached, the catch returns -1.
            Class<?> powerProfile = Class.forName("com.android.internal.os.PowerProfile");
            Object profile = powerProfile.getConstructor(Context.class).newInstance(context);
            return (Double) powerProfile.getMethod("getBatteryCapacity").invoke(profile);
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
            return -1;
        }
    }

    /**
     * The number of cores in the system's cpu directory, or the processors the VM sees when that
     * cannot be read.
     */
    public static int getCPUNumCores() {
        try {
            // The pattern keeps only "cpu" followed by digits, so entries such as cpufreq or
            // cpuidle are not counted; cpu0 to cpu7 gives 8. listFiles returns null when the
            // directory cannot be listed.
            File[] cores = new File(CPU_DIR).listFiles(file -> file.getName().matches("cpu[0-9]+"));
            if (cores != null && cores.length > 0) {
                return cores.length;
            }
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
        }
        // Reached when the listing is null or empty or threw.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The highest maximum frequency of the cores, from cpufreq, else from the "cpu MHz" lines of
     * /proc/cpuinfo.
     */
    public static int getCPUMaxFreqKHz() {
        // Stays -1 when neither source yields a value.
        int maxFreq = -1;
        try {
            int cores = getCPUNumCores();
            // Assumes cores are numbered from cpu0 upward; a core without a readable file gives
            // null and is skipped.
            for (int i = 0; i < cores; i++) {
                String freq = readFirstLine(CPU_DIR + "cpu" + i + "/cpufreq/cpuinfo_max_freq");
                if (freq != null) {
                    // The file holds kHz, so "2841600" stays 2841600. A non-numeric line throws
                    // and ends the whole search in the catch, which returns the maximum found
                    // before it.
                    maxFreq = Math.max(maxFreq, Integer.parseInt(freq.trim()));
                }
            }
            // /proc/cpuinfo is consulted only when no cpufreq value was read.
            if (maxFreq < 0) {
                for (String mhz : readCpuInfo("cpu MHz")) {
                    // cpuinfo gives MHz, so times 1000 gives kHz: "1800.000" becomes 1800000; the
                    // cast drops any fraction.
                    maxFreq = Math.max(maxFreq, (int) (Double.parseDouble(mhz) * 1000));
                }
            }
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
        }
        return maxFreq;
    }

    /**
     * The "Hardware" line of /proc/cpuinfo, else its "model name" line, else the hardware name of
     * the build (newer arm64 kernels write neither line).
     */
    public static String getCPUName() {
        try {
            List<String> names = readCpuInfo("Hardware");
            if (names.isEmpty()) {
                names = readCpuInfo("model name");
            }
            // Only the first matching line is used.
            return names.isEmpty() ? Build.HARDWARE : names.get(0);
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
            return "";
        }
    }

    /**
     * Total RAM in bytes.
     */
    public static long getTotalMemory(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            // getMemoryInfo fills the passed object; a null service makes this throw, and the
            // catch returns -1.
            am.getMemoryInfo(memoryInfo);
            return memoryInfo.totalMem;
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
            return -1;
        }
    }

    /**
     * Size in bytes of the data partition.
     */
    public static long getSystemTotalStorageSize() {
        try {
            return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
            return -1;
        }
    }

    /**
     * Size in bytes of the external storage, or -1 when it is not mounted.
     */
    public static long getExternalTotalStorageSize() {
        try {
            // Read-only media has a different state string, so it also returns -1 here and StatFs
            // never reads an unmounted path.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return -1;
            }
            return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
            return -1;
        }
    }

    /**
     * Width in pixels of the area the activity's display gives to apps (system bars excluded).
     */
    public static int getSystemScreenWidth(Activity activity) {
        // A null activity makes appMetrics throw inside its own catch and return null, so this
        // gives -1.
        DisplayMetrics metrics = appMetrics(activity);
        return metrics == null ? -1 : metrics.widthPixels;
    }

    /**
     * Height counterpart of getSystemScreenWidth, with the same -1 on failure.
     */
    public static int getSystemScreenHeight(Activity activity) {
        DisplayMetrics metrics = appMetrics(activity);
        return metrics == null ? -1 : metrics.heightPixels;
    }

    /**
     * Width in pixels of the whole physical display.
     */
    public static int getRealScreenWidth(Context context) {
        DisplayMetrics metrics = realMetrics(context);
        return metrics == null ? -1 : metrics.widthPixels;
    }

    /**
     * Height counterpart of getRealScreenWidth.
     */
    public static int getRealScreenHeight(Context context) {
        DisplayMetrics metrics = realMetrics(context);
        return metrics == null ? -1 : metrics.heightPixels;
    }

    /**
     * Diagonal of the physical display in inches.
     */
    public static double getScreenSize(Context context) {
        DisplayMetrics metrics = realMetrics(context);
        // xdpi and ydpi are physical pixels per inch on each axis; rejecting values of zero or
        // below avoids dividing by zero.
        if (metrics == null || metrics.xdpi <= 0 || metrics.ydpi <= 0) {
            return -1;
        }
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        // Example: 1080x2400 at 400 dpi on both axes gives 2.7 and 6.0 inches, and sqrt(7.29 + 36)
        // is about 6.58.
        return Math.sqrt(width * width + height * height);
    }

    public static int getScreenDensityDpi(Context context) {
        try {
            return context.getResources().getDisplayMetrics().densityDpi;
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
            return -1;
        }
    }

    /**
     * The locale of the system, whatever locale the app has set for itself.
     */
    @SuppressWarnings("deprecation")
    public static Locale getLocale() {
        // Resources.getSystem() carries the system configuration rather than the app's own
        // resources.
        Configuration configuration = Resources.getSystem().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the configuration holds a LocaleList, and index 0 is the user's first
            // choice; older versions have only the single locale field.
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    /**
     * True for a build signed with test keys or when a su binary is found.
     */
    public static boolean isDeviceRooted() {
        // Build.TAGS may be null, so it is checked before contains.
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the build or the mobile operator is one of the emulators'.
     */
    public static boolean isEmulator(Context context) {
        // Matches build values that the stock Android emulator and Genymotion report; goldfish and
        // ranchu are the emulator's hardware names.
        if (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")) {
            return true;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The stock emulator reports "android" as its network operator name; a missing service
            // gives false.
            return tm != null && "android".equalsIgnoreCase(tm.getNetworkOperatorName());
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
            return false;
        }
    }

    /**
     * The OpenGL ES version the device supports, e.g. "3.2".
     */
    public static String getGLEsVersion(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return am.getDeviceConfigurationInfo().getGlEsVersion();
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
            return "";
        }
    }

    /**
     * Flags 0 fetch only the basic fields; NameNotFoundException is passed on to the callers'
     * catch.
     */
    private static PackageInfo packageInfo(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    @SuppressWarnings("deprecation")
    private static DisplayMetrics appMetrics(Activity activity) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            // getDefaultDisplay().getMetrics reports the size given to the app, without the system
            // bars, for the current orientation.
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return metrics;
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static DisplayMetrics realMetrics(Context context) {
        try {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics reports the full panel including system bars, unlike appMetrics.
            display.getRealMetrics(metrics);
            return metrics;
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
            return null;
        }
    }

    private static String readFirstLine(String path) {
        File file = new File(path);
        // Per-core files may be missing or unreadable, so null is returned before any exception.
        // An empty file also gives null, because readLine returns null at the end of input.
        if (!file.canRead()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return reader.readLine();
        } catch (IOException e) {
            JLogUtils.e(TAG, "", e);
            return null;
        }
    }

    /**
     * The values of every /proc/cpuinfo line whose name is the key ("name<tab>: value").
     */
    private static List<String> readCpuInfo(String key) throws IOException {
        List<String> values = new ArrayList<>();
        File file = new File(CPU_INFO);
        // An unreadable file gives an empty list; an IOException while reading is passed up, and
        // each caller catches it.
        if (!file.canRead()) {
            return values;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // colon > 0 skips lines with no colon or starting with one; the name is trimmed,
                // so "cpu MHz\t\t: 1800.000" matches "cpu MHz" and yields "1800.000".
                if (colon > 0 && line.substring(0, colon).trim().equals(key)) {
                    values.add(line.substring(colon + 1).trim());
                }
            }
        }
        return values;
    }
}
