/*
 * Reads images from the shared MediaStore external image collection and turns rows into PhotoModel
 * objects typed "image": as one newest-first list, as per-bucket albums with counts and covers, or
 * as the images of one named bucket. Each public method opens its own cursor through the resolver
 * taken from the constructor's Context, walks it from the last row back to the first, and closes
 * it in a finally block. getCurrent and getAlbum share creatPhotoModel and its size check, while
 * getAlbums builds lighter models itself with a separate size threshold. Errors are logged, not
 * thrown.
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

public class AlbumController {

    private Context context;
    private ContentResolver resolver;

    /**
     * Projection for getCurrent and getAlbum; creatPhotoModel looks columns up by name, so each
     * column it reads must stay here or getColumnIndex returns -1.
     */
    private static final String[] QUERY_COLUMN = {
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,//相册名称
            MediaStore.Images.Media.DATA,//数据
            MediaStore.Images.Media.DATE_ADDED,//添加时间
            MediaStore.Images.Media.SIZE,//大小
            MediaStore.Images.Media._ID, //_id
            MediaStore.Images.Media.DISPLAY_NAME, //_name
            MediaStore.Images.Media.TITLE, //title
            MediaStore.Images.Media.MIME_TYPE,//图片类型
    };

    private static final String TAG = "AlbumController";

    public AlbumController(Context context) {
        this.context = context;
        resolver = context.getContentResolver();
    }

    /**
     * The five placeholders are bound positionally and must match the five values from
     * mimeTypeSelectionArgs in count.
     */
    private String mimeTypeSelection() {
        return MediaStore.Images.Media.MIME_TYPE + " IN (?,?,?,?,?)";
    }

    /**
     * Types come from file extensions through MimeTypeMap, so "png", for example, yields
     * "image/png".
     */
    private String[] mimeTypeSelectionArgs() {
        String bmp = MimeTypeMap.getSingleton().getMimeTypeFromExtension("bmp");
        String png = MimeTypeMap.getSingleton().getMimeTypeFromExtension("png");
        String jpg = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
        String jpeg = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpeg");
        String webp = MimeTypeMap.getSingleton().getMimeTypeFromExtension("webp");

        return new String[]{jpg, png, jpeg, bmp, webp};
    }

    public List<PhotoModel> getCurrent() {
        // Sorted ascending by DATE_ADDED, so the backward walk below yields newest first.
        Cursor cursor = resolver.query(MediaStore.Images.Media
                .EXTERNAL_CONTENT_URI, QUERY_COLUMN, mimeTypeSelection(), mimeTypeSelectionArgs(), MediaStore.Images.Media.DATE_ADDED);
        try {
            // moveToNext both proves a first row exists and positions on it; a null or empty
            // cursor falls through to the empty list at the end.
            if (null != cursor && cursor.moveToNext()) {
                List<PhotoModel> items = new ArrayList<>();
                cursor.moveToLast();
                do {
                    // **过滤损坏的图片**
                    PhotoModel item = creatPhotoModel(cursor);
                    // creatPhotoModel returns null for rows with a SIZE of 0 or less, and those
                    // rows are left out.
                    if (null != item) {
                        items.add(item);
                    }
                } while (cursor.moveToPrevious());

                return items;
            }
        } catch (Exception e) {
            // Any exception during the walk discards the partial list; after logging, control
            // reaches the empty-list return.
            Log.e(TAG, "", e);
        } finally {
            if (cursor != null) {
                // A failing close is only logged, so it cannot replace the result already chosen.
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
     * Reads the cursor's current row without moving it. Nullable columns are checked with isNull
     * first, so absent values leave the model's defaults in place.
     */
    private PhotoModel creatPhotoModel(Cursor cursor) {
        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
        if(size > 0){ // 过滤损坏的图片
            PhotoModel item = new PhotoModel();
            item.setType("image");
            // **获取图片的路径** 例如:/storage/emulated/0/DCIM/Camera/1477820954960.jpg
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (!cursor.isNull(index))
                item.setAbsoluteFileSystemPath(cursor.getString(index));
            // ** IMAGE ID **
            index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            if (!cursor.isNull(index))
                item.setId(cursor.getLong(index));
            // **$filename**
            String filename = "";
            // The name is TITLE plus the extension mapped from MIME_TYPE, e.g. TITLE "IMG_1" with
            // "image/png" gives "IMG_1.png"; a null TITLE leaves just ".png".
            index = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
            if (!cursor.isNull(index))
                filename = cursor.getString(index);
            index = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
            if (!cursor.isNull(index)) {
                String mime = cursor.getString(index);
                filename += ("." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mime));
            }
            item.setName(filename);

            // **SIZE** 图片大小
            index = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            if (!cursor.isNull(index))
                item.setSize(cursor.getLong(index));

            // Built from the id set above, e.g. id 42 appends "/42" to the external images URI.
            item.setUri(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.getId()).toString());

            item.setDateAdded(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)));

            return item;
        }
        return null;
    }

    /**
     * Groups images by BUCKET_DISPLAY_NAME into entries keyed by that name, plus one recent entry
     * keyed by a localized label that counts every kept image. No sort order is given, so the walk
     * follows the provider's default order in reverse.
     */
    public Map<String, AlbumModel> getAlbums() {
        Map<String, AlbumModel> items = new HashMap<>();
        Cursor cursor = resolver.query(MediaStore.Images.Media
                .EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE, MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME}, mimeTypeSelection(), mimeTypeSelectionArgs(), null);

        try {
            if (null != cursor && cursor.moveToNext()) {
                cursor.moveToLast();

                // The recent entry starts at count 0 with no cover; the loop fills both. It is the
                // only entry given an order here.
                AlbumModel recentAlbum = new AlbumModel(I18NHelper.getString("ops_a_recent_pictures")
                        , 0, null, true);
                recentAlbum.setOrder(10);

                items.put(I18NHelper.getString("ops_a_recent_pictures"), recentAlbum);

                do {
                    // 跳过小于 10KB 的图片
                    if (cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)) < 10 * 1024) {
                        continue;
                    }
                    recentAlbum.increaseCount();
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    // Only path, id and date are set; name, size and URI stay unset on these cover
                    // models.
                    PhotoModel model = new PhotoModel();
                    model.setType("image");
                    model.setAbsoluteFileSystemPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                    model.setId(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
                    model.setDateAdded(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)));
                    // The first kept row of the backward walk becomes the cover, here and per
                    // bucket below.
                    if (recentAlbum.getPhotoModel() == null)
                        recentAlbum.setPhotoModel(model);

                    // Images with a null or empty bucket name count only toward the recent entry.
                    if (!TextUtils.isEmpty(title)) {
                        if (items.containsKey(title)) {
                            AlbumModel album = items.get(title);
                            if (album != null) {
                                if (album.getPhotoModel() == null)
                                    album.setPhotoModel(model);
                                album.increaseCount();
                            }
                        } else {
                            // A new bucket starts at 1 for this image; later images with the same
                            // name go through increaseCount above.
                            AlbumModel newAlbum = new AlbumModel(title, 1, model, false);
                            newAlbum.setPhotoModel(model);
                            items.put(title, newAlbum);
                        }
                    }
                } while (cursor.moveToPrevious());

                return items;
            }
        } catch (Exception e) {
            // On failure, the map built so far is returned below, possibly partial.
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

    /**
     * Unlike the other queries, this filter excludes only GIF rather than applying the five-type
     * list; the bucket name is bound as an argument, and no matching rows give an empty list.
     */
    public List<PhotoModel> getAlbum(String album) {
        Cursor cursor = resolver.query(MediaStore.Images.Media
                .EXTERNAL_CONTENT_URI, QUERY_COLUMN, "bucket_display_name = ? AND mime_type<>?"
                , new String[]{album, MimeTypeMap.getSingleton().getMimeTypeFromExtension("gif")}, MediaStore.Images.Media.DATE_ADDED);

        try {
            if (null != cursor && cursor.moveToNext()) {
                List<PhotoModel> items = new ArrayList<>();
                cursor.moveToLast();
                do {
                    // **过滤损坏的图片**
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


}
