/*
 * Module that shares an image, for example a message with a downloaded picture. shareImage looks
 * up the share file provider from the path module and wraps it in an image share action. share
 * then downloads the resource into the directory the action allows and, once downloaded, runs the
 * action with the stored context, the message and the file. It reports the outcome to the stored
 * listener. Of the lifecycle hooks, only onPreInit and onDestroy do work. The context stays null
 * until onPreInit runs.
 */
package com.garbelix.operations.migrate.utils.share;

import android.content.Context;

import com.garbelix.operations.migrate.Configuration;
import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.operations.migrate.utils.modules.PathModule;
import com.garbelix.operations.migrate.utils.share.action.IShareAction;
import com.garbelix.operations.migrate.utils.share.action.InternalImageShareAction;
import com.garbelix.operations.migrate.utils.share.download.IResourceDownload;
import com.garbelix.operations.migrate.utils.share.download.ResourceDownloadImpl;
import com.garbelix.operations.migrate.utils.share.download.ResourceDownloadListener;
import com.garbelix.operations.utils.LogUtils;

import java.io.File;

public class InternalShareModule implements com.garbelix.operations.migrate.utils.modules.Module {

    private static final String TAG = "InternalShareModule";
    private Context context;
    /**
     * Created when the module is constructed, so construction already calls
     * ModulesManager.serviceFactory() through the ResourceDownloadImpl constructor.
     */
    private IResourceDownload resourceDownload = new ResourceDownloadImpl();
    /**
     * A single field shared by all pending shares. Each callback reads it when the download
     * finishes, so it reaches whichever listener the latest shareImage call stored.
     */
    private OnShareResultListener onShareResultListener;

    @Override
    public void onPreInit(Context context, Configuration configuration) {
        this.context = context;
    }

    @Override
    public void onAsyncInit() {
    }

    @Override
    public void onInitFinish() {
    }

    @Override
    public void onSessionIdChange(String oldSessionId, String newSessionId) {
    }

    @Override
    public void onGameIdChange(String oldGId, String newGId) {
    }

    @Override
    public void onIGXIdChange(String oldIGXId, String newIGXId) {
    }

    @Override
    public void onDestroy() {
        resourceDownload.onDestroy();
    }

    public void shareImage(final String notEncodedMessage, final String fileUrl, final OnShareResultListener shareResultListener) {
        // Replaces any listener from an earlier call that may still be downloading.
        onShareResultListener = shareResultListener;
        final PathModule.FileProviderEntity fileProviderEntity = ModulesManager.pathModule().getShareMediaFileProvider();
        share(notEncodedMessage, fileUrl, new InternalImageShareAction(fileProviderEntity));
    }

    private void share(String message, String resourceUrl, IShareAction action) {
        // A null action means no download starts and the listener is never called.
        if (action == null) {
            return;
        }
        resourceDownload.downloadFile(resourceUrl, action.allowShareDirectory(), new ResourceDownloadListener() {
            @Override
            public void onSuccess(final File file) {
                LogUtils.d(TAG, "download file success :" + (file == null ? "" : file.getName()));
                // The file may be null, as the log line above allows for. The action receives it
                // as is, and a false result is reported as onFailed with an empty reason.
                boolean result = action.execute(context, message, file);
                if (onShareResultListener != null) {
                    if (result) onShareResultListener.onSuccess();
                    else onShareResultListener.onFailed("");
                }
            }

            @Override
            public void onDownloadProgress(float progress) {
                LogUtils.d(TAG, "download file progress:" + progress);
            }

            @Override
            public void onFailure(GPCException e) {
                LogUtils.e(TAG, "download file error", e);
                if (onShareResultListener != null) {
                    // getMessage() may be null, and that is passed to the listener unchanged.
                    onShareResultListener.onFailed(e.getMessage());
                }
            }
        });
    }

}
