/*
 * Downloads a file from a URL into a target directory and reports the result to a listener. Files
 * from successful downloads are kept in a manager keyed by URL, so a repeated request for the same
 * URL is answered from it without a network call. onDestroy empties that store.
 */
package com.garbelix.sdk.utils.modules.share.download;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.service.request.general.LegacyServiceClient;
import com.garbelix.util.LogUtils;

import java.io.File;
import java.util.Map;

public class ResourceDownloadImpl implements IResourceDownload {
    private static final String TAG = "ResourceDownloadImpl";
    /**
     * Holds files from successful downloads, keyed by the exact URL string passed to downloadFile;
     * the constructor creates it and onDestroy clears it.
     */
    private DownloadResourceManager downloadResourceManager;

    public ResourceDownloadImpl() {
        this.downloadResourceManager = new DownloadResourceManager();
    }

    @Override
    public void downloadFile(final String url, final String targetDir, final ResourceDownloadListener callback) {
        // With no listener there is nowhere to report a result, so nothing is looked up or
        // fetched.
        if( callback == null ) {
            return;
        }

        LogUtils.d(TAG, "downloadImage url:" + url);

        // A hit is reported synchronously on the caller's thread, before downloadFile returns.
        File file = downloadResourceManager.get(url);
        if( file != null ) {
            LogUtils.d(TAG, "downloadImage by cache,cache id: +" + file.getPath());


            callback.onSuccess(file);
            return;
        }

        // The file name is the text after the last slash, e.g. "a/b/img.png" gives "img.png"; with
        // no slash lastIndexOf returns -1, so the whole URL is used.
        final String fileName = url.substring(url.lastIndexOf("/") + 1);
        LogUtils.d(TAG, "really downloadImage fileName:" + fileName);


        LegacyServiceClient serviceClient = new LegacyServiceClient();
        serviceClient.downloadFileRequest(url, null, fileName, targetDir, new HTTPRequestHeadersDelegate() {
            @Override
            public Map<String, String> getHeaders() {
                return null;
            }
        }, new ILegacyServiceClient.DownloadRequestListener() {
            @Override
            public void onDownloadRequestFinished(GPCException exception, String responseString, File srcFile) {
                LogUtils.d(TAG, "download responseString:" + responseString);

                // Only the exact response string "success" counts as a successful download; any
                // other value, including null, goes to the failure branch.
                if( "success".equals(responseString) ) {
                    // The file is stored before the listener runs, so any later request for the
                    // same URL, even one made from inside onSuccess, finds it.
                    downloadResourceManager.put(url, srcFile);

                    try {
                        // Exceptions thrown by the listener are caught and logged so they do not
                        // propagate back into the network client's completion handling.
                        callback.onSuccess(srcFile);

                    } catch (Exception e) {
                        LogUtils.e(TAG, "", e);
                    }

                } else {

                    try {
                        // Failure is reported with code "701001", wrapping whatever exception the
                        // network client passed in.
                        callback.onFailure(GPCException.exception("701001", null, null, exception));

                    } catch (Exception e) {
                        LogUtils.e(TAG, "", e);
                    }
                }


            }
        });
    }

    @Override
    public void onDestroy() {
        this.downloadResourceManager.clear();
    }
}
