/*
 * Opens an email composer through an Android chooser, filled with an optional subject, an optional
 * body and a single recipient. sendEmailWithAllApps tries a generic ACTION_SEND intent first. If
 * starting it throws, it falls back to sendEmailWithSystem, which uses a mailto URI. Any exception
 * in the fallback is only logged.
 */
package com.garbelix.operations.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class EmailUtils {

    private static final String TAG = "EmailUtils";

    /**
     * The "message/rfc822" type asks the chooser for apps that handle email-style messages. The
     * recipient goes into EXTRA_EMAIL as a one-element array, which is the shape that extra
     * expects.
     */
    public static void sendEmailWithAllApps(Activity activity, String subject, String toAddressStr, String bodyStr) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);

            if (!TextUtils.isEmpty(subject)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (!TextUtils.isEmpty(bodyStr)) {
                intent.putExtra(Intent.EXTRA_TEXT, bodyStr);
            }

            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toAddressStr});

            activity.startActivity(Intent.createChooser(intent, "Send Email"));
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            // Runs only after the first attempt has thrown, so at most two launches are tried.
            sendEmailWithSystem(activity, subject, toAddressStr, bodyStr);
        }
    }

    public static void sendEmailWithSystem(Activity activity, String subject, String toAddressStr, String bodyStr) {
        try {
            // The recipient travels in the mailto data URI here, not in EXTRA_EMAIL as in the
            // ACTION_SEND path.
            Uri uri = Uri.parse("mailto:" + toAddressStr);
            Intent intent = new Intent(Intent.ACTION_SENDTO);

            if (!TextUtils.isEmpty(subject)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (!TextUtils.isEmpty(bodyStr)) {
                intent.putExtra(Intent.EXTRA_TEXT, bodyStr);
            }

            intent.setData(uri);
            activity.startActivity(Intent.createChooser(intent, "Send Email"));
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
    }
}
