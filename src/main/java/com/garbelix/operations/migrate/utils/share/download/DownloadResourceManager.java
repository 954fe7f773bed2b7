package com.garbelix.operations.migrate.utils.share.download;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The downloaded files by URL, in memory. A file that is no longer on disk is not served.
 */
public class DownloadResourceManager {
    private final Map<String, File> files = new HashMap<>();

    public synchronized File get(String url) {
        File file = files.get(url);
        // A file deleted since its download is dropped from the map, so callers download it again.
        if (file != null && !file.exists()) {
            files.remove(url);
            return null;
        }
        return file;
    }

    public synchronized void put(String url, File file) {
        // A null url or file is ignored; a HashMap would otherwise accept a null key.
        if (url != null && file != null) {
            files.put(url, file);
        }
    }

    public synchronized void clear() {
        files.clear();
    }
}
