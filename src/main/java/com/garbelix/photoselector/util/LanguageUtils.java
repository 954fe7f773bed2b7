package com.garbelix.photoselector.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LanguageUtils {

    /**
     * A context like the given one whose resources are those of the given locale (for
     * attachBaseContext).
     */
    public static Context attachLanguages(Context context, Locale locale) {
        // Works on a copy, so the given context's own configuration stays unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
