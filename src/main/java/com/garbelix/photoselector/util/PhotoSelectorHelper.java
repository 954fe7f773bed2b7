/*
 * Reads media metadata for the selector: the EXIF rotation of an image URI, expressed in degrees,
 * and the file path the media store records for a content URI. Both methods log failures and
 * return a default value instead of throwing: 0 degrees, or the empty string.
 */
package com.garbelix.photoselector.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.garbelix.exif.GPCExifInterface;

import java.io.InputStream;

public class PhotoSelectorHelper {

    private static final String TAG = "PhotoSelectorHelper";

    /**
     * 获取Exif信息的度数
     */
    public static int getExifDegree(Context context, Uri uri) {
        GPCExifInterface exif = null;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in != null) {
                exif = new GPCExifInterface(in);
                in.close();
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        int degree = getDegree(exif);
        Log.d(TAG, "getExifDegree degree:" + degree);
        return degree;
    }

    /**
     * 获取角度
     */
    private static int getDegree(GPCExifInterface exif) {
        if (exif == null) {
            return 0;
        }
        int degree = 0;
        // "Orientation" 标签，默认值 1 为正常方向
        int ori = exif.getAttributeInt("Orientation", 1);
        // Only orientations 6, 3 and 8 map to rotations of 90, 180 and 270. The mirrored values 2,
        // 4, 5 and 7, and any unknown value, give 0.
        switch (ori) {
            // 被标记为顺时针旋转90度的图片
            case 6:
                degree = 90;
                break;
            // 被标记为顺时针旋转180度的图片
            case 3:
                degree = 180;
                break;
            // 反方向90度的图片
            case 8:
                degree = 270;
        }
        return degree;
    }

    /**
     * 获取真实路径
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String result = "";
        Cursor cur = null;
        try {
            {
                String[] proj = {MediaStore.Images.Media.DATA};
                // Only the DATA column is projected, and only the first row is read. A null cursor
                // or an empty result throws inside the try, which leaves the result as "".
                cur = context.getContentResolver().query(contentUri, proj, null, null, null);
                int column_index = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cur.moveToFirst();
                result = cur.getString(column_index);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }
}
