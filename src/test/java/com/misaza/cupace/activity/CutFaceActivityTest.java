/*
 * Robolectric tests that drive CutFaceActivity from launch through tracing, zooming, cropping,
 * saving and leaving. Before each test a fresh 400x300 PNG is written, and the activity is opened
 * on it with an "imageURI" extra or a share intent. The helpers then wait until a CutFaceView is
 * the last child of the content layout. Gestures go in as MotionEvents through TestSupport.touch
 * and twoFingers. Dialogs are read back with ShadowDialog, with idle() run between steps so posted
 * work finishes. CutFaceView keeps points, history, offsetY and its scales as static fields, so
 * assertions read them from the class and they describe the most recently opened activity.
 */
package com.misaza.cupace.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cutpaste.makeup.photo.R;
import com.misaza.cupace.TestSupport;
import com.misaza.cupace.config.AppConfig;
import com.misaza.cupace.customview.CutFaceView;
import com.misaza.cupace.customview.FeatherPreview;
import com.misaza.cupace.model.LayerPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.getkeepsafe.taptargetview.TapTargetView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.misaza.cupace.TestSupport.frame;
import static com.misaza.cupace.TestSupport.idle;
import static com.misaza.cupace.TestSupport.touch;
import static com.misaza.cupace.TestSupport.twoFingers;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CutFaceActivityTest {
    /**
     * The PNG every test opens; the traced coordinates and sizes below assume its 400x300 pixels.
     */
    private File photo;

    @Before
    public void setUp() throws Exception {
        // The flag is static and opensSharedPhoto sets it to true, so it is cleared here to keep
        // that value from reaching the tests that follow.
        AppConfig.launchedFromShare = false;
        photo = TestSupport.writePng(new File(Environment.getExternalStorageDirectory(), "DCIM/face.png"), 400, 300);
    }

    private static ActivityController<CutFaceActivity> open(Intent intent) {
        // setup() runs the lifecycle up to resumed, but the photo keeps loading afterwards, so
        // callers that need the editor go through loaded().
        return Robolectric.buildActivity(CutFaceActivity.class, intent).setup();
    }

    private CutFaceActivity openLoaded(Intent intent) throws Exception {
        return loaded(open(intent).get());
    }

    private static CutFaceActivity loaded(final CutFaceActivity activity) throws Exception {
        // Stops on either the editor appearing or the activity finishing, so the failure cases
        // return here instead of polling forever.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return cutView(activity) != null || activity.isFinishing();
            }
        });
        return activity;
    }

    private CutFaceActivity openPhoto() throws Exception {
        return openLoaded(new Intent().putExtra("imageURI", Uri.fromFile(photo)));
    }

    private static CutFaceView cutView(Activity activity) {
        ViewGroup content = activity.findViewById(R.id.relativeLayoutContent);
        // While loading, the last child is something other than the editor, and this returns null.
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof CutFaceView ? (CutFaceView) last : null;
    }

    /** One stroke: down on the first point, moves, up on the last. */
    private static void stroke(View view, float[][] points) {
        for (int i = 0; i < points.length; i++) {
            // A one-point array gets only ACTION_DOWN, which tracedAfterPinch relies on to add a
            // single point; two points give DOWN then UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            touch(view, action, points[i][0], points[i][1]);
        }
    }

    /** A closed square outline in view coordinates, 16 points, ending back at its start. */
    private static float[][] square(float left, float top, float size) {
        float[][] points = new float[17][];
        for (int i = 0; i < 16; i++) {
            // Each side is split into quarters. With size 80, side 0 gives x = left+0, 20, 40, 60
            // along the top, and sides 1 to 3 walk the right edge, the bottom and the left edge
            // the same way.
            float t = (i % 4) * size / 4;
            int side = i / 4;
            points[i] = side == 0 ? new float[]{left + t, top} : side == 1 ? new float[]{left + size, top + t}
                    : side == 2 ? new float[]{left + size - t, top + size} : new float[]{left, top + size - t};
        }
        // The 17th point lands 2 px from the start, so the release comes back near it and closes
        // the path.
        points[16] = new float[]{left + 2, top + 2};
        return points;
    }

    @Test
    public void opensPhotoAndEnablesControls() throws Exception {
        CutFaceActivity activity = openPhoto();
        assertNotNull(cutView(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarPasteFace).getVisibility());
        for (int id : new int[]{R.id.optionRefreshButton, R.id.optionCutButton, R.id.optionZoomButton,
                R.id.optionUndoButton, R.id.fabCut, R.id.buttonCutSave, R.id.ibHelp}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
        assertFalse(AppConfig.launchedFromShare);
        // Once loaded, the banner's listener is a CutFaceAdListener.
        assertTrue(activity.adView.getAdListener() instanceof CutFaceAdListener);
    }

    @Test
    public void opensSharedPhoto() throws Exception {
        // A share intent, unlike the "imageURI" extra, sets launchedFromShare.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        assertNotNull(cutView(openLoaded(share)));
        assertTrue(AppConfig.launchedFromShare);
    }

    @Test
    public void withoutPhotoToastsAndFinishes() {
        // With neither an "imageURI" extra nor a share stream, the activity finishes during setup
        // and shows a toast, so loaded() is not needed.
        CutFaceActivity activity = open(new Intent()).get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.failed_load_implicit_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void glideFailureFallsBackToTheFilePath() throws Exception {
        // Registers the test provider under the "test.photos" authority, so the content Uri below
        // resolves to it and it answers with the given file path.
        Robolectric.setupContentProvider(TestSupport.PhotoProvider.class, "test.photos");
        TestSupport.PhotoProvider.path = photo.getPath();
        // The latch holds the provider, which keeps the photo loading while the label is tapped;
        // it is released after the tap, then set to null so later queries pass straight through.
        TestSupport.PhotoProvider.gate = new CountDownLatch(1);
        CutFaceActivity activity = open(new Intent().putExtra("imageURI", Uri.parse("content://test.photos/7"))).get();
        // while the photo loads, a tap on the mode label does nothing
        View label = activity.findViewById(R.id.textViewMode);
        touch(label, MotionEvent.ACTION_DOWN, 1, 1);
        touch(label, MotionEvent.ACTION_UP, 1, 1);
        idle();
        TestSupport.PhotoProvider.gate.countDown();
        TestSupport.PhotoProvider.gate = null;
        assertFalse(loaded(activity).isFinishing());
        assertTrue(label.isEnabled());
    }

    @Test
    public void unreadablePhotoToastsAndFinishes() throws Exception {
        Robolectric.setupContentProvider(TestSupport.PhotoProvider.class, "test.photos");
        // With no path, the provider has nothing to give, and the activity shows the error toast
        // and finishes.
        TestSupport.PhotoProvider.path = null;
        CutFaceActivity activity = openLoaded(new Intent().putExtra("imageURI", Uri.parse("content://test.photos/8")));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.error_loading_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tracesInsideTheImageOnly() throws Exception {
        CutFaceView view = cutView(openPhoto());
        stroke(view, new float[][]{{100, 150}, {110, 150}, {120, 160}, {130, 170}});
        // All four touches are stored, and the third keeps x = 120 because nothing is panned or
        // zoomed yet.
        assertEquals(4, CutFaceView.points.size());
        // The stroke leaves one history entry, and that entry is empty.
        assertEquals(1, CutFaceView.history.size());
        assertEquals(0, CutFaceView.history.get(0).size());
        assertEquals(120, CutFaceView.points.get(2).x, 0.01);

        // above the image (it is centred with offsetY > 0)
        stroke(view, new float[][]{{100, CutFaceView.offsetY - 5}, {110, CutFaceView.offsetY - 5}});
        // Both touches lie above the drawn image, so neither is added and the count stays at 4.
        assertEquals(4, CutFaceView.points.size());
    }

    @Test
    public void modeButtonsAndLabelSwitchModes() throws Exception {
        CutFaceActivity activity = openPhoto();
        CutFaceView view = cutView(activity);
        TextView label = activity.findViewById(R.id.textViewMode);
        // The buttons set a fixed mode, while a tap on the label toggles between zoom and cut and
        // updates its text.
        activity.findViewById(R.id.optionZoomButton).performClick();
        assertEquals(CutFaceActivity.MODE_ZOOM, view.mode);
        assertEquals(activity.getString(R.string.cut_view_mode_zoom), label.getText().toString());
        label.performClick();
        assertEquals(CutFaceActivity.MODE_CUT, view.mode);
        assertEquals(activity.getString(R.string.cut_view_mode_cut), label.getText().toString());
        label.performClick();
        assertEquals(CutFaceActivity.MODE_ZOOM, view.mode);
        activity.findViewById(R.id.optionCutButton).performClick();
        assertEquals(CutFaceActivity.MODE_CUT, view.mode);
    }

    @Test
    public void secondFingerSwitchesToZoomAndUndoesTheStroke() throws Exception {
        CutFaceActivity activity = openPhoto();
        CutFaceView view = cutView(activity);
        // The first stroke stores 3 points; the second stroke's DOWN and MOVE add 2 more, for 5.
        stroke(view, new float[][]{{100, 150}, {110, 150}, {120, 150}});
        touch(view, MotionEvent.ACTION_DOWN, 200, 200);
        touch(view, MotionEvent.ACTION_MOVE, 205, 200);
        assertEquals(5, CutFaceView.points.size());
        // The pointer index sits in the action's upper bits, so this is a second finger (index 1)
        // going down while the first is still on the view.
        twoFingers(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 205, 200, 250, 200);
        assertEquals(CutFaceActivity.MODE_ZOOM, view.mode);
        // The second finger switches to zoom and drops the unfinished stroke's 2 points, which
        // leaves the first stroke's 3.
        assertEquals(3, CutFaceView.points.size());
    }

    /** Zooms about (cx, cy) by pinching from spread to newSpread, then traces one point at (x, y). */
    private static LayerPoint tracedAfterPinch(CutFaceActivity activity, float cx, float cy, float spread, float newSpread,
                                               float x, float y) {
        CutFaceView view = cutView(activity);
        activity.setMode(CutFaceActivity.MODE_ZOOM);
        // The first finger goes down, the second joins spread apart, both move to newSpread about
        // the same centre, and they lift in reverse order. The zoom factor is newSpread / spread;
        // 100 to 200, for instance, is 2x.
        touch(view, MotionEvent.ACTION_DOWN, cx - spread / 2, cy);
        twoFingers(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - spread / 2, cy, cx + spread / 2, cy);
        twoFingers(view, MotionEvent.ACTION_MOVE, cx - newSpread / 2, cy, cx + newSpread / 2, cy);
        twoFingers(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - newSpread / 2, cy, cx + newSpread / 2, cy);
        touch(view, MotionEvent.ACTION_UP, cx - newSpread / 2, cy);
        activity.setMode(CutFaceActivity.MODE_CUT);
        // A single point gives only ACTION_DOWN, and that is enough to store the touch in image
        // coordinates.
        stroke(view, new float[][]{{x, y}});
        return CutFaceView.points.get(CutFaceView.points.size() - 1);
    }

    @Test
    public void zoomModePansAndPinchesWithinLimits() throws Exception {
        CutFaceActivity activity = openPhoto();
        CutFaceView view = cutView(activity);
        // pan by (20, 10): a touch then lands 20, 10 further in the picture
        activity.setMode(CutFaceActivity.MODE_ZOOM);
        // Dragging one finger from (100, 150) to (120, 160) pans by (20, 10), so a later touch at
        // (150, 200) is stored as (130, 190).
        touch(view, MotionEvent.ACTION_DOWN, 100, 150);
        touch(view, MotionEvent.ACTION_MOVE, 120, 160);
        touch(view, MotionEvent.ACTION_UP, 120, 160);
        activity.setMode(CutFaceActivity.MODE_CUT);
        stroke(view, new float[][]{{150, 200}});
        assertEquals(130, CutFaceView.points.get(0).x, 0.01);
        assertEquals(190, CutFaceView.points.get(0).y, 0.01);

        // pinch to 2x about (160, 180) after the pan: a touch is stored halved
        LayerPoint doubled = tracedAfterPinch(activity, 160, 180, 100, 200, 160, 180);
        assertEquals(140, doubled.x, 0.5);
        assertEquals(170, doubled.y, 0.5);

        // pinching in to a tenth stops at half the fitted size, 100x to 25x
        CutFaceActivity fresh = openPhoto();
        // The touch is 10 px right of the centre, and it is stored at 160 + 10 / 0.5 = 180, so the
        // effective scale is 0.5 and not the 0.1 the fingers asked for.
        LayerPoint atHalf = tracedAfterPinch(fresh, 160, 180, 200, 20, 170, 180);
        assertEquals(180, atHalf.x, 0.5);
        CutFaceActivity fresher = openPhoto();
        // Spreading 12 to 300 asks for 25x; the touch, 25 px right of the centre, is stored at 160
        // + 25 / 25 = 161.
        LayerPoint atMost = tracedAfterPinch(fresher, 160, 180, 12, 300, 185, 180);
        assertEquals(161, atMost.x, 0.5);
    }

    @Test
    public void undoAndClear() throws Exception {
        CutFaceActivity activity = openPhoto();
        CutFaceView view = cutView(activity);
        // Undo on an empty path changes nothing.
        activity.findViewById(R.id.optionUndoButton).performClick();
        assertEquals(0, CutFaceView.points.size());
        stroke(view, new float[][]{{100, 150}, {110, 150}});
        stroke(view, new float[][]{{120, 150}, {130, 150}, {140, 150}});
        // Undo removes only the last stroke (3 points), leaving the first stroke's 2 points and
        // one history entry.
        activity.findViewById(R.id.optionUndoButton).performClick();
        assertEquals(2, CutFaceView.points.size());
        assertEquals(1, CutFaceView.history.size());
        // Refresh clears both points and history, and undo afterwards still finds nothing to
        // remove.
        activity.findViewById(R.id.optionRefreshButton).performClick();
        assertEquals(0, CutFaceView.points.size());
        assertEquals(0, CutFaceView.history.size());
        activity.findViewById(R.id.optionUndoButton).performClick();
        assertEquals(0, CutFaceView.points.size());
    }

    @Test
    public void releaseNearTheStartClosesOnlyALongPath() throws Exception {
        CutFaceActivity activity = openPhoto();
        CutFaceView view = cutView(activity);
        // from the tenth point on, points back near the start are not added; with 12 or fewer
        // points a release there leaves the path open
        stroke(view, new float[][]{{100, 150}, {120, 150}, {140, 150}, {160, 150}, {160, 170}, {160, 190},
                {140, 190}, {120, 190}, {100, 190}, {100, 175}, {100, 160}, {104, 154}});
        // The 11th and 12th touches come back near (100, 150) after the tenth point, so they are
        // skipped, and the path stays open with drawing still enabled.
        assertEquals(10, CutFaceView.points.size());
        assertTrue(view.isDrawingEnabled);
        activity.findViewById(R.id.optionRefreshButton).performClick();

        stroke(view, square(100, 150, 80));
        // the last point came back near the start: not added, and the path is closed
        assertEquals(17, CutFaceView.points.size());
        // Closing the path turns drawing off until the confirmation dialog is answered; its
        // negative button turns drawing back on.
        assertFalse(view.isDrawingEnabled);
        idle();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(view.isDrawingEnabled);
    }

    @Test
    public void emptyPathShowsTheWarning() throws Exception {
        CutFaceActivity activity = openPhoto();
        // With nothing traced, the cut button shows a platform AlertDialog, not the support one,
        // whose custom title carries the warning.
        activity.findViewById(R.id.fabCut).performClick();
        idle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.warning_draw_crop_area),
                ((TextView) warning.findViewById(R.id.textViewTitle)).getText().toString());
    }

    /** Closes the path with the save button, crops, and returns the final dialog. */
    private static Dialog cropToFinalDialog(CutFaceActivity activity) {
        // The support dialog confirms the crop, and its positive button leads to the dialog
        // holding the FeatherPreview.
        activity.findViewById(R.id.buttonCutSave).performClick();
        idle();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static FeatherPreview preview(Dialog dialog) {
        // The preview is expected as the first and only child of the container.
        return (FeatherPreview) ((ViewGroup) dialog.findViewById(R.id.containerFacePreview)).getChildAt(0);
    }

    @Test
    public void cutRegionIsTheTracedBoundsInOriginalPixels() throws Exception {
        CutFaceActivity activity = openPhoto();
        stroke(cutView(activity), square(100, 150, 80));
        Dialog dialog = cropToFinalDialog(activity);
        FeatherPreview preview = preview(dialog);
        // the view shows the 400x300 photo scaled and moved down: map the square back to it
        float scale = CutFaceView.viewScale * CutFaceView.previewScale;
        assertTrue(CutFaceView.offsetY > 0);
        float side = 80 / scale;
        assertEquals(side + 2 * 10, preview.resultBitmap.getWidth(), 2);
        assertEquals(side + 2 * 10, preview.resultBitmap.getHeight(), 2);

        SeekBar bar = dialog.findViewById(R.id.sbFeatherLevel);
        assertEquals(10, bar.getProgress());
        // The tracking callbacks are called around setProgress as a real drag would call them, and
        // the width is checked only after onStopTrackingTouch.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(0);
        listener.onStopTrackingTouch(bar);
        // At feather 0 the result is the traced square alone.
        assertEquals(side, preview.resultBitmap.getWidth(), 2);
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonAdvanceEdit).getVisibility());

        // back from the cancelled dialog, a touch shows the glass again, drawn on a live bitmap
        dialog.findViewById(R.id.buttonCancel).performClick();
        CutFaceView view = cutView(activity);
        touch(view, MotionEvent.ACTION_DOWN, 120, 170);
        frame(view);
        // magnifierBitmap is read by reflection because the test has no other access to it. It
        // must not be recycled after the dialog, or drawing it would fail.
        Field glass = CutFaceView.class.getDeclaredField("magnifierBitmap");
        glass.setAccessible(true);
        assertFalse(((Bitmap) glass.get(view)).isRecycled());
    }

    @Test
    public void cutNearTheImageEdgeStaysInsideIt() throws Exception {
        CutFaceActivity activity = openPhoto();
        // The square starts 1 view px inside the photo's left and top edges.
        float top = CutFaceView.offsetY + 1;
        stroke(cutView(activity), square(1, top, 60));
        FeatherPreview preview = preview(cropToFinalDialog(activity));
        float side = 60 / (CutFaceView.viewScale * CutFaceView.previewScale);
        // the feather margin is cut off at the left and top edges of the photo
        assertEquals(side + 10 + 1, preview.resultBitmap.getWidth(), 3);
        assertEquals(side + 10 + 1, preview.resultBitmap.getHeight(), 3);
    }

    private static File savedCut(final CutFaceActivity activity) throws Exception {
        stroke(cutView(activity), square(100, 150, 80));
        Dialog dialog = cropToFinalDialog(activity);
        // The preview width is taken before saving, to compare it with the decoded file.
        final int width = preview(dialog).resultBitmap.getWidth();
        ((Button) dialog.findViewById(R.id.buttonSave)).performClick();
        // The save finishes the activity once it is done, so the polling waits on isFinishing
        // rather than on the file itself.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        File dir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.cut_directory));
        File[] cuts = dir.listFiles((d, name) -> name.startsWith(activity.getString(R.string.photo_cut_name)) && name.endsWith(".png"));
        // Exactly one match is expected, so the directory must hold no earlier cut with that
        // prefix.
        assertEquals(1, cuts.length);
        assertEquals(width, BitmapFactory.decodeFile(cuts[0].getPath()).getWidth());
        return cuts[0];
    }

    @Test
    public void saveWritesTheCutAndReturnsOk() throws Exception {
        CutFaceActivity activity = openPhoto();
        File cut = savedCut(activity);
        // After a save from the "imageURI" path, the folder gets a .nomedia file, the result is
        // RESULT_OK, a success toast shows, and no further activity starts.
        assertTrue(new File(cut.getParent(), ".nomedia").exists());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.notice_success_save_cutted_face), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveFromAShareGoesToMain() throws Exception {
        // Default preferences are shared across the app, so writing them through a MainActivity
        // context affects CutFaceActivity; apply() updates the in-memory values at once.
        PreferenceManager.getDefaultSharedPreferences(Robolectric.setupActivity(MainActivity.class))
                .edit().putBoolean("show_cut_face_on_gallery", true).apply();
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        CutFaceActivity activity = openLoaded(share);
        File cut = savedCut(activity);
        // With "show_cut_face_on_gallery" on, no .nomedia file is written. A share-launched save
        // restarts MainActivity in a cleared new task.
        assertFalse(new File(cut.getParent(), ".nomedia").exists());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }

    /** Taps the centre of the target that the showing TapTargetView points at. */
    private static void tapTarget(Activity activity, View target) {
        // Two seconds of looper time let the TapTargetView finish appearing before it is looked up
        // as the decor view's last child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View tapView = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(tapView instanceof TapTargetView);
        int[] at = new int[2];
        int[] origin = new int[2];
        target.getLocationInWindow(at);
        tapView.getLocationInWindow(origin);
        // The target's window position is made relative to the overlay. A 100x40 target at (300,
        // 500) over an overlay at (0, 0), for instance, is tapped at (350, 520).
        float x = at[0] - origin[0] + target.getWidth() / 2f;
        float y = at[1] - origin[1] + target.getHeight() / 2f;
        // The events go straight to the overlay, because it covers the target and handles the tap
        // itself.
        tapView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        tapView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void gifStep(Activity activity, int title) {
        // Each tutorial step shows a platform AlertDialog; its title is checked, and OK dismisses
        // it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(title), ((TextView) dialog.findViewById(R.id.textViewTitle)).getText().toString());
        dialog.findViewById(R.id.buttonOk).performClick();
        idle();
    }

    @Test
    public void helpWalksThroughTheTutorial() throws Exception {
        CutFaceActivity activity = openPhoto();
        CutFaceView view = cutView(activity);
        View label = activity.findViewById(R.id.textViewMode);
        activity.findViewById(R.id.ibHelp).performClick();
        // While the tutorial runs, back neither finishes the activity nor opens the leave dialog.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Tapping the zoom and cut targets really switches the mode, and tapping the label after
        // each shows the matching tutorial dialog.
        tapTarget(activity, activity.findViewById(R.id.optionZoomButton));
        assertEquals(CutFaceActivity.MODE_ZOOM, view.mode);
        tapTarget(activity, label);
        gifStep(activity, R.string.dialog_tutorial_zoom_photo);
        tapTarget(activity, activity.findViewById(R.id.optionCutButton));
        assertEquals(CutFaceActivity.MODE_CUT, view.mode);
        tapTarget(activity, label);
        gifStep(activity, R.string.dialog_tutorial_crop_photo);
        tapTarget(activity, activity.findViewById(R.id.optionUndoButton));
        // "CUT_TUTORIAL" is written only when the last step, the save button, is tapped.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("CUT_TUTORIAL", false));
        tapTarget(activity, activity.findViewById(R.id.buttonCutSave));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("CUT_TUTORIAL", false));

        // Once the tutorial is over, back shows the support leave dialog again.
        activity.onBackPressed();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    public void backAsksFirst() throws Exception {
        CutFaceActivity activity = openPhoto();
        activity.onBackPressed();
        idle();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative answer keeps the activity open; the positive one finishes it with
        // RESULT_CANCELED.
        ask.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle();
        ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void backLeavesAtOnceWhenNotAsked() throws Exception {
        // With "ask_before_leave" off, back finishes at once without a dialog, so no idle() is
        // needed.
        PreferenceManager.getDefaultSharedPreferences(Robolectric.setupActivity(MainActivity.class))
                .edit().putBoolean("ask_before_leave", false).apply();
        CutFaceActivity activity = openPhoto();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
