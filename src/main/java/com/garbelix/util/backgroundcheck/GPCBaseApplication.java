package com.garbelix.util.backgroundcheck;

import android.app.Application;

/**
 * An Application that the app can name in its manifest so the SDK can reach the application
 * context without being given one. getBaseApplication() is null until its onCreate has run (or
 * when the app's Application is another class).
 */
public class GPCBaseApplication extends Application {

    /**
     * Static and never cleared. It holds the Application, which lives as long as the process.
     */
    private static Application baseApplication;

    public static Application getBaseApplication() {
        return baseApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate, so code run from super.onCreate still sees null.
        baseApplication = this;
    }
}
