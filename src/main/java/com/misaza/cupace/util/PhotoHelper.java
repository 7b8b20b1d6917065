/*
 * Two static helpers: one stores a boolean in the default shared preferences through apply, the
 * other turns an image Uri into a file path through a media store query.
 */
package com.misaza.cupace.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

public class PhotoHelper {

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * The file path behind a file Uri, or behind a media content Uri as the media store records it.
     * Throws IllegalArgumentException when the Uri names no file.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    // Only the first row is read; a missing row or null value falls through to the
                    // exception after finally closes the cursor.
                    if (cursor.moveToFirst() && cursor.getString(0) != null) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            throw new IllegalArgumentException("no file for " + uri);
        }
        // Any other scheme, a null one included, returns the Uri's path.
        return uri.getPath();
    }
}
