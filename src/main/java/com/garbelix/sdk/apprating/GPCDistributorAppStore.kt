package com.garbelix.sdk.apprating

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garbelix.sdk.i18n.GPCI18NHelper
import com.garbelix.sdk.misc.R
import com.garbelix.util.LogUtils

class GPCDistributorAppStore constructor(
    val name: String,
    private val bundleId: String,
    private val webURL: String
) {

    companion object {
        val TAG = "GPCDistributorAppStore"
    }

    interface AppRatingConfirmationListener {
        fun onOK()
        fun onCancel()
    }

    /**
     * Returns silently when appid is null or empty. FLAG_ACTIVITY_NEW_TASK lets a non-Activity
     * context start the intent. Any exception, such as no activity handling market URIs, is logged
     * and swallowed.
     */
    fun openMarket(context: Context, appid: String?, marketPackageName: String?) {
        try {
            if (TextUtils.isEmpty(appid)) return
            val uri = Uri.parse("market://details?id=$appid")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (!marketPackageName.isNullOrEmpty()) {
                intent.setPackage(marketPackageName)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "", e)
        }
    }

    /**
     * Unlike openMarket, this has no try/catch and no NEW_TASK flag, so a failure to start the
     * browser propagates to the caller.
     */
    fun openWebUrl(context: Context) {
        val intent = Intent()
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(webURL))
        context.startActivity(intent)
    }

    fun openStore(context: Context) {
        if (isAppInstalled(context, bundleId)) {
            // Here bundleId acts as the store app's package, and the link targets this app's own
            // listing. An empty package name from getCurrentPackageName makes openMarket return
            // without opening anything.
            openMarket(context, getCurrentPackageName(context), bundleId)
        } else {
            openWebUrl(context)
        }
    }

    fun openStoreWithConfirmation(context: Context, confirmationListener: AppRatingConfirmationListener?) {

        // Negative button calls onCancel. Positive button opens the store first and then calls
        // onOK.
        val dialog = AlertDialog.Builder(context).setMessage(GPCI18NHelper.getString("goto_market_tip", name))
            .setNegativeButton(
                GPCI18NHelper.getString("rate_later", name)
            ) { _, _ ->
                confirmationListener?.onCancel()
            }
            .setPositiveButton(
                GPCI18NHelper.getString("rate", name)
            ) { _, _ ->
                openStore(context)
                confirmationListener?.onOK()
            }.create()
        // Being cancelable, back or an outside tap dismisses the dialog without calling either
        // listener method.
        dialog.setCancelable(true)
        dialog.show()

        // The lookup happens after show(), because AlertDialog builds its content view only when
        // shown. A null result just leaves the default alignment.
        val messageText = dialog.findViewById<TextView>(android.R.id.message) as TextView?

        if (messageText != null) {
            LogUtils.i(TAG, "openStoreWithConfirmation —— set center")
            messageText.gravity = Gravity.CENTER
            messageText.textAlignment = View.TEXT_ALIGNMENT_CENTER
        } else {
            LogUtils.i(TAG, "openStoreWithConfirmation —— messageText is null")
        }
    }

    @SuppressLint("LongLogTag")
    fun getCurrentPackageName(context: Context): String {
        var currentPackageName = ""
        try {
            // Returns an empty string when the lookup throws, after logging the exception.
            currentPackageName = context.packageManager.getPackageInfo(context.packageName, 0).packageName
        } catch (e: Exception) {
            LogUtils.e(TAG, "Exception", e)
        }
        return currentPackageName
    }

    fun isAppInstalled(context: Context, packageName: String?): Boolean {
        // Gathers every installed package name into a list, then checks membership. A null
        // packageName returns false unless the list holds a null entry.
        val packages = context.packageManager.getInstalledPackages(0)
        val list: MutableList<String?> = ArrayList()
        for (i in packages.indices) {
            val packageInfo = packages.get(i)
            val packName = packageInfo.packageName
            list.add(packName)
        }
        return list.contains(packageName)
    }

    /**
     * Buttons come from R.layout.gpc_a_misc_apprating_confirmation_view. Clicks only notify the
     * listener; nothing here dismisses the dialog.
     */
    class ConfirmationDialog : Dialog, View.OnClickListener {
        constructor(context: Context) : super(context)
        constructor(context: Context, themeResId: Int) : super(context, themeResId)
        constructor(
            context: Context,
            cancelable: Boolean,
            cancelListener: DialogInterface.OnCancelListener?
        ) : super(context, cancelable, cancelListener)

        private var confirmationListener: AppRatingConfirmationListener? = null
        private var messageText: TextView? = null
        private var okButton: Button? = null
        private var cancelButton: Button? = null
        private var marketName: String? = null

        fun setMarketName(marketName: String) {
            this.marketName = marketName
        }

        fun setConfirmationListener(listener: AppRatingConfirmationListener) {
            confirmationListener = listener
        }

        /**
         * The button fields stay null until onCreate runs, which happens when the dialog is first
         * shown.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.gpc_a_misc_apprating_confirmation_view)
            messageText = findViewById(R.id.tv_title) as TextView?
            okButton = findViewById(R.id.bt_ok) as Button?
            cancelButton = findViewById(R.id.bt_cancel) as Button?
            okButton!!.setOnClickListener(this)
            cancelButton!!.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // Without a listener, clicks are ignored. Ids other than the two buttons fall through
            // to the empty branch.
            if (confirmationListener != null) {
                when (v.id) {
                    R.id.bt_ok -> {
                        confirmationListener!!.onOK()
                    }
                    R.id.bt_cancel -> {
                        confirmationListener!!.onCancel()
                    }
                    else -> {}
                }
            }
        }
    }

}
