package com.garbelix.operations.service.upload;

import com.garbelix.operations.service.UploadResourceService;

import java.util.ArrayList;
import java.util.List;

/**
 * The uploads under way, so that they can all be stopped when the page that started them closes.
 */
public class UploadFileManager {

    private static final UploadFileManager sInstance = new UploadFileManager();

    private final List<UploadResourceService> uploads = new ArrayList<>();

    public static UploadFileManager sharedInstance() {
        return sInstance;
    }

    public synchronized void add(UploadResourceService upload) {
        // An upload is held at most once, so a single remove drops it.
        if (!uploads.contains(upload)) {
            uploads.add(upload);
        }
    }

    public synchronized void remove(UploadResourceService upload) {
        uploads.remove(upload);
    }

    /**
     * Cancels every upload under way.
     */
    public void clear() {
        // Copied and emptied under the lock, then cancelled outside it. cancel calls remove on
        // this list, which would break an iteration over it.
        List<UploadResourceService> cancelled;
        synchronized (this) {
            cancelled = new ArrayList<>(uploads);
            uploads.clear();
        }
        for (UploadResourceService upload : cancelled) {
            upload.cancel();
        }
    }
}
