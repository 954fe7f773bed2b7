/*
 * Reads, writes and clears text cache files. Each call is queued on one shared executor and
 * answered through a listener with a GPCException plus the result. Because the queue is shared, a
 * read queued after a write sees the written content when that write succeeded, and a listener
 * that blocks delays every later cache call. Text is written and read as UTF-8.
 */
package com.garbelix.util;

import com.garbelix.sdk.error.GPCException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Text caches kept in files. Each call runs on one shared background thread, in call order, and
 * its listener is called on that thread.
 */
public class CacheUtils {
    private static final String TAG = "CacheUtils";

    /**
     * Codes of the failure exceptions; each failure also comes with a null string or false.
     */
    public static final String ERROR_READ_CACHE = "1001";
    public static final String ERROR_WRITE_CACHE = "1002";
    public static final String ERROR_CLEAR_CACHE = "1003";

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "CacheUtils");
            // A daemon thread, so a pending cache thread does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * A missing file is no error: the listener gets no exception and a null string.
     */
    public static void readCacheAync(final String filePath, final ReadCacheListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (!new File(filePath).exists()) {
                    listener.onComplete(GPCException.noneException(), null);
                    return;
                }
                // A null result means the file exists but could not be read, which is reported as
                // "1001".
                byte[] data = FileHelper.readBytesFromFile(filePath);
                if (data == null) {
                    LogUtils.e(TAG, "read cache failed:" + filePath);
                    listener.onComplete(GPCException.exception(ERROR_READ_CACHE), null);
                    return;
                }
                listener.onComplete(GPCException.noneException(), new String(data, StandardCharsets.UTF_8));
            }
        });
    }

    /**
     * Creates the parent directories when needed and replaces any earlier content.
     */
    public static void writeCacheAync(final String filePath, final String data, final WriteCacheListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // && skips the write when the file could not be created; either failure gives
                // false and "1002".
                boolean result = FileHelper.createFileIfNotExist(filePath)
                        && FileHelper.writeBytesToFile(filePath, data.getBytes(StandardCharsets.UTF_8));
                if (!result) {
                    LogUtils.e(TAG, "write cache failed:" + filePath);
                }
                listener.onComplete(result ? GPCException.noneException() : GPCException.exception(ERROR_WRITE_CACHE), result);
            }
        });
    }

    /**
     * Deletes everything inside the directory, which itself stays. A missing directory counts as
     * cleared.
     */
    public static void clearSpecifiedCacheAync(final String directoryPath, final ClearCacheListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean result = true;
                // listFiles returns null for a missing path, a plain file or an I/O error, and all
                // three count as cleared.
                File[] files = new File(directoryPath).listFiles();
                if (files != null) {
                    for (File file : files) {
                        // &= does not short-circuit, so every file is still tried after a failure;
                        // one failed deletion makes the whole result false.
                        result &= FileUtils.deleteFile(file.getPath());
                    }
                }
                if (!result) {
                    LogUtils.e(TAG, "clear cache failed:" + directoryPath);
                }
                listener.onComplete(result ? GPCException.noneException() : GPCException.exception(ERROR_CLEAR_CACHE), result);
            }
        });
    }

    public interface ReadCacheListener {
        void onComplete(GPCException exception, String cacheDataString);
    }

    public interface WriteCacheListener {
        void onComplete(GPCException exception, boolean writeCacheResult);
    }

    public interface ClearCacheListener {
        void onComplete(GPCException exception, boolean clearSpecifiedCacheResult);
    }
}
