/*
 * A walk through the app from its launcher entry. The launch intent is resolved from the package
 * manager and whatever class it names is started. For the cut and paste buttons, the photo-pick
 * request is answered with a written PNG, and the test waits until each editor view appears. The
 * gallery button is checked by the component it starts. Each step prints a line.
 */
package com.misaza.cupace.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.cutpaste.makeup.photo.R;
import com.misaza.cupace.TestSupport;
import com.misaza.cupace.customview.CutFaceView;
import com.misaza.cupace.customview.PasteLayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the manifest's launcher activity, and each of its three entries. Run alone, it is
 * the README's start command, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherLeadsToCutPasteAndGallery() throws Exception {
        // The launcher intent comes from the package manager, so the test follows whatever
        // activity the manifest marks as the entry point.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cutpaste.makeup.photo");
        final MainActivity main = (MainActivity) start(launch);
        System.out.println("start: " + main.getClass().getSimpleName());
        // The same 400x300 PNG answers both picks.
        Uri photo = Uri.fromFile(TestSupport.writePng(
                new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png"), 400, 300));

        final CutFaceActivity cut = (CutFaceActivity) pickAndOpen(main, R.id.buttonCutFace, photo);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // child() returns null while the layout is empty, and instanceof then stays false,
                // so polling goes on until the editor is added.
                return child(cut, R.id.relativeLayoutContent) instanceof CutFaceView;
            }
        });
        System.out.println("cut: photo loaded in " + child(cut, R.id.relativeLayoutContent));

        final PasteFaceNewActivity paste = (PasteFaceNewActivity) pickAndOpen(main, R.id.buttonPasteFace, photo);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                View editor = child(paste, R.id.relativeLayoutPasteFaceView);
                // The paste editor must also be VISIBLE, since the view alone may already be in
                // the layout.
                return editor instanceof PasteLayerView && editor.getVisibility() == View.VISIBLE;
            }
        });
        System.out.println("paste: photo loaded in " + child(paste, R.id.relativeLayoutPasteFaceView));

        main.findViewById(R.id.buttonFaceGallery).performClick();
        // The gallery button opens its screen directly, with no pick step.
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(FaceGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        FaceGalleryActivity galleryActivity = Robolectric.buildActivity(FaceGalleryActivity.class, gallery).setup().get();
        System.out.println("gallery: " + galleryActivity.getSupportActionBar().getTitle());
    }

    /** Taps the entry, answers the photo pick with the photo, and starts the screen it opens. */
    private static Activity pickAndOpen(MainActivity main, int button, Uri photo) throws Exception {
        main.findViewById(button).performClick();
        // Each entry first asks for a photo with ACTION_PICK through startActivityForResult.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The result is delivered as if the picker returned the photo. The activity must then
        // start the editor with that Uri as "imageURI".
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(photo, opened.getParcelableExtra("imageURI"));
        Activity screen = start(opened);
        // A screen that is not finishing has accepted the photo.
        assertFalse(screen.isFinishing());
        return screen;
    }

    private static Activity start(Intent intent) throws Exception {
        // asSubclass makes a component that is not an Activity fail with ClassCastException here
        // instead of later.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static View child(Activity activity, int parent) {
        ViewGroup group = activity.findViewById(parent);
        // getChildAt returns null when the group has no children.
        return group.getChildAt(group.getChildCount() - 1);
    }
}
