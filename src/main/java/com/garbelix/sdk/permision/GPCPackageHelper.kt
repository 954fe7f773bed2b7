/*
 * Top-level helpers read the host app's label, version code and version name from its PackageInfo,
 * and each logs any failure and returns "" or 0 instead of throwing. getAppName returns
 * CustomAppName when one is set. Otherwise it reads the label through a context switched to the
 * SDK's current i18n locale, and retries with the plain context if that fails.
 */
package com.garbelix.sdk.permision

import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.garbelix.sdk.i18n.GPCI18NHelper
import com.garbelix.sdk.utils.common.LanguageUtils

import java.util.Locale

/**
 * When this is non-empty, getAppName returns it without reading package data.
 */
var CustomAppName = ""

 fun getAppName(context: Context): String {
     if(!TextUtils.isEmpty(CustomAppName)){
         return CustomAppName
     }
    return try {
        val  locale = GPCI18NHelper.getCurrentI18NItem().locale

        // A hyphenated locale is split and its second part loses its first character: "en-rUS"
        // gives language "en" and country "us". An empty part after the hyphen throws here and
        // falls to the outer catch.
        val sdkContext = if(locale.contains("-")){
            val list = locale.split("-")
            val lan = list[0]
            val conty = list[1].substring(1).lowercase(Locale.getDefault())
            LanguageUtils.createLanguagesContext(context, Locale(lan,conty))
        }else{
            LanguageUtils.createLanguagesContext(context, Locale(GPCI18NHelper.getCurrentI18NItem().locale))
        }

        val packageInfo =
            sdkContext.packageManager.getPackageInfo(sdkContext.packageName, 0)
        // With no applicationInfo the result is "" and the fallback below is not tried.
        if (packageInfo.applicationInfo != null) {
            val labelID = packageInfo.applicationInfo!!.labelRes
            sdkContext.resources.getString(labelID)
        } else {
            ""
        }
    } catch (e: Exception) {
        Log.e("VersionInfo", "Exception", e)
        // Retries with the caller's own context, so the label comes from that context's
        // configuration instead of the SDK locale.
        try {
            val packageInfo =
                context.packageManager.getPackageInfo(context.packageName, 0)
            if (packageInfo.applicationInfo != null) {
                val labelID = packageInfo.applicationInfo!!.labelRes
                context.resources.getString(labelID)
            } else {
                ""
            }
        } catch (e: Exception) {
            Log.e("VersionInfo", "Exception", e)
            ""
        }
    }
}

fun getAppVersionCode(context: Context): Int {
    return try {
        val packageInfo =
            context.packageManager.getPackageInfo(context.packageName, 0)
        // Reads the int versionCode field; a failed lookup returns 0.
        packageInfo.versionCode
    } catch (e: Exception) {
        Log.e("VersionInfo", "Exception", e)
        0
    }
}

fun getAppVersionName(context: Context?): String {
    return try {
        val packageManager = context?.packageManager
        val packageName = context?.packageName
        val packageInfo = if (packageName != null && packageManager != null) {
            packageManager.getPackageInfo(packageName, 0)
        } else {
            null
        }

        // A null context, missing package info or null versionName throws here and ends up as ""
        // in the catch.
        val versionName = packageInfo?.versionName!!

        if(versionName.isEmpty()){
            ""
        }else{
            versionName
        }
    } catch (e: Exception) {
        Log.e("VersionInfo", "Exception", e)
        ""
    }
}
