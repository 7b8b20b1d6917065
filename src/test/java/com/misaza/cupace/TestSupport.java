/*
 * Static helpers for Robolectric tests: solid red image files, one- and two-pointer touches
 * dispatched straight to a view, offscreen frames and main looper pumping. PhotoProvider answers
 * every query with one row holding path, whatever the Uri, and serves cached media files or fails.
 * Its static fields outlive a test, so each test must set or clear them.
 */
package com.misaza.cupace;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: photos written as real files, waiting for Glide's main-looper callbacks, touches,
 * drawn frames and a provider of photos behind content Uris.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static File writePng(File file, int width, int height) throws Exception {
        // Parent folders come first; mkdirs returning false for an existing folder is ignored.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A .jpg suffix gives JPEG, any other name PNG, at quality 100.
            bitmap.compress(file.getName().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Cutouts as the cut screen leaves them: a.png (oldest), b.txt, then c.png (newest, returned). */
    public static File writeCutouts(File directory) throws Exception {
        // Increasing modification times order the files a.png, b.txt, c.png by age; b.txt is
        // empty.
        writePng(new File(directory, "a.png"), 60, 40).setLastModified(1000000);
        File other = new File(directory, "b.txt");
        other.createNewFile();
        other.setLastModified(2000000);
        File newest = writePng(new File(directory, "c.png"), 80, 50);
        newest.setLastModified(3000000);
        return newest;
    }

    public static void touch(View view, int action, float x, float y) {
        // Down time 0 and the current uptime; the view gets it without any parent's hit testing.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    public static void twoFingers(View view, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // After the coordinates come meta state, button state, x and y precision 1, device id,
        // edge flags, source and flags, all zero.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Draws one frame of the view, as the screen would. */
    public static void frame(View view) {
        // The view must already be laid out, since createBitmap rejects a zero width or height.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    public static void idle() {
        // Runs every task on the paused main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Wall-clock time bounds the wait, since work off the main thread keeps running while the
        // looper is paused.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Photos behind content Uris. At authority "media" it is the media store, as the platform would
     * provide it: each image a file in the cache. Elsewhere a stream cannot be opened (once gate,
     * when set, is open), but a query names the file at path.
     */
    public static class PhotoProvider extends ContentProvider {
        public static String path;
        public static CountDownLatch gate;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // The same single row for every query, whatever projection or selection; path may be
            // null.
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if ("media".equals(uri.getAuthority())) {
                // The file is "media" plus the Uri's last segment, so a Uri ending in 5 reads
                // cacheDir/media5.
                return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment()),
                        ParcelFileDescriptor.parseMode(mode));
            }
            try {
                // With gate set, the call blocks until another thread counts it down, and the open
                // fails afterwards anyway.
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before failing.
                Thread.currentThread().interrupt();
            }
            throw new FileNotFoundException("no stream");
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Reports a new row "1" under the given Uri without storing anything; update likewise
            // claims one changed row.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }
    }
}
