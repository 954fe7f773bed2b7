package com.garbelix.util;

import java.io.File;

public class FileUtils {

    /**
     * Deletes a file, or a directory with everything in it. True when nothing is left at the
     * path, also when nothing was there.
     */
    public static boolean deleteFile(String filePath) {
        // filePath must not be null, because new File(null) throws.
        return delete(new File(filePath));
    }

    private static boolean delete(File file) {
        if (!file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // A child's result is ignored here. A child left behind makes the directory's own
                // delete fail, so the caller still gets false.
                delete(child);
            }
        }
        return file.delete();
    }
}
