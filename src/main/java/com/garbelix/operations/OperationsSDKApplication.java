package com.garbelix.operations;

import android.app.Application;

/**
 * The application the operations SDK runs in, set when the SDK starts.
 */
public class OperationsSDKApplication {

    public static Application sApplication;
}
