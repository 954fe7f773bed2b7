package com.garbelix.sdk.utils.common.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Shares a page's text through the system chooser: the title as subject, the content as text and
 * the image URL, when there is one, on a line of its own after it.
 */
public class ShareUtils {

    /**
     * Null or empty parts are left out. For example, content "Hi" and URL "u" give "Hi\nu"; with
     * neither, the text is "".
     */
    public static void share(Context context, String title, String content, String imageURL) {
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(content)) {
            text.append(content);
        }
        if (!TextUtils.isEmpty(imageURL)) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(imageURL);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // A null or empty title adds no subject extra.
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        Intent chooser = Intent.createChooser(intent, title);
        // Outside an Activity the chooser needs a task of its own.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
