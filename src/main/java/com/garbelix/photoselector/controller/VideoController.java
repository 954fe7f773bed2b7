/*
 * Reads videos from the shared MediaStore external video collection whose MIME type is the one
 * mapped from "mp4", and turns rows into PhotoModel objects typed "video". getCurrent and getAlbum
 * use the full projection and pass each row through creatPhotoModel, which drops rows whose file
 * path lacks a .mp4 suffix. getAlbums builds lighter models itself and groups them by bucket name,
 * plus a recent entry. Every query walks its cursor from the last row to the first, closes it in
 * finally, and logs errors instead of throwing them.
 */
package com.garbelix.photoselector.controller;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.garbelix.i18n.I18NHelper;
import com.garbelix.photoselector.model.AlbumModel;
import com.garbelix.photoselector.model.PhotoModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoController {

    private static final String TAG = "VideoController";
    /**
     * Projection for getCurrent and getAlbum; creatPhotoModel reads each of these columns by name.
     */
    private static final String[] QUERY_COLUMN = {
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,//相册名称
            MediaStore.Video.Media.DATA,//数据
            MediaStore.Video.Media.DATE_ADDED,//添加时间
            MediaStore.Video.Media.SIZE,//大小
            MediaStore.Video.Media._ID, //_id
            MediaStore.Video.Media.DISPLAY_NAME, //_name
            MediaStore.Video.Media.TITLE, //title
            MediaStore.Video.Media.MIME_TYPE,//视频类型
    };

    private Context context;
    private ContentResolver resolver;

    public VideoController(Context context) {
        this.context = context;
        resolver = context.getContentResolver();
    }

    /**
     * One placeholder, bound to the single value from containMP4SelectionArgs.
     */
    private String containMP4Selection() {
        return MediaStore.Video.Media.MIME_TYPE + "=?";
    }

    private String[] containMP4SelectionArgs() {
        String mp4 = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");

        return new String[]{mp4};
    }

    public List<PhotoModel> getCurrent() {
        // Ascending DATE_ADDED combined with the backward walk below gives newest first.
        Cursor cursor = resolver.query(MediaStore.Video.Media
                .EXTERNAL_CONTENT_URI, QUERY_COLUMN, containMP4Selection(), containMP4SelectionArgs(), MediaStore.Video.Media.DATE_ADDED);
        try {
            // Positions on the first row and proves it exists; a null or empty cursor gets the
            // empty list at the end.
            if (null != cursor && cursor.moveToNext()) {
                List<PhotoModel> items = new ArrayList<>();
                cursor.moveToLast();
                do {
                    // **过滤非 mp4 文件**
                    PhotoModel item = creatPhotoModel(cursor);
                    // Null means the row's path failed the .mp4 suffix test even though its MIME
                    // type matched the query.
                    if (null != item) {
                        items.add(item);
                    }
                } while (cursor.moveToPrevious());

                return items;
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Unlike the image version, this has no size filter. Each row is fully built before the path
     * check, so a null DATA column yields null because isMp4 rejects a null path.
     */
    private PhotoModel creatPhotoModel(Cursor cursor) {
        PhotoModel item = new PhotoModel();
        item.setType("video");
        // **获取视频的路径**
        int index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
        if (!cursor.isNull(index))
            item.setAbsoluteFileSystemPath(cursor.getString(index));
        // ** VIDEO ID **
        index = cursor.getColumnIndex(MediaStore.Video.Media._ID);
        if (!cursor.isNull(index))
            item.setId(cursor.getLong(index));
        // **$filename**
        String filename = "";
        index = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
        if (!cursor.isNull(index))
            filename = cursor.getString(index);
        // E.g. TITLE "trip" with "video/mp4" gives "trip.mp4"; a null TITLE leaves only ".mp4".
        index = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
        if (!cursor.isNull(index)) {
            String mime = cursor.getString(index);
            filename += ("." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mime));
        }
        item.setName(filename);

        // **SIZE** 视频大小
        index = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
        if (!cursor.isNull(index))
            item.setSize(cursor.getLong(index));

        // Appends the id read above to the external video URI.
        item.setUri(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.getId()).toString());

        item.setDateAdded(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)));

        // The extension check ignores case, so "clip.MP4" is accepted when its MIME type matches.
        if (isMp4(item.getAbsoluteFileSystemPath()))
            return item;
        else
            return null;
    }

    /**
     * Groups videos by bucket name under the same localized recent label key the image controller
     * uses. No sort order is requested and, unlike images, no size threshold applies.
     */
    public Map<String, AlbumModel> getAlbums() {
        Map<String, AlbumModel> items = new HashMap<>();
        Cursor cursor = resolver.query(MediaStore.Video.Media
                .EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.SIZE, MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME}, containMP4Selection(), containMP4SelectionArgs(), null);

        try {
            if (null != cursor && cursor.moveToNext()) {
                cursor.moveToLast();

                AlbumModel recentAlbum = new AlbumModel(I18NHelper.getString("ops_a_recent_pictures")
                        , 0, null, true);
                recentAlbum.setOrder(10);

                items.put(I18NHelper.getString("ops_a_recent_pictures"), recentAlbum);

                do {
                    // The recent count rises before the suffix test, so it counts every row the
                    // MIME filter returned. Bucket counts and covers include only rows passing
                    // isMp4: with three rows where one path ends ".mov", recent counts 3 and that
                    // bucket counts 2.
                    recentAlbum.increaseCount();
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                    PhotoModel model = new PhotoModel();
                    model.setType("video");
                    model.setAbsoluteFileSystemPath(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                    model.setId(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
                    model.setDateAdded(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)));

                    // Covers come only from rows passing the suffix test, taking the first such
                    // row in the backward walk.
                    if (isMp4(model.getAbsoluteFileSystemPath())) {
                        if (recentAlbum.getPhotoModel() == null)
                            recentAlbum.setPhotoModel(model);

                        // Videos without a bucket name count only toward the recent entry.
                        if (!TextUtils.isEmpty(title)) {
                            if (items.containsKey(title)) {
                                AlbumModel album = items.get(title);
                                if (album != null) {
                                    if (album.getPhotoModel() == null)
                                        album.setPhotoModel(model);
                                    album.increaseCount();
                                }
                            } else {
                                // A new bucket starts at 1 for this video; later matches go
                                // through increaseCount above.
                                AlbumModel newAlbum = new AlbumModel(title, 1, model, false);
                                newAlbum.setPhotoModel(model);
                                items.put(title, newAlbum);
                            }
                        }
                    }

                } while (cursor.moveToPrevious());
                return items;
            }
        } catch (Exception e) {
            // On failure, the map built so far is returned below.
            Log.e(TAG, "", e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }
        return items;
    }

    public List<PhotoModel> getAlbum(String album) {
        // Selects one bucket's mp4-typed rows, newest first after the backward walk;
        // creatPhotoModel then drops rows whose path lacks the suffix.
        Cursor cursor = resolver.query(MediaStore.Video.Media
                .EXTERNAL_CONTENT_URI, QUERY_COLUMN, "bucket_display_name = ? AND mime_type = ?"
                , new String[]{album, MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4")}, MediaStore.Video.Media.DATE_ADDED);

        try {
            if (null != cursor && cursor.moveToNext()) {
                List<PhotoModel> items = new ArrayList<>();
                cursor.moveToLast();
                do {
                    PhotoModel item = creatPhotoModel(cursor);
                    if (null != item) {
                        items.add(item);
                    }
                } while (cursor.moveToPrevious());
                return items;
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Case-insensitive suffix test. A null path is not an MP4.
     */
    private boolean isMp4(String path) {
        // The offset is length minus 4, so "a.MP4" compares ".MP4" from index 1; a path shorter
        // than four characters gives a negative offset, for which regionMatches returns false.
        if (path != null && path.regionMatches(true, path.length() - 4, ".mp4", 0, 4))
            return true;
        else
            return false;
    }
}
