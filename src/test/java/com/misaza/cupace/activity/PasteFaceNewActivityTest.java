/*
 * Robolectric tests that drive PasteFaceNewActivity through its intents, buttons, panels, result
 * callbacks and raw touch events, then check the state of its PasteLayerView editor. Each test
 * starts from photos that setUp writes into emulated external storage, then opens the activity
 * through open(). open() idles the main looper until the editor shows or the activity finishes.
 * The tests act on views and check layers, view visibility, toasts, dialogs and started
 * activities. They read the editor's private fields, such as layers, selectedLayer, pressedLayer
 * and rotating, by reflection. These tests depend on the names of those fields and on the editor
 * being the last child of its container.
 */
package com.misaza.cupace.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cutpaste.makeup.photo.R;
import com.misaza.cupace.TestSupport;
import com.misaza.cupace.config.AppConfig;
import com.misaza.cupace.customview.PasteLayerView;
import com.misaza.cupace.model.FaceItem;
import com.misaza.cupace.model.LayerPoint;
import com.misaza.cupace.model.PasteLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.misaza.cupace.TestSupport.frame;
import static com.misaza.cupace.TestSupport.idle;
import static com.misaza.cupace.TestSupport.touch;
import static com.misaza.cupace.TestSupport.twoFingers;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasteFaceNewActivityTest {
    /**
     * photo is a 300x200 base image and bigPhoto a 1000x1400 one, both written in setUp.
     * cutDirectory is the folder the face panel lists cutouts from, and it is only created by the
     * test that needs it.
     */
    private File photo, bigPhoto, cutDirectory;

    @Before
    public void setUp() throws Exception {
        // The static AppConfig flags are reset because some tests here set them, and the activity
        // reads them while it opens.
        AppConfig.launchedFromShare = false;
        AppConfig.lowMemoryMode = false;
        File storage = Environment.getExternalStorageDirectory();
        photo = TestSupport.writePng(new File(storage, "DCIM/base.png"), 300, 200);
        bigPhoto = TestSupport.writePng(new File(storage, "DCIM/big.jpg"), 1000, 1400);
        // The leading slash still lands under storage, because File(parent, child) joins the two
        // paths.
        cutDirectory = new File(storage, "/CutPasteFace/Cut");
    }

    /**
     * setup() runs create, start and resume, but the photo finishes loading later. The wait stops
     * on either outcome, so tests of failed loads return instead of waiting forever.
     */
    private static PasteFaceNewActivity open(Intent intent) throws Exception {
        final PasteFaceNewActivity activity = Robolectric.buildActivity(PasteFaceNewActivity.class, intent).setup().get();
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing() || editor(activity).getVisibility() == View.VISIBLE;
            }
        });
        return activity;
    }

    private PasteFaceNewActivity openPhoto() throws Exception {
        return open(new Intent().putExtra("imageURI", Uri.fromFile(photo)));
    }

    /**
     * This relies on the activity adding its PasteLayerView as the last child of
     * relativeLayoutPasteFaceView. Any other last child fails with a ClassCastException.
     */
    private static PasteLayerView editor(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.relativeLayoutPasteFaceView);
        return (PasteLayerView) container.getChildAt(container.getChildCount() - 1);
    }

    /**
     * The field is always looked up on PasteLayerView, so owner must be one. The caller's target
     * type picks T, and a mismatch fails with a ClassCastException at the caller, not here.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = PasteLayerView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * This returns the editor's live list, not a copy. A list held by a test therefore shows later
     * reordering and removals, as the gesture test relies on.
     */
    private static List<PasteLayer> layers(PasteLayerView editor) throws Exception {
        return field(editor, "layers");
    }

    /**
     * This is used where a layer is added only after a background decode, such as a picked photo
     * or a tapped cutout.
     */
    private static void waitForLayers(final PasteLayerView editor, final int count) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return layers(editor).size() == count;
            }
        });
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * The first idle lets the dialog appear. The click then goes to the newest dialog, which must
     * be a support AlertDialog, and the second idle runs the work the answer starts.
     */
    private static void answer(int button) {
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * This throws a ClassCastException when the view's drawable is not a BitmapDrawable. The
     * editor itself is passed here, so it holds the base photo as its image.
     */
    private static Bitmap bitmapOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void opensPhotoWithToolsAndFacePanel() throws Exception {
        PasteFaceNewActivity activity = openPhoto();
        // The base photo is shown at its own 300 px width, and loading it enables every tool and
        // hides the progress bar.
        assertEquals(300, bitmapOf(editor(activity)).getWidth());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarPasteFace).getVisibility());
        for (int id : new int[]{R.id.optionAddFaceButton, R.id.optionAddPhotoButton, R.id.optionAddStickerButton,
                R.id.optionAddTextButton, R.id.buttonPasteSave}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.windowAddFaceView).getVisibility());
        assertFalse(AppConfig.launchedFromShare);
        // The listener is set, but the ad never loads because the InterstitialAd stub always
        // reports not loaded.
        assertTrue(activity.interstitialAd.getAdListener() instanceof PasteFaceAdListener);
        assertFalse(activity.interstitialAd.isLoaded());

        // A share intent carries the photo in EXTRA_STREAM instead of imageURI. It must open
        // without finishing and set launchedFromShare.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        assertFalse(open(share).isFinishing());
        assertTrue(AppConfig.launchedFromShare);
    }

    @Test
    public void withoutPhotoToastsAndFinishes() {
        // finishing in onCreate, the activity is not resumed
        PasteFaceNewActivity activity = Robolectric.buildActivity(PasteFaceNewActivity.class, new Intent()).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.failed_load_implicit_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lowMemoryModeLoadsAtScreenSize() throws Exception {
        // Without low memory mode the 1000x1400 photo keeps its full width. With the flag set, the
        // same file must decode at no more than 500 px wide.
        assertEquals(1000, bitmapOf(editor(open(new Intent().putExtra("imageURI", Uri.fromFile(bigPhoto))))).getWidth());
        AppConfig.lowMemoryMode = true;
        PasteFaceNewActivity activity = open(new Intent().putExtra("imageURI", Uri.fromFile(bigPhoto)));
        assertTrue(bitmapOf(editor(activity)).getWidth() <= 1000 / 2);
    }

    @Test
    public void unreadablePhotoSetsLowMemoryModeAndFinishes() throws Exception {
        Robolectric.setupContentProvider(TestSupport.PhotoProvider.class, "test.photos");
        // With path cleared, the content URI cannot be read. The activity then turns on low memory
        // mode, toasts the error and finishes.
        TestSupport.PhotoProvider.path = null;
        PasteFaceNewActivity activity = open(new Intent().putExtra("imageURI", Uri.parse("content://test.photos/3")));
        assertTrue(activity.isFinishing());
        assertTrue(AppConfig.lowMemoryMode);
        assertEquals(activity.getString(R.string.error_loading_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facePanelListsCutoutsNewestFirstAndAddsOne() throws Exception {
        // The folder exists but is empty, so the panel first shows its no-face text.
        cutDirectory.mkdirs();
        ActivityController<PasteFaceNewActivity> controller = Robolectric.buildActivity(PasteFaceNewActivity.class,
                new Intent().putExtra("imageURI", Uri.fromFile(photo))).setup();
        PasteFaceNewActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoFace).getVisibility());

        // cutouts saved meanwhile show on return
        TestSupport.writeCutouts(cutDirectory);
        // Cutouts written after the first resume appear only after pause and resume, which shows
        // the list is re-read on resume.
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.textViewNoFace).getVisibility());
        GridView grid = activity.findViewById(R.id.gridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(2, grid.getAdapter().getCount());
        // The three-cutout folder yields two entries, listed with Face#2 before Face#0.
        assertEquals("Face#2", ((FaceItem) grid.getItemAtPosition(0)).getTitle());
        assertEquals("Face#0", ((FaceItem) grid.getItemAtPosition(1)).getTitle());

        // Tapping a cutout adds its image as a layer, but only after a wait.
        grid.performItemClick(null, 0, 0);
        waitForLayers(editor(activity), 1);
        assertEquals(80, layers(editor(activity)).get(0).bitmap.getWidth());
    }

    @Test
    public void addsPickedPhotoAtHalfTheScreen() throws Exception {
        PasteFaceNewActivity activity = openPhoto();
        activity.findViewById(R.id.optionAddPhotoButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Picking a photo uses request code 1. The cancelled result must add nothing, or the wait
        // below for exactly one layer would never end.
        assertEquals(1, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bigPhoto)));
        waitForLayers(editor(activity), 1);
        // fitted to at least half the screen: 1000x1400 decodes at a quarter
        assertEquals(250, layers(editor(activity)).get(0).bitmap.getWidth());
    }

    @Test
    public void stickerPanelAddsTappedEmoji() throws Exception {
        PasteFaceNewActivity activity = openPhoto();
        activity.findViewById(R.id.optionAddStickerButton).performClick();
        // The sticker button swaps the face panel out for the sticker panel.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.windowAddStickerView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.windowAddFaceView).getVisibility());
        GridView emoji = activity.findViewById(R.id.gridViewEmojicon);
        assertEquals("\uD83D\uDE00", emoji.getItemAtPosition(0).toString());
        // An emoji tap adds its layer at once, with no wait needed.
        emoji.performItemClick(null, 0, 0);
        assertEquals(1, layers(editor(activity)).size());
    }

    /** Runs AddTextActivity as started by the editor, types text and returns its result. */
    private static void editText(PasteFaceNewActivity activity, String text) {
        // This pops the queued request, so it must follow directly the click that started
        // AddTextActivity. Text requests use code 2.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        AddTextActivity editor = Robolectric.buildActivity(AddTextActivity.class, request.intent).setup().get();
        ((EditText) editor.findViewById(R.id.editTextContent)).setText(text);
        editor.findViewById(R.id.buttonTextDone).performClick();
        // The result code and intent that AddTextActivity set on Done are handed back to the
        // editor, just as the system would return them.
        shadowOf(activity).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void addsAndEditsTextLayers() throws Exception {
        PasteFaceNewActivity activity = openPhoto();
        PasteLayerView editor = editor(activity);
        activity.findViewById(R.id.optionAddTextButton).performClick();
        ShadowActivity.IntentForResult cancelled = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled text request leaves the editor empty.
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, layers(editor).size());

        activity.findViewById(R.id.optionAddTextButton).performClick();
        editText(activity, "Hi");
        PasteLayer text = layers(editor).get(0);
        assertEquals(PasteLayer.TYPE_TEXT, text.layerType);
        assertEquals("Hi", text.textItem.text);
        // The new text layer has a textAlign of 3 and a textColor of -1.
        assertEquals(3, text.textItem.textAlign);
        assertEquals(-1, text.textItem.textColor);

        // After a frame the selected layer's options show. A text layer gets Edit and hides Flip.
        frame(editor);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.optionEditTopButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.optionFlipHorizontalTopButton).getVisibility());
        activity.findViewById(R.id.optionEditTopButton).performClick();
        // peek leaves the request queued, so editText below can still pop and answer it. The type
        // extra of 1 marks an edit, and AddTextActivity opens with the current text.
        ShadowActivity.IntentForResult edit = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(1, edit.intent.getIntExtra("type", 0));
        AddTextActivity prefilled = Robolectric.buildActivity(AddTextActivity.class, edit.intent).setup().get();
        assertEquals("Hi", ((TextView) prefilled.findViewById(R.id.editTextContent)).getText().toString());
        editText(activity, "Hello\nthere");
        // The edit replaces the text in the same layer and adds no new one.
        assertEquals(1, layers(editor).size());
        assertEquals("Hello\nthere", layers(editor).get(0).textItem.text);
    }

    @Test
    public void gesturesSelectMoveScaleAndRotate() throws Exception {
        PasteFaceNewActivity activity = openPhoto();
        PasteLayerView editor = editor(activity);
        // The two layers are 100x100 and both start at (0, 0). The upper one is moved to x 150 in
        // both matrices, so a touch at (50, 50) hits only the lower one.
        Bitmap square = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        editor.addBitmapLayer(square);
        editor.addBitmapLayer(square.copy(Bitmap.Config.ARGB_8888, true));
        List<PasteLayer> layers = layers(editor);
        PasteLayer bottom = layers.get(0);
        layers.get(1).currentMatrix.setTranslate(150, 0);
        layers.get(1).displayMatrix.setTranslate(150, 0);

        // a touch on the lower layer selects it and brings it on top; dragging moves it
        touch(editor, MotionEvent.ACTION_DOWN, 50, 50);
        touch(editor, MotionEvent.ACTION_MOVE, 70, 80);
        touch(editor, MotionEvent.ACTION_UP, 70, 80);
        assertSame(bottom, layers.get(1));
        assertSame(bottom, field(editor, "selectedLayer"));
        // The drag from (50, 50) to (70, 80) moves the top-left corner from (0, 0) to (20, 30).
        assertEquals(20, bottom.getTopLeft().x, 0.01);
        assertEquals(30, bottom.getTopLeft().y, 0.01);

        // the handle (bottom right) pulled to twice the distance from the centre scales by 2
        Thread.sleep(300);
        // The layer now spans 20..120 by 30..130 around the centre (70, 80). Pulling the handle
        // from (120, 130) to (170, 180) doubles its distance from the centre. The corner at x 20
        // then moves to 70 - 100 = -30.
        touch(editor, MotionEvent.ACTION_DOWN, 120, 130);
        touch(editor, MotionEvent.ACTION_MOVE, 170, 180);
        touch(editor, MotionEvent.ACTION_UP, 170, 180);
        assertEquals(-30, bottom.getTopLeft().x, 0.01);
        assertEquals(170, bottom.getHandlePoint().x, 0.01);

        // two fingers spread from 100 to 200 px apart: twice the size, turned by the angle
        Thread.sleep(300);
        // The fingers start level at x 20 and 120 around (70, 80) and end upright at y -20 and
        // 180. The 200-px layer becomes 400 px wide and is turned by 90 degrees.
        twoFingersPinch(editor, 70, 80);
        assertEquals(400, distance(bottom.getTopLeft(), bottom.getTopRight()), 0.5);
        assertEquals(90, Math.toDegrees(Math.atan2(bottom.getTopRight().y - bottom.getTopLeft().y,
                bottom.getTopRight().x - bottom.getTopLeft().x)), 0.5);
        // The pinch must not be taken as a double tap, so no removal dialog may appear.
        assertNull(ShadowDialog.getLatestDialog());

        // a double tap on the selected layer asks to remove it
        Thread.sleep(300);
        LayerPoint center = bottom.getCenter();
        tap(editor, center.x, center.y);
        tap(editor, center.x, center.y);
        answer(Dialog.BUTTON_POSITIVE);
        assertEquals(1, layers.size());
        assertFalse(layers.contains(bottom));
    }

    private static void twoFingersPinch(View editor, float x, float y) {
        touch(editor, MotionEvent.ACTION_DOWN, x - 50, y);
        // The pointer index is shifted into the action, so the second finger's down and up name
        // pointer 1.
        twoFingers(editor, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y);
        twoFingers(editor, MotionEvent.ACTION_MOVE, x, y - 100, x, y + 100);
        twoFingers(editor, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 100, x, y + 100);
        touch(editor, MotionEvent.ACTION_UP, x, y - 100);
    }

    private static double distance(LayerPoint a, LayerPoint b) {
        return Math.hypot(b.x - a.x, b.y - a.y);
    }

    @Test
    public void smallLayerLiftsWhenHeld() throws Exception {
        PasteFaceNewActivity activity = openPhoto();
        PasteLayerView editor = editor(activity);
        // The small 40x40 layer starts at (0, 0), so a touch at y 200 misses it and presses
        // nothing.
        editor.addBitmapLayer(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        PasteLayer small = layers(editor).get(0);
        touch(editor, MotionEvent.ACTION_DOWN, 20, 200);
        assertNull(field(editor, "pressedLayer"));
        touch(editor, MotionEvent.ACTION_UP, 20, 200);

        small.currentMatrix.setTranslate(0, 200);
        small.displayMatrix.setTranslate(0, 200);
        // Once the layer is moved to y 200, a down inside it presses it.
        touch(editor, MotionEvent.ACTION_DOWN, 20, 220);
        assertTrue((Boolean) field(editor, "rotating"));
        touch(editor, MotionEvent.ACTION_MOVE, 20, 220);
        // The first move lifts the small layer so that its top sits at y 50.
        assertEquals(50, small.getTopLeft().y, 0.01);
        SystemClock.sleep(500);
        touch(editor, MotionEvent.ACTION_UP, 20, 220);
        // Holding for half a second and releasing leaves the layer where it was lifted to.
        assertEquals(50, small.getTopLeft().y, 0.01);
    }

    @Test
    public void quickTapLeavesSmallLayerInPlace() throws Exception {
        PasteLayerView editor = editor(openPhoto());
        editor.addBitmapLayer(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        PasteLayer small = layers(editor).get(0);
        LayerPoint center = small.getCenter();
        tap(editor, center.x, center.y);
        // A quick tap neither moves the small layer nor leaves its shown matrix apart from its
        // current one.
        assertEquals(center.y, small.getCenter().y, 0.01);
        assertEquals(small.displayMatrix, small.currentMatrix);
    }

    @Test
    public void optionsDeleteCopyFlipAndDeleteAll() throws Exception {
        PasteFaceNewActivity activity = openPhoto();
        PasteLayerView editor = editor(activity);
        Bitmap face = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        // A single marked pixel at (0, 0) shows where a flip moves it and which bitmap it happens
        // to.
        face.setPixel(0, 0, 0xFF0000FF);
        editor.addBitmapLayer(face);
        frame(editor);
        for (int id : new int[]{R.id.optionDeleteTopButton, R.id.optionCopyTopButton, R.id.optionFlipHorizontalTopButton,
                R.id.optionAddFilterTopButton}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // A bitmap layer gets Delete, Copy, Flip and Filter but not Edit.
        assertEquals(View.GONE, activity.findViewById(R.id.optionEditTopButton).getVisibility());

        activity.findViewById(R.id.optionCopyTopButton).performClick();
        List<PasteLayer> layers = layers(editor);
        assertEquals(2, layers.size());
        // The copy is a new layer at the same place, and it becomes the selected top layer.
        assertNotSame(layers.get(0), layers.get(1));
        assertSame(layers.get(1), field(editor, "selectedLayer"));
        assertEquals(layers.get(0).getHandlePoint().x, layers.get(1).getHandlePoint().x, 0.01);

        activity.findViewById(R.id.optionFlipHorizontalTopButton).performClick();
        // Only the selected copy flips: its pixel moves to x 99 (100 - 1 - 0), while the original
        // keeps its own at x 0.
        assertEquals(0xFF0000FF, layers.get(1).bitmap.getPixel(99, 0));
        assertEquals(0xFF0000FF, layers.get(0).bitmap.getPixel(0, 0));

        // A click deletes only the selected layer. A long click asks before deleting all, and a
        // negative answer keeps the remaining layer.
        activity.findViewById(R.id.optionDeleteTopButton).performClick();
        assertEquals(1, layers.size());
        activity.findViewById(R.id.optionDeleteTopButton).performLongClick();
        answer(Dialog.BUTTON_NEGATIVE);
        assertEquals(1, layers.size());
        activity.findViewById(R.id.optionDeleteTopButton).performLongClick();
        answer(Dialog.BUTTON_POSITIVE);
        assertEquals(0, layers.size());
    }

    @Test
    public void filterBarsFollowAndChangeTheSelectedLayer() throws Exception {
        PasteFaceNewActivity activity = openPhoto();
        PasteLayerView editor = editor(activity);
        editor.addBitmapLayer(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888));
        PasteLayer layer = layers(editor).get(0);
        // The contrast is set before the panel opens, so the bars must be read from the layer.
        // Brightness stays at its default of 100.
        layer.setContrast(150);
        activity.findViewById(R.id.optionAddFilterTopButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.windowAddFilterView).getVisibility());
        assertEquals(150, ((SeekBar) activity.findViewById(R.id.sbContrast)).getProgress());
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.sbBrightness)).getProgress());

        SeekBar saturation = activity.findViewById(R.id.sbSaturation);
        // The listener is fetched ahead of time so the test can end the drag itself, since
        // setProgress sends only the progress change.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(saturation).getOnSeekBarChangeListener();
        // Even a progress change made in code updates the layer and the change text, and it hides
        // the panel while the bar moves.
        saturation.setProgress(40);
        assertEquals(40, layer.getSaturation(), 0);
        assertEquals(activity.getString(R.string.saturation) + " 40",
                ((TextView) activity.findViewById(R.id.textViewToastFilterChange)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.windowAddFilterView).getVisibility());
        // Ending the drag hides the change text and shows the panel again.
        listener.onStopTrackingTouch(saturation);
        assertEquals(View.GONE, activity.findViewById(R.id.toastFilterChange).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.windowAddFilterView).getVisibility());
    }

    @Test
    public void saveWritesTheFullSizeImageAndShowsIt() throws Exception {
        // The test provider is registered under the media store authority "media", so the save's
        // media calls have a provider to reach.
        Robolectric.setupContentProvider(TestSupport.PhotoProvider.class, "media");
        final PasteFaceNewActivity activity = openPhoto();
        PasteLayerView editor = editor(activity);
        frame(editor);
        editor.addBitmapLayer(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888));
        activity.findViewById(R.id.buttonPasteSave).performClick();
        // The first save is declined. Finding exactly one file below shows that a negative answer
        // writes nothing.
        answer(Dialog.BUTTON_NEGATIVE);
        activity.findViewById(R.id.buttonPasteSave).performClick();
        answer(Dialog.BUTTON_POSITIVE);
        // Saving runs in the background and ends by starting the result screen, so that start is
        // what the test waits for.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        File[] saved = new File(Environment.getExternalStorageDirectory(), "/CutPasteFace/Paste").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("paste_\\d{14}\\.png"));
        // The file is saved at the base photo's full 300 px width and named paste_ with 14 digits.
        assertEquals(300, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        assertEquals(activity.getString(R.string.notice_success_save_paste_photo), ShadowToast.getTextOfLatestToast());

        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinalPasteActivity.class.getName(), shown.getComponent().getClassName());
        FinalPasteActivity result = Robolectric.buildActivity(FinalPasteActivity.class, shown).setup().get();
        // The result screen's first content child gets its image only after a wait.
        final ImageView image = (ImageView) ((ViewGroup) result.findViewById(android.R.id.content)).getChildAt(0);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
    }

    @Test
    public void backClosesPanelThenAsksAndWaitsWhileLoading() throws Exception {
        Robolectric.setupContentProvider(TestSupport.PhotoProvider.class, "test.photos");
        TestSupport.PhotoProvider.path = photo.getPath();
        // Until gate is counted down, the photo load stays pending, as the later wait for the
        // editor shows.
        TestSupport.PhotoProvider.gate = new CountDownLatch(1);
        final PasteFaceNewActivity activity = Robolectric.buildActivity(PasteFaceNewActivity.class,
                new Intent().putExtra("imageURI", Uri.parse("content://test.photos/5"))).setup().get();
        // Back while loading shows no dialog and leaves the face panel open.
        activity.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.windowAddFaceView).getVisibility());
        TestSupport.PhotoProvider.gate.countDown();
        // Clearing gate keeps later opens in this test from blocking.
        TestSupport.PhotoProvider.gate = null;
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return editor(activity).getVisibility() == View.VISIBLE;
            }
        });

        // Once loaded, the first back closes the open panel, and later backs ask before leaving.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.windowAddFaceView).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        activity.onBackPressed();
        answer(Dialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answer(Dialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // With ask_before_leave off, the first back still closes the face panel and the second
        // finishes without a dialog.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ask_before_leave", false).apply();
        PasteFaceNewActivity unasked = openPhoto();
        unasked.onBackPressed();
        unasked.onBackPressed();
        assertTrue(unasked.isFinishing());
    }
}
