package com.garbelix.operations.migrate.utils.modules;

import android.content.Context;

import com.garbelix.operations.migrate.Configuration;

import java.io.File;

/**
 * Where the operations SDK keeps and finds its files.
 */
public class PathModule implements Module {

    private static final String SHARE_MEDIA_DIR = "ops_share";
    private static final String SHARE_MEDIA_AUTHORITY_SUFFIX = ".gpc.fileprovider";

    /**
     * Set in onPreInit; call the path getters only after that.
     */
    private Context context;

    /**
     * A file provider: its authority, and the directory whose files it serves.
     */
    public static class FileProviderEntity {
        private final String authority;
        private final String directory;

        public FileProviderEntity(String authority, String directory) {
            this.authority = authority;
            this.directory = directory;
        }

        public String getAuthority() {
            return authority;
        }

        public String getDirectory() {
            return directory;
        }
    }

    /**
     * The file a tester puts on the device for the SDK to read: in the app's external files
     * directory (reachable with adb), or its internal one when there is no external storage.
     */
    public String getPreDebugConfigPath(String fileName) {
        // Null when shared storage is not available.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, fileName).getPath();
    }

    /**
     * The provider that shares media with other apps: the app's "<package>.gpc.fileprovider" of its manifest,
     * serving the "ops_share" directory of its cache.
     */
    public FileProviderEntity getShareMediaFileProvider() {
        // The authority must match the provider declared in the manifest, or FileProvider will not
        // serve the files. For example, package "com.example.game" gives
        // "com.example.game.gpc.fileprovider".
        return new FileProviderEntity(context.getPackageName() + SHARE_MEDIA_AUTHORITY_SUFFIX,
                new File(context.getCacheDir(), SHARE_MEDIA_DIR).getPath());
    }

    @Override
    public void onPreInit(Context context, Configuration configuration) {
        this.context = context;
    }

    @Override
    public void onAsyncInit() {
    }

    @Override
    public void onInitFinish() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onGameIdChange(String oldGameId, String newGameId) {
    }

    @Override
    public void onIGXIdChange(String oldIGXId, String newIGXId) {
    }

    @Override
    public void onSessionIdChange(String oldSessionId, String newSessionId) {
    }
}
