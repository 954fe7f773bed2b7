/*
 * Reads facts about Android URIs through the ContentResolver: file extension, display name, size,
 * MIME type, media id and the legacy data path. getFileInfo combines the other helpers into a
 * FileInfo. Failures are caught and logged, and the caller gets defaults instead: null, -1, "" or
 * a partly filled FileInfo. Each cursor opened here is closed in a finally block.
 */
package com.garbelix.operations.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

public class UriHelper {

    private static final String TAG = "UriHelper";

    /**
     * 从文件名获取扩展名
     */
    public static String getExtensionFromFileName(String filename) {
        // Null or empty names give null.
        if (TextUtils.isEmpty(filename)) return null;

        int lastDotIndex = filename.lastIndexOf('.');
        // The dot must exist and must not be the last character. "photo.JPG" gives "jpg", while
        // "archive." and "README" give null.
        if (lastDotIndex != -1 && lastDotIndex < filename.length() - 1) {
            return filename.substring(lastDotIndex + 1).toLowerCase();
        }
        return null;
    }

    /**
     * 获取URI的文件扩展名
     */
    public static String getExtensionFromUri(Context context, Uri uri) {
        if (uri == null) return null;

        String extension = null;

        // 如果是content URI，尝试从DISPLAY_NAME获取
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // The provider's display name is tried first, since a content URI path often carries
            // no file name.
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        uri,
                        new String[]{OpenableColumns.DISPLAY_NAME},
                        null, null, null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    String displayName = cursor.getString(
                            cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    extension = getExtensionFromFileName(displayName);
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "Error querying content URI: " + uri, e);
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        // 如果无法从content URI获取，尝试从路径获取
        if (TextUtils.isEmpty(extension)) {
            // Second attempt: the URI path. This is the only source for file and other non-content
            // schemes.
            String path = uri.getPath();
            extension = getExtensionFromFileName(path);
        }

        // 如果还是无法获取，尝试从URI字符串中直接提取
        if (TextUtils.isEmpty(extension)) {
            // Last resort: the whole URI string, query included.
            extension = getExtensionFromFileName(uri.toString());
        }

        return extension;
    }

    /**
     * Returns a FileInfo even on failure. On a null URI every field keeps its default, and after
     * an exception whatever was read before it stays set.
     */
    public static FileInfo getFileInfo(Context context, Uri uri) {
        FileInfo fileInfo = new FileInfo();

        if (uri == null) {
            Log.e(TAG, "getFileInfo: uri is null");
            return fileInfo;
        }

        long id = -1;

        // 查询更多信息
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // id is filled only when the provider returned a first row. Otherwise it stays -1.
                id = getIdForUri(context, uri);
                fileInfo.id = id;
                // 获取文件名
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex != -1 && !cursor.isNull(nameIndex)) {
                    fileInfo.displayName = cursor.getString(nameIndex);
                }

                // 获取文件大小
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) {
                    fileInfo.fileSize = cursor.getLong(sizeIndex);
                }

            }

            // The MIME type is read even when no row was found, and may be null. The extension
            // comes only from displayName, so it is null when the name is missing or has no
            // extension.
            fileInfo.mimeType = getMimeType(context, uri);

            // 获取扩展名
            fileInfo.extension = getExtensionFromFileName(fileInfo.displayName);

        } catch (Exception e) {
            LogUtils.e(TAG, "Error getting file info for URI: " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fileInfo;
    }

    /**
     * Tries to parse the last path segment as a number before querying anything. -1 means no id
     * was found.
     */
    public static long getIdForUri(Context context, Uri uri) {
        if (uri == null) {
            return -1;
        }

        String uriLastSegment = uri.getLastPathSegment();
        if (TextUtils.isEmpty(uriLastSegment)) {
            return -1;
        }

        // Document-style segments such as "image:1234" give 1234. A plain "42" is parsed as is.
        String[] segments = uriLastSegment.split(":");
        uriLastSegment = segments.length > 1 ? segments[1] : uriLastSegment;

        try {
            return Long.parseLong(uriLastSegment);
        } catch (Exception e) {
            // not numeric: fall back to querying the content provider
        }

        // The provider query below is made only for content URIs.
        if (!"content".equals(uri.getScheme())) {
            return -1;
        }

        Cursor cursor = null;
        long id = -1;
        try {
            cursor = context.getContentResolver()
                    .query(uri, new String[]{MediaStore.MediaColumns._ID}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                if (index > -1) {
                    id = cursor.getLong(index);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Error querying URI for ID: " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Only the exact string "video" selects the video collection. Any other value, "video/mp4"
     * included, falls back to images. The id is appended as the last path segment.
     */
    public static Uri getMediaUri(long id, String mimeType) {
        Uri baseUri = "video".equals(mimeType) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return ContentUris.withAppendedId(baseUri, id);
    }

    /**
     * 从URI获取MIME类型
     */
    public static String getMimeType(Context context, Uri uri) {
        // Returns what the resolving provider reports, which may be null.
        String mimeType = context.getContentResolver().getType(uri);
        LogUtils.i(TAG, "mimeType:" + mimeType);
        return mimeType;
    }

    /**
     * 从绝对路径URI获取文件路径
     *
     * @param context  context
     * @param uri      uri
     * @return 路径
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        // Reads the DATA column of the first row. Any exception is logged at debug level and "" is
        // returned.
        Cursor cursor = null;
        String[] proj = {MediaStore.Images.Media.DATA};

        try {
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        return "";
    }

    /**
     * Plain holder filled by getFileInfo. Its defaults show which fields were never read.
     */
    public static class FileInfo {

        /**
         * -1 means no id was resolved.
         */
        public long id = -1;
        public long fileSize = 0;
        public String displayName = "";
        public String extension = "";
        public String mimeType = "";

        /**
         * mimeType may be null after getFileInfo, in which case this returns false.
         */
        public boolean isImage() {
            return mimeType != null && mimeType.startsWith("image/");
        }

        public boolean isVideo() {
            return mimeType != null && mimeType.startsWith("video/");
        }

        @Override
        public String toString() {
            return "FileInfo{" +
                    "displayName='" + displayName + '\'' +
                    ", id=" + id +
                    ", fileSize=" + fileSize +
                    ", extension='" + extension + '\'' +
                    ", mimeType='" + mimeType + '\'' +
                    '}';
        }
    }
}
