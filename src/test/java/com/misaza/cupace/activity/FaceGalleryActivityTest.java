/*
 * Robolectric tests of FaceGalleryActivity over the CutPasteFace/Cut folder in external storage.
 * They check that a missing or image-less folder shows the no-face message and that PNG cutouts
 * are listed newest first with "Face#" titles. A tap on an item records the grid state and starts
 * FaceGalleryDetailActivity, and the list is reloaded when the activity resumes.
 */
package com.misaza.cupace.activity;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cutpaste.makeup.photo.R;
import com.misaza.cupace.TestSupport;
import com.misaza.cupace.model.FaceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceGalleryActivityTest {
    /**
     * The leading slash is harmless: File(parent, child) still resolves this path under the
     * storage directory.
     */
    private final File cutDirectory = new File(Environment.getExternalStorageDirectory(), "/CutPasteFace/Cut");

    @Test
    public void emptyOrMissingFolderShowsNoFace() throws Exception {
        FaceGalleryActivity missing = Robolectric.setupActivity(FaceGalleryActivity.class);
        // With no folder at all, the grid is empty and the message shows.
        assertEquals(0, missing.gridView.getCount());
        assertTrue(missing.findViewById(R.id.textViewNoFaceGallery).isShown());

        // A folder holding only a non-image file still counts as empty.
        new File(cutDirectory, "notes.txt").getParentFile().mkdirs();
        new File(cutDirectory, "notes.txt").createNewFile();
        assertTrue(Robolectric.setupActivity(FaceGalleryActivity.class).findViewById(R.id.textViewNoFaceGallery).isShown());
    }

    @Test
    public void listsCutoutsNewestFirstAndOpensOne() throws Exception {
        // writeCutouts leaves two listed images and returns the newest, which must come first.
        File newest = TestSupport.writeCutouts(cutDirectory);
        ActivityController<FaceGalleryActivity> controller = Robolectric.buildActivity(FaceGalleryActivity.class).setup();
        FaceGalleryActivity activity = controller.get();
        assertEquals(activity.getString(R.string.title_activity_face_gallery), activity.getSupportActionBar().getTitle());
        assertFalse(activity.findViewById(R.id.textViewNoFaceGallery).isShown());
        GridView grid = activity.gridView;
        assertEquals(2, grid.getCount());
        FaceItem first = (FaceItem) grid.getItemAtPosition(0);
        assertEquals(newest.getPath(), first.getImagePath());
        assertEquals("Face#2", first.getTitle());
        assertEquals("Face#0", ((FaceItem) grid.getItemAtPosition(1)).getTitle());
        // The grid is measured and laid out by hand so that its first child view exists to read.
        grid.measure(480, 800);
        grid.layout(0, 0, 480, 800);
        assertEquals("Face#2", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewFaceTitle)).getText().toString());

        // the interstitial stand-in is asked, and with no ad served only the detail opens
        assertTrue(activity.interstitialAd.getAdListener() instanceof FaceGalleryAdListener);
        // The click saves the grid state and starts only the detail screen; no second activity
        // follows.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertNotNull(activity.gridState);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaceGalleryDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        FaceGalleryDetailActivity shown = Robolectric.buildActivity(FaceGalleryDetailActivity.class, detail).setup().get();
        assertEquals("Face#2", shown.getTitle().toString());
        // The detail image is the content root's first child. It loads asynchronously, so the test
        // waits until it has a drawable.
        final ImageView image = (ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });

        // a cutout saved meanwhile shows up on return
        TestSupport.writePng(new File(cutDirectory, "d.png"), 80, 50).setLastModified(4000000);
        controller.pause().resume();
        assertEquals(3, grid.getCount());
        assertEquals("Face#3", ((FaceItem) grid.getItemAtPosition(0)).getTitle());

        // The home item is handled, returning true, and finishes the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }
}
