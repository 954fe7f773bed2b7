/*
 * Decides whether the app runs on an emulator by combining two checks: one over Build fields and
 * one over installed packages. with() creates an instance that holds the context and a package
 * list seeded from KNOWN_PACKAGES. addPackageName() calls can be chained to extend that list
 * before detect() runs both checks. The Build check compares lower-cased fields against fixed
 * substrings, prefixes and exact values. The package check asks the PackageManager for each listed
 * name in insertion order and stops at the first one installed.
 */
package com.garbelix.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tells an emulator from a device by the Build fields that emulators are known to report, and by
 * the packages that emulators install (the known ones plus those added by the caller).
 */
public class EmulatorDetector {
    private static final String TAG = "EmulatorDetector";

    /**
     * Seed names that the constructor copies into each instance's list; addPackageName appends
     * only to that instance's list, so this array never changes.
     */
    private static final String[] KNOWN_PACKAGES = {
            "com.google.android.launcher.layouts.genymotion",
            "com.bignox.app",
            "com.vphone.launcher"
    };

    private final Context context;
    /**
     * Names that checkPackages looks up in insertion order; a duplicate name is allowed and only
     * repeats a lookup.
     */
    private final List<String> packageNames = new ArrayList<>();

    private EmulatorDetector(Context context) {
        this.context = context;
        for (String name : KNOWN_PACKAGES) {
            packageNames.add(name);
        }
    }

    public static EmulatorDetector with(Context context) {
        return new EmulatorDetector(context);
    }

    public EmulatorDetector addPackageName(String packageName) {
        packageNames.add(packageName);
        return this;
    }

    /**
     * Both checks always run, even after the Build check has matched, so the debug log shows each
     * result; the answer is their OR.
     */
    public boolean detect() {
        boolean byBuild = checkBuild();
        boolean byPackage = checkPackages();
        LogUtils.d(TAG, "byBuild:" + byBuild + ", byPackage:" + byPackage);
        return byBuild || byPackage;
    }

    /**
     * The Kaopu emulator names itself in its Build fields.
     */
    public boolean isKapouEmulator() {
        return contains(Build.MANUFACTURER, "kaopu") || contains(Build.BRAND, "kaopu")
                || contains(Build.MODEL, "kaopu") || contains(Build.PRODUCT, "kaopu")
                || contains(Build.FINGERPRINT, "kaopu");
    }

    /**
     * Every literal passed to contains or startsWith is lower case because those helpers
     * lower-case the field first; the equals comparisons on PRODUCT and HARDWARE do not
     * lower-case, so they match only the exact lower-case value.
     */
    private boolean checkBuild() {
        return startsWith(Build.FINGERPRINT, "generic")
                || startsWith(Build.FINGERPRINT, "unknown")
                || contains(Build.FINGERPRINT, "vbox")
                || contains(Build.MODEL, "google_sdk")
                || contains(Build.MODEL, "emulator")
                || contains(Build.MODEL, "android sdk built for")
                || contains(Build.MANUFACTURER, "genymotion")
                || (startsWith(Build.BRAND, "generic") && startsWith(Build.DEVICE, "generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || startsWith(Build.PRODUCT, "sdk_")
                || "sdk".equals(Build.PRODUCT)
                || contains(Build.PRODUCT, "vbox86p")
                || "goldfish".equals(Build.HARDWARE)
                || "ranchu".equals(Build.HARDWARE)
                || contains(Build.HARDWARE, "vbox86")
                || isKapouEmulator();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
     * the log line means the package is present; any other exception is not caught and leaves
     * detect().
     */
    private boolean checkPackages() {
        PackageManager packageManager = context.getPackageManager();
        for (String name : packageNames) {
            try {
                packageManager.getPackageInfo(name, 0);
                LogUtils.d(TAG, "emulator package found:" + name);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    /**
     * A null Build field counts as no match; lower-casing with Locale.US makes the result
     * independent of the device language, for example the Turkish dotless i.
     */
    private static boolean contains(String field, String part) {
        return field != null && field.toLowerCase(Locale.US).contains(part);
    }

    private static boolean startsWith(String field, String prefix) {
        return field != null && field.toLowerCase(Locale.US).startsWith(prefix);
    }
}
