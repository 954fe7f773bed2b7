/*
 * Downloads a file by URL through the general service client and caches the result per URL in a
 * DownloadResourceManager. On a cache hit, it calls onSuccess synchronously and makes no request.
 * Otherwise it names the file after the last URL segment and asks the client to download it into
 * the given directory. The exact response string "success" counts as success: the file is then
 * cached and reported. Any other response becomes a failure with code "700201" that carries the
 * client's error. onDestroy clears the cache.
 */
package com.garbelix.operations.migrate.utils.share.download;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponseHeaders;
import com.garbelix.operations.migrate.service.request.general.ILegacyServiceClient;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.operations.utils.LogUtils;

import java.io.File;
import java.util.Map;

public class ResourceDownloadImpl implements IResourceDownload {
    private static final String TAG = "ResourceDownloadImpl";
    private ILegacyServiceClient service;
    private DownloadResourceManager downloadResourceManager;

    public ResourceDownloadImpl() {
        service = ModulesManager.serviceFactory().getGeneralService();
        downloadResourceManager = new DownloadResourceManager();
    }

    @Override
    public void downloadFile(final String url, String directory, final ResourceDownloadListener listener) {
        // Without a listener, nothing is downloaded or cached.
        if (listener == null) {
            return;
        }
        LogUtils.d(TAG, "downloadImage url:" + url);
        final File cacheFile = downloadResourceManager.get(url);
        if (cacheFile != null) {
            LogUtils.d(TAG, "downloadImage by cache,cache id: +" + cacheFile.getPath());
            listener.onSuccess(cacheFile);
            return;
        }
        int lastIndex = url.lastIndexOf("/");
        final String fileName = url.substring(lastIndex + 1);
        LogUtils.d(TAG, "really downloadImage fileName:" + fileName);
        service.downloadFileRequest(url, null, fileName, directory, new HTTPRequestHeadersDelegate() {
            @Override
            public Map<String, String> getHeaders() {
                // A null header map is passed, so the request sends no extra headers from this
                // delegate.
                return null;
            }
        }, new ILegacyServiceClient.DownloadRequestListener() {
            @Override
            public void onDownloadRequestFinished(GPCException error, String responseString, File downloadFilePath, HTTPResponseHeaders responseHeaders) {
                LogUtils.d(TAG, "download responseString:" + responseString);
                // Comparing from the literal side also handles a null responseString, which goes
                // to the failure branch.
                if ("success".equals(responseString)) {
                    downloadResourceManager.put(url, downloadFilePath);
                    // Exceptions thrown by the listener are caught and logged here, so they do not
                    // escape into the client's callback. Progress calls below are not wrapped this
                    // way.
                    try {
                        listener.onSuccess(downloadFilePath);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "", e);
                    }
                } else {
                    try {
                        listener.onFailure(GPCException.exception("700201", null, null, error));
                    } catch (Exception e) {
                        LogUtils.e(TAG, "", e);
                    }
                }
            }

            @Override
            public void onDownloadProgress(float progess) {
                listener.onDownloadProgress(progess);
            }
        });
    }

    @Override
    public void onDestroy() {
        downloadResourceManager.clear();
    }
}
