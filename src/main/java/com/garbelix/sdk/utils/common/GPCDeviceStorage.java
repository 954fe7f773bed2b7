/*
 * setDeviceUID writes the same data to both copies, internal first, so a failed external write
 * still leaves the internal one. Each getter reads its own copy, and choosing between them is left
 * to the caller. The external file is .gpc/<package>.udid under the external storage root, one
 * file per app package.
 */
package com.garbelix.sdk.utils.common;

import android.content.Context;
import android.os.Environment;

import com.garbelix.util.LocalStorage;
import com.garbelix.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the device id data in two copies: in the app's own storage, and in a file on shared
 * external storage that outlives a reinstall. A copy that cannot be read is "".
 */
public class GPCDeviceStorage {
    private static final String TAG = "GPCDeviceStorage";
    private static final String KEY_UDID = "udid";

    private final LocalStorage internalStorage;
    private final File externalFile;

    public GPCDeviceStorage(Context context) {
        this.internalStorage = new LocalStorage(context, "gpc_device");
        this.externalFile = new File(Environment.getExternalStorageDirectory(),
                ".gpc/" + context.getPackageName() + ".udid");
    }

    public void setDeviceUID(String data) {
        setDeviceUIDAtInternal(data);
        setDeviceUIDAtExternal(data);
    }

    public String getInternallStorageUDID() {
        return internalStorage.readString(KEY_UDID);
    }

    public void setDeviceUIDAtInternal(String data) {
        internalStorage.writeString(KEY_UDID, data);
    }

    public String getExternalStorageUDID() {
        if (!externalFile.exists()) {
            return "";
        }
        try (FileInputStream in = new FileInputStream(externalFile)) {
            // The buffer is sized from the file length, and the loop keeps reading until it is
            // full or the stream ends, since one read may return fewer bytes.
            byte[] bytes = new byte[(int) externalFile.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Only the bytes actually read are decoded, so a file that shrank after its length was
            // taken gives a shorter string.
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return "";
        }
    }

    public void setDeviceUIDAtExternal(String data) {
        File dir = externalFile.getParentFile();
        // The .gpc folder is made on first write; if it is missing and cannot be made, the write
        // is skipped with a warning.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            LogUtils.w(TAG, "external storage is not writable");
            return;
        }
        // FileOutputStream truncates any old file, so the copy holds exactly the new data.
        try (FileOutputStream out = new FileOutputStream(externalFile)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
    }
}
