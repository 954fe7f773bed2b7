package com.garbelix.sdk.utils.modules.share.download;

/**
 * Downloads a URL into a directory.
 */
public interface IResourceDownload {
    void downloadFile(String url, String targetDir, ResourceDownloadListener callback);

    /**
     * Called when the owning module is destroyed.
     */
    void onDestroy();
}
