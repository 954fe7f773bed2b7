/*
 * Sits in the module list that ModulesManager starts: onPreInit keeps the context that shareImage
 * needs, so shareImage must come after it, and onDestroy tears down the downloader. shareImage
 * works in two stages: the downloader fetches the URL into the gpc_share directory of the cache,
 * then the success callback wraps a send intent in a chooser and starts it. A failure at either
 * stage reaches the listener's onFailed.
 */
package com.garbelix.sdk.utils.modules.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.utils.modules.Module;
import com.garbelix.sdk.utils.modules.share.download.IResourceDownload;
import com.garbelix.sdk.utils.modules.share.download.ResourceDownloadImpl;
import com.garbelix.sdk.utils.modules.share.download.ResourceDownloadListener;
import com.garbelix.util.LogUtils;

import java.io.File;

/**
 * Shares an image by URL: downloads it (once per URL) into the cache and hands it with the
 * message to the system share sheet, as a content URI of the app's file provider
 * "<package>.gpc.fileprovider" (readable by the app that is chosen).
 */
public class InternalShareModule implements Module {
    private static final String TAG = "InternalShareModule";
    private static final String SHARE_DIR = "gpc_share";
    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".gpc.fileprovider";
    private Context context;
    private final IResourceDownload resourceDownload = new ResourceDownloadImpl();

    @Override
    public void onPreInit(Context context, GPCConfiguration configuration) {
        // ModulesManager passes the application context here, which is why the chooser needs
        // FLAG_ACTIVITY_NEW_TASK to start from it.
        this.context = context;
    }

    @Override
    public void onAsyncInit() {
    }

    @Override
    public void onDelayedInit() {
    }

    @Override
    public void onInitFinish() {
    }

    @Override
    public void onDestroy() {
        // ModulesManager keeps this one instance across starts, so a later start reuses the same
        // downloader after this teardown.
        resourceDownload.onDestroy();
    }

    @Override
    public void onGameIdChange(String oldId, String newId) {
    }

    @Override
    public void onSessionIdChange(String oldId, String newId) {
    }

    @Override
    public void onUserIdChange(String oldId, String newId) {
    }

    public void shareImage(final String message, final String imageUrl, final OnShareResultListener listener) {
        // The target lies in the app's cache directory, so the file provider must expose that path
        // for getUriForFile to succeed.
        resourceDownload.downloadFile(imageUrl, new File(context.getCacheDir(), SHARE_DIR).getPath(), new ResourceDownloadListener() {
            @Override
            public void onSuccess(File file) {
                LogUtils.d(TAG, "download file success :" + file.getName());
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    // Throws IllegalArgumentException when the authority is not declared or the
                    // file's path is not covered; the catch below turns that into onFailed.
                    Uri uri = FileProvider.getUriForFile(context,
                            context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, file);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    if (!TextUtils.isEmpty(message)) {
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, message);
                    // Read permission is granted again on the chooser so that the chosen app can
                    // open the URI; NEW_TASK is required because the context is not an Activity.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(chooser);
                } catch (Exception e) {
                    LogUtils.e(TAG, "share error", e);
                    listener.onFailed(e.getMessage());
                    return;
                }
                // Reports success once the chooser has started, not when the user completes the
                // share.
                listener.onSuccess();
            }

            @Override
            public void onFailure(GPCException exception) {
                LogUtils.e(TAG, "download file error", exception);
                // The listener gets the error's readable code, not a message text.
                listener.onFailed(exception.getReadableUniqueCode());
            }
        });
    }
}
