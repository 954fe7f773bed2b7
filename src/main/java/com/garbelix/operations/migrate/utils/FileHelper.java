package com.garbelix.operations.migrate.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The file helpers of the migrated code; they log and return false or null on failure.
 */
public class FileHelper {

    /**
     * Creates the missing parent directories and an empty file; true also when the file exists.
     */
    public static boolean createFileIfNotExist(String filePath) {
        return com.garbelix.util.FileHelper.createFileIfNotExist(filePath);
    }

    public static String readStringFromFile(String path) {
        return com.garbelix.util.FileHelper.readStringFromFile(path);
    }

    public static boolean writeStringToFile(String path, String data) {
        return com.garbelix.util.FileHelper.writeStringToFile(path, data);
    }

    /**
     * True when a file (not a directory) is at the path.
     */
    public static boolean isFileExists(String path) {
        // A null path gives false rather than an exception, and so does a directory at the path.
        return path != null && new File(path).isFile();
    }

    /**
     * True when the app's assets hold the file.
     */
    public static boolean isFileExistsInAssets(Context context, String fileName) {
        try {
            // Opening the asset is the test, and the stream is closed at once. An IOException from
            // either open or close gives false.
            InputStream in = context.getAssets().open(fileName);
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The asset's text (UTF-8); null when it cannot be read.
     */
    public static String readTxtFileFromAssets(Context context, String fileName) {
        try {
            InputStream in = context.getAssets().open(fileName);
            try {
                // All bytes are gathered before decoding, so a multi-byte character split across
                // two reads stays whole.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                // The stream is closed on both the return and the exception path, and a close
                // failure also gives null.
                in.close();
            }
        } catch (IOException e) {
            Log.e("FileHelper", "readTxtFileFromAssets:" + fileName, e);
            return null;
        }
    }
}
