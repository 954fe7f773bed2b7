/*
 * Opens the app's permission settings screen and checks whether runtime permissions are granted.
 * The public entry point logs the device manufacturer and always opens the standard application
 * details screen for the app's own package. The other openers either start a fixed settings
 * component by package and class name, or hand a fixed target package to
 * doStartApplicationWithPackageName, which starts that package's launcher activity. Most fall back
 * to gotoDefaultAppPermissionSettingPage when the target cannot be started. lacksPermissions
 * reports true as soon as any one of the given permissions is denied.
 */
package com.garbelix.operations.utils

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

private const val TAG = "PermissionHelper"

private fun doStartApplicationWithPackageName(
    context: Context,
    appPackage: String,
    targetPackage: String
) {
    // A missing target package is logged and turned into null rather than thrown.
    val packageinfo: PackageInfo? = try {
        context.packageManager.getPackageInfo(targetPackage, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        Log.e(TAG, "", e)
        null
    }
    // When the target package is not installed the method returns without opening anything. That
    // differs from the empty launcher list below, which falls back to the default page.
    if (packageinfo == null) {
        return
    }

    // 创建一个类别为CATEGORY_LAUNCHER的该包名的Intent
    val resolveIntent = Intent(Intent.ACTION_MAIN, null)
    // These two lines restrict the MAIN/LAUNCHER query to the target package, so only that
    // package's launcher activities are listed.
    resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER)
    resolveIntent.setPackage(packageinfo.packageName)
    // 通过getPackageManager()的queryIntentActivities方法遍历
    val resolveinfoList: List<ResolveInfo> =
        context.packageManager.queryIntentActivities(resolveIntent, 0)
    Log.i(TAG, "resolveinfoList" + resolveinfoList.size)

    // If the target package has no launcher activity, the standard details page for appPackage
    // opens instead.
    if (resolveinfoList.size <= 0) {
        gotoDefaultAppPermissionSettingPage(context, appPackage)
        return
    }
    // Only the first resolved activity is used. next() cannot fail here because the empty list was
    // handled above.
    val resolveinfo: ResolveInfo? = resolveinfoList.iterator().next()
    if (resolveinfo != null) {
        // packagename = 参数packname
        val packageName: String = resolveinfo.activityInfo.packageName
        // 这个就是我们要找的该APP的LAUNCHER的Activity[组织形式：packagename.mainActivityname]
        val className: String = resolveinfo.activityInfo.name
        // LAUNCHER Intent
        val launchIntent = Intent(Intent.ACTION_MAIN)
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        // 设置ComponentName参数1:packagename参数2:MainActivity路径
        val cn = ComponentName(packageName, className)
        // The explicit component pins the intent to exactly that launcher activity.
        launchIntent.component = cn
        // Any exception from starting the activity sends the user to the default details page for
        // appPackage.
        try {
            context.startActivity(launchIntent)
        } catch (e: Exception) {
            Log.e(TAG, "", e)
            gotoDefaultAppPermissionSettingPage(context, appPackage)
        }
    }
}

/**
 * 判断是否为小米系统,并返回小米系统版本号
 */
private fun getMiuiVersion(): String {
    // Runs the getprop shell command and keeps only the first line of its output, for example
    // "V8". An IOException yields "" instead. In both paths the finally block closes the reader.
    val line: String
    val propName = "ro.miui.ui.version.name"
    var input: BufferedReader? = null
    try {
        val p = (Runtime.getRuntime().exec("getprop $propName"))
        input = BufferedReader(InputStreamReader(p.getInputStream()), 1024)
        line = input.readLine()
    } catch (ex: IOException) {
        Log.e(TAG, "", ex)
        return ""
    } finally {
        try {
            input?.close()
        } catch (e: IOException) {
            Log.e(TAG, "", e)
        }
    }
    return line
}

fun getTAG(): String {
    return TAG
}

/**
 * 打开App权限设置界面
 */
fun gotoAppPermissionSettingPage(context: Context) {
    // Any exception is logged and swallowed, so callers never see a failure. The manufacturer is
    // only logged and does not choose a route.
    try {
        val deviceManuf = Build.MANUFACTURER
        Log.i(TAG, "gotoAppPermissionSettingPage --- manufacturer : $deviceManuf")
        val packName = context.packageName
        gotoDefaultAppPermissionSettingPage(context, packName)
    } catch (e: Exception) {
        Log.e(TAG, "", e)
    }
}

/**
 * Starts the launcher activity of the fixed target package. If that package has no launcher
 * activity or cannot be started, it falls back to the default page for appPackage.
 */
private fun gotoCoolpadAppPermissionSettingPage(context: Context, appPackage: String) {
    val targetPackage = "com.yulong.android.security:remote"
    doStartApplicationWithPackageName(context, appPackage, targetPackage)
}

private fun gotoDefaultAppPermissionSettingPage(context: Context, packageName: String) {
    // This is the final fallback. A failure to start it is only logged, and no other screen is
    // tried.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    val uri = Uri.fromParts("package", packageName, null)
    intent.data = uri
    try {
        context.startActivity(intent)
    } catch (e: Exception) {
        Log.e(TAG, "", e)
    }
}

