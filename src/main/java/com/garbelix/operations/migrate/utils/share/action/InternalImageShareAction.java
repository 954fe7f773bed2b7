package com.garbelix.operations.migrate.utils.share.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.garbelix.operations.migrate.utils.modules.PathModule;
import com.garbelix.operations.utils.LogUtils;

import java.io.File;

/**
 * Shares an image through the system share sheet: the file goes as a content URI of the app's
 * file provider (readable by the app that is chosen), the message as its text.
 */
public class InternalImageShareAction implements IShareAction {

    private static final String TAG = "InternalImageShareAction";

    private final PathModule.FileProviderEntity fileProvider;

    public InternalImageShareAction(PathModule.FileProviderEntity fileProvider) {
        this.fileProvider = fileProvider;
    }

    @Override
    public String allowShareDirectory() {
        return fileProvider.getDirectory();
    }

    /**
     * False when there is no file or the share sheet cannot be started.
     */
    @Override
    public boolean execute(Context context, String message, File file) {
        // Fails early: a missing file would give a URI the chosen app cannot open.
        if (context == null || file == null || !file.exists()) {
            LogUtils.e(TAG, "nothing to share:" + file);
            return false;
        }
        try {
            // Throws IllegalArgumentException when the file lies outside the provider's directory;
            // the catch below turns that into a failed share.
            Uri uri = FileProvider.getUriForFile(context, fileProvider.getAuthority(), file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (!TextUtils.isEmpty(message)) {
                intent.putExtra(Intent.EXTRA_TEXT, message);
            }
            // The grant goes on the inner intent and also on the chooser, so the app that is
            // picked can read the URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, null);
            // NEW_TASK lets a non-Activity context, such as the application, start the chooser.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(chooser);
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "share error", e);
            return false;
        }
    }
}
