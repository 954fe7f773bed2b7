/*
 * Holds plain bean data filled from MediaStore by the controllers and read by the picker and the
 * preview. PhotoModel does not override equals, so list operations such as remove, contains and
 * retainAll match only the very same instance.
 */
package com.garbelix.photoselector.model;

import java.io.Serializable;

/**
 * One picked-able medium: an image or a video of the MediaStore. Serializable, so a list of them
 * goes into an Intent.
 */
public class PhotoModel implements Serializable {

    /**
     * Free-form media kind; nothing in this class checks its value.
     */
    private String type;
    private String absoluteFileSystemPath;
    private long id;
    private String name;
    private long size;
    /**
     * Stored as text; the preview turns it into a Uri with Uri.parse.
     */
    private String uri;
    /**
     * Kept as a string; MixedSelectorDomain parses it as a long to sort and pick covers, and
     * treats unparsable values as 0.
     */
    private String dateAdded;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAbsoluteFileSystemPath() {
        return absoluteFileSystemPath;
    }

    public void setAbsoluteFileSystemPath(String absoluteFileSystemPath) {
        this.absoluteFileSystemPath = absoluteFileSystemPath;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }
}
