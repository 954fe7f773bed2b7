package com.garbelix.exif;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * The EXIF tags of an image stream, read by the platform's ExifInterface.
 */
public class GPCExifInterface {

    private final ExifInterface exifInterface;

    public GPCExifInterface(InputStream inputStream) throws IOException {
        // The stream is read here, so an unreadable stream fails in this constructor with
        // IOException, not in later tag lookups.
        exifInterface = new ExifInterface(inputStream);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        // defaultValue comes back when the tag is absent or its value is not an integer.
        return exifInterface.getAttributeInt(tag, defaultValue);
    }
}
