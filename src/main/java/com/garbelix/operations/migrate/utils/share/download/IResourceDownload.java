package com.garbelix.operations.migrate.utils.share.download;

/**
 * Downloads resources by URL into a directory.
 */
public interface IResourceDownload {

    /**
     * Results come back through the listener, not as a return value.
     */
    void downloadFile(String url, String directory, ResourceDownloadListener listener);

    /**
     * Forgets what was downloaded.
     */
    void onDestroy();
}
