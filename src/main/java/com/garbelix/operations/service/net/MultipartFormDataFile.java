package com.garbelix.operations.service.net;

/**
 * A file to upload as form data: its name, and the upload token the page gave for it.
 */
public class MultipartFormDataFile {

    private final String uploadToken;
    private final String name;

    /**
     * Both values are kept as given, with no checks, so a null stays null.
     */
    public MultipartFormDataFile(String uploadToken, String name) {
        this.uploadToken = uploadToken;
        this.name = name;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public String getName() {
        return name;
    }
}