private fun gotoHuaWeiAppPermissionSettingPage(context: Context, packageName: String) {
    try {
        // The action string is the package name, but the explicit component below decides which
        // activity starts. Only this opener adds FLAG_ACTIVITY_NEW_TASK.
        val intent = Intent(packageName)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val comp = ComponentName(
            "com.huawei.systemmanager",
            "com.huawei.permissionmanager.ui.MainActivity"
        )
        intent.component = comp
        context.startActivity(intent)
        Log.i(TAG, "gotoHuaWeiAppPermissionSettingPage end")
    } catch (e: Exception) {
        Log.e(TAG, "", e)
        gotoDefaultAppPermissionSettingPage(context, packageName)
    }
}

/**
 * Same pattern as the opener above but without the new-task flag. Any exception falls back to the
 * default page.
 */
private fun gotoLGAppPermissionSettingPage(context: Context, packageName: String) {
    try {
        val intent = Intent(packageName)
        val comp = ComponentName(
            "com.android.settings",
            "com.android.settings.Settings\$AccessLockSummaryActivity"
        )
        intent.component = comp
        context.startActivity(intent)
    } catch (e: Exception) {
        Log.e(TAG, "", e)
        gotoDefaultAppPermissionSettingPage(context, packageName)
    }
}

private fun gotoMeizuAppPermissionSettingPage(context: Context, packageName: String) {
    try {
        // This uses an implicit action with the package passed as the "packageName" extra. Only
        // ActivityNotFoundException triggers the fallback; other exceptions reach the caller.
        val intent = Intent("com.meizu.safe.security.SHOW_APPSEC")
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.putExtra("packageName", packageName)
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.e(TAG, "", e)
        gotoDefaultAppPermissionSettingPage(context, packageName)
    }
}

/**
 * Delegates with a fixed target package, using the same launcher lookup and fallbacks as the other
 * delegating openers.
 */
private fun gotoOppoAppPermissionSettingPage(context: Context, appPackage: String) {
    val targetPackage = "com.coloros.securitypermission"
    doStartApplicationWithPackageName(context, appPackage, targetPackage)
}

private fun gotoSamsungAppPermissionSettingPage(context: Context, packageName: String) {
    // Goes straight to the standard details page with no vendor-specific attempt.
    gotoDefaultAppPermissionSettingPage(context, packageName)
}

private fun gotoSonyAppPermissionSettingPage(context: Context, packageName: String) {
    // Any exception from starting the fixed component falls back to the default page.
    try {
        val intent = Intent(packageName)
        val comp = ComponentName(
            "com.sonymobile.cta",
            "com.sonymobile.cta.SomcCTAMainActivity"
        )
        intent.component = comp
        context.startActivity(intent)
    } catch (e: Exception) {
        Log.e(TAG, "", e)
        gotoDefaultAppPermissionSettingPage(context, packageName)
    }
}

/**
 * Delegates with a fixed target package, using the same launcher lookup and fallbacks.
 */
private fun gotoVivoAppPermissionSettingPage(context: Context, appPackage: String) {
    val targetPackage = "com.bairenkeji.icaller"
    doStartApplicationWithPackageName(context, appPackage, targetPackage)
}

// goi mo quyen Tren cac may MIUI
private fun gotoXiaoMiAppPermissionSettingPage(context: Context, packageName: String) {
    // The version string picks the editor activity: "V6" or "V7" use AppPermissionsEditorActivity,
    // and "V8" or "V9" use PermissionsEditorActivity. Any other value, including "" from a failed
    // read, opens the default page.
    val miuiVersionName = getMiuiVersion()
    val intent = Intent()
    when {
        "V6".equals(miuiVersionName) || "V7".equals(miuiVersionName) -> {
            intent.action = "miui.intent.action.APP_PERM_EDITOR"
            intent.setClassName(
                "com.miui.securitycenter",
                "com.miui.permcenter.permissions.AppPermissionsEditorActivity"
            )
            intent.putExtra("extra_pkgname", packageName)
        }
        "V8".equals(miuiVersionName) || "V9".equals(miuiVersionName) -> {
            intent.action = "miui.intent.action.APP_PERM_EDITOR"
            intent.setClassName(
                "com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity"
            )
            intent.putExtra("extra_pkgname", packageName)
        }
        else -> {
            gotoDefaultAppPermissionSettingPage(context, packageName)
            return
        }
    }
    // This start is not wrapped in try, so a missing activity throws to the caller.
    context.startActivity(intent)
}

/**
 * 是否缺失权限
 *
 * @param context    上下文
 * @param permission 权限参数
 * @return 缺失权限-true
 */
private fun lacksPermission(
    context: Context,
    permission: String
): Boolean {
    // A permission counts as lacking only when the check returns PERMISSION_DENIED.
    return ContextCompat.checkSelfPermission(
        context,
        permission
    ) == PackageManager.PERMISSION_DENIED
}

/**
 * 是否缺失权限
 *
 * @param context     上下文
 * @param permissions 权限（数组）
 * @return 缺失权限-true
 */
fun lacksPermissions(
    context: Context,
    vararg permissions: String
): Boolean {
    // Stops at the first denied permission. An empty vararg returns false.
    for (permission in permissions) {
        if (lacksPermission(
                context,
                permission
            )
        ) {
            return true
        }
    }
    return false
}
