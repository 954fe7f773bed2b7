/*
 * Serves as an in-memory MediaStore for Robolectric tests. The static image and video row lists
 * and the id-to-file map are filled through image, video and content, and install clears them and
 * registers the provider under the MediaStore authority. query picks the image or video list by
 * whether the URI path has a "video" segment, filters rows by a few selection shapes, optionally
 * sorts by one numeric column, and copies the projected columns into a MatrixCursor. openFile
 * serves the file recorded for the URI's last path segment, and insert, delete and update change
 * nothing. Because the data is static, install must run before rows are added in each test, or
 * earlier tests' rows remain.
 */
package com.garbelix.photoselector;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The MediaStore of a test: image and video rows in memory, answering the selections the
 * controllers send, and a small PNG as the content (and so the thumbnail) of the ids given one.
 */
public class FakeMediaProvider extends ContentProvider {

    /**
     * Static so that the instance Robolectric creates sees the rows a test added through the
     * static helpers; the lists are shared across tests until install clears them.
     */
    public static final List<Map<String, Object>> IMAGES = new ArrayList<>();
    public static final List<Map<String, Object>> VIDEOS = new ArrayList<>();
    public static final Map<Long, File> CONTENT = new HashMap<>();

    public static void install() {
        IMAGES.clear();
        VIDEOS.clear();
        CONTENT.clear();
        // After this, content resolver calls to media URIs reach this class.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
    }

    public static void image(long id, String bucket, String title, String mime, long size, long dateAdded) {
        // The path is always under /sdcard/DCIM with a .png extension, whatever MIME type is
        // given: image(3, ..., "shot", "image/jpeg", ...) gets "/sdcard/DCIM/shot.png".
        IMAGES.add(row(id, bucket, title, mime, size, dateAdded, "/sdcard/DCIM/" + title + ".png"));
    }

    public static void video(long id, String bucket, String title, long size, long dateAdded, String path) {
        // The MIME type is fixed, while the path is taken as given, so a test can store a non-mp4
        // file path under an mp4 type.
        VIDEOS.add(row(id, bucket, title, "video/mp4", size, dateAdded, path));
    }

    /** Gives the id a content: a PNG of width x height written to dir. */
    public static void content(long id, File dir, int width, int height) throws IOException {
        File file = new File(dir, id + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap keeps its default pixels; PNG is lossless, so the quality argument has no
            // effect on the output.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A later call with the same id replaces the entry; ids without one make openFile throw
        // FileNotFoundException.
        CONTENT.put(id, file);
    }

    private static Map<String, Object> row(long id, String bucket, String title, String mime, long size, long dateAdded, String path) {
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket);
        row.put(MediaStore.MediaColumns.TITLE, title);
        // The title fills both TITLE and DISPLAY_NAME, so the display name carries no extension,
        // e.g. "beach".
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        row.put(MediaStore.MediaColumns.SIZE, size);
        row.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        row.put(MediaStore.MediaColumns.DATA, path);
        return row;
    }

    private static boolean isVideo(Uri uri) {
        return uri.getPathSegments().contains("video");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Understands "mime_type IN (?,..)", "mime_type=?" and "bucket_display_name = ? AND
     * mime_type<>?" (or "= ?"); the sort order, if any, is one column ascending.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, final String sortOrder) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // The stored maps themselves go into the result list; no copies are made.
        for (Map<String, Object> row : isVideo(uri) ? VIDEOS : IMAGES) {
            Object mime = row.get(MediaStore.MediaColumns.MIME_TYPE);
            boolean match;
            if (selection == null) {
                match = true;
            } else if (selection.contains(" IN ")) {
                // For an IN selection, args hold the allowed MIME types, and a row matches when
                // its type equals any one of them.
                match = Arrays.asList(args).contains(mime);
            } else if (selection.startsWith("bucket_display_name")) {
                // The bucket must equal args[0], and "<>" flips the MIME test: for a gif row with
                // "<>" and args[1] "image/gif", the comparison is true != true, so the row is
                // dropped; with "= ?" the same row is kept.
                match = args[0].equals(row.get(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME))
                        && (selection.contains("<>") != args[1].equals(mime));
            } else {
                // Any other selection is read as a single MIME equality on args[0]; other parts of
                // it are ignored.
                match = args[0].equals(mime);
            }
            if (match) {
                rows.add(row);
            }
        }
        if (sortOrder != null) {
            // The whole sortOrder string is used as the map key and its values are cast to Long,
            // so it must name exactly one numeric column such as "date_added".
            rows.sort((a, b) -> Long.compare((Long) a.get(sortOrder), (Long) b.get(sortOrder)));
        }
        // The projection must be non-null because its length sizes each row; columns a row lacks
        // come out null.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // One fixed type per list, whatever the id.
        return isVideo(uri) ? "video/mp4" : "image/png";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The last segment must parse as a long, or parseLong throws NumberFormatException. The
        // mode is ignored, and the file is always opened read-only.
        File file = CONTENT.get(Long.parseLong(uri.getLastPathSegment()));
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
