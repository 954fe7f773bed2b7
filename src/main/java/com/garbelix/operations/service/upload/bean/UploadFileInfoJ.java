package com.garbelix.operations.service.upload.bean;

/**
 * A file the player picked for upload: the page's id for it, the upload token the page gave, the
 * file's URI (content: or file:), its name and its size in bytes.
 */
public class UploadFileInfoJ {

    /**
     * Used in the name of the upload thread.
     */
    private final String uploadId;
    private final String uploadToken;
    private final String uri;
    private final String name;
    /**
     * In bytes. It is compared with the one-part limit to choose a direct or multipart upload, and
     * rounded up to KB for the parts.
     */
    private final long size;

    public UploadFileInfoJ(String uploadId, String uploadToken, String uri, String name, long size) {
        this.uploadId = uploadId;
        this.uploadToken = uploadToken;
        this.uri = uri;
        this.name = name;
        this.size = size;
    }

    public String getUploadId() {
        return uploadId;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public String getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
