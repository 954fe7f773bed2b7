package com.garbelix.operations.migrate.utils.share.action;

import android.content.Context;

import java.io.File;

/**
 * A way of handing a file to other apps.
 */
public interface IShareAction {

    /**
     * The directory the file must be in to be shared this way.
     */
    String allowShareDirectory();

    /**
     * True when the share was started.
     */
    boolean execute(Context context, String message, File file);
}
