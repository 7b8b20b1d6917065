/*
 * Remembers one Locale in a static field on the first call and forces it onto each later context's
 * resources, updating their configuration in place only when it differs.
 */
package com.misaza.cupace.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the app's locale, the one it started with, on the resources of a context, so a
 * configuration change does not swap the app's language while it runs.
 */
public class LocaleWrapper {
    private static Locale appLocale;

    public static void initialize(Context context) {
        wrap(context);
    }

    /**
     * Puts the app's locale on the context's resources and returns the context. The first call
     * takes the app's locale from the context.
     */
    public static Context wrap(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        if (appLocale == null) {
            // The first context wrapped fixes the locale for the process; calling initialize early
            // decides which context that is.
            appLocale = configuration.locale;
        }
        if (!appLocale.equals(configuration.locale)) {
            Configuration updated = new Configuration(configuration);
            updated.setLocale(appLocale);
            // This changes the shared Resources in place; the same context object is returned.
            resources.updateConfiguration(updated, resources.getDisplayMetrics());
        }
        return context;
    }
}
