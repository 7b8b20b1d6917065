/*
 * Robolectric tests of RootApplication's callbacks, run against the application instance
 * Robolectric creates. One test checks that the app's starting locale is put back after a
 * configuration change brings another locale. The other checks that onLowMemory empties Glide's
 * bitmap pool.
 */
package com.misaza.cupace.activity;

import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RootApplicationTest {

    @Test
    public void keepsTheAppLocaleAfterAConfigurationChange() {
        RootApplication app = (RootApplication) RuntimeEnvironment.getApplication();
        Locale start = app.getResources().getConfiguration().locale;
        Configuration french = new Configuration(app.getResources().getConfiguration());
        french.setLocale(Locale.FRENCH);
        // what the system does on a change: new configuration on the resources, then the callback
        app.getResources().updateConfiguration(french, app.getResources().getDisplayMetrics());
        app.onConfigurationChanged(french);
        assertEquals(start, app.getResources().getConfiguration().locale);
    }

    @Test
    public void lowMemoryClearsGlidesMemory() {
        RootApplication app = (RootApplication) RuntimeEnvironment.getApplication();
        Glide.get(app).getBitmapPool().put(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        // get takes the pooled bitmap out, so a second one is put back before onLowMemory. The
        // null afterwards shows that the pool was emptied.
        assertNotNull(Glide.get(app).getBitmapPool().get(20, 20, Bitmap.Config.ARGB_8888));
        Glide.get(app).getBitmapPool().put(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        app.onLowMemory();
        assertNull(Glide.get(app).getBitmapPool().get(20, 20, Bitmap.Config.ARGB_8888));
    }
}
