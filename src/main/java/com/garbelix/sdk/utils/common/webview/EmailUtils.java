/*
 * Opens an email composer for one recipient with an optional subject and body. It first offers a
 * chooser of apps accepting ACTION_SEND with an email MIME type, and on an exception falls back to
 * a mailto SENDTO chooser.
 */
package com.garbelix.sdk.utils.common.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.garbelix.sdk.jarvis.utils.JLogUtils;

public class EmailUtils {
    private static final String TAG = "EmailUtils";

    //通过所有支持SEND的应用发送邮件，失败时改用mailto方式
    public static void sendEmailWithAllApps(Context context, String subject, String email, String body) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // An empty or null subject or body is left out rather than sent as an empty extra.
            if (!TextUtils.isEmpty(subject)) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (!TextUtils.isEmpty(body)) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            }
            // The "message/rfc822" type limits the chooser to apps registered for email messages.
            emailIntent.setType("message/rfc822");
            //限定收件人为email对应的邮箱
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            context.startActivity(Intent.createChooser(emailIntent, "Send Email"));
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
            // The mailto fallback runs only when building or starting the first intent throws.
            sendEmailWithSystem(context, subject, email, body);
        }

    }

    //通过mailto链接(SENDTO)发送邮件
    public static void sendEmailWithSystem(Context context, String subject, String email, String body) {
        try {
            // The recipient travels in the mailto URI instead of EXTRA_EMAIL; failures at this
            // stage are only logged.
            Uri uri = Uri.parse("mailto:" + email);
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            if (!TextUtils.isEmpty(subject)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (!TextUtils.isEmpty(body)) {
                intent.putExtra(Intent.EXTRA_TEXT, body);
            }
            intent.setData(uri);
            context.startActivity(Intent.createChooser(intent, "Send Email"));
        } catch (Exception e) {
            JLogUtils.e(TAG, "", e);
        }

    }


}
