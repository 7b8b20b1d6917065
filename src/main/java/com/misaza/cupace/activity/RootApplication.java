/*
 * Applies LocaleWrapper to the application's base context, initialises it at startup and wraps
 * again on configuration changes. Glide's memory cache is cleared when the system reports low
 * memory.
 */
package com.misaza.cupace.activity;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.bumptech.glide.Glide;
import com.misaza.cupace.util.LocaleWrapper;

public class RootApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LocaleWrapper.initialize(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleWrapper.wrap(getBaseContext());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }
}
