/*
 * Overlays movable bitmap, emoji and text layers on a base photo, lets the user drag, pinch,
 * rotate and scale them by touch, and saves the result as a PNG. Layers sit in `layers` in
 * z-order, with the last one on top. All layers except the last are cached on layerBitmap by
 * redrawLayers and drawSecondLastLayer, and onDraw paints that cache and then draws the last layer
 * live. Touch picks the topmost layer under the finger, moves it to the end of the list, and edits
 * its currentMatrix relative to savedMatrix; displayMatrix is copied from it after each event.
 * onDraw also toggles the host activity's option buttons, and saving copies the base bitmap in a
 * background task, draws every layer over it, writes the file and opens the result screen.
 */
package com.misaza.cupace.customview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cutpaste.makeup.photo.R;
import com.misaza.cupace.activity.AddTextActivity;
import com.misaza.cupace.activity.FinalPasteActivity;
import com.misaza.cupace.activity.PasteFaceNewActivity;
import com.misaza.cupace.model.LayerPoint;
import com.misaza.cupace.model.PasteLayer;
import com.misaza.cupace.model.TextLayerItem;

import emojicon.emoji.EmojiconItem;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PasteLayerView extends AppCompatImageView implements View.OnTouchListener {

    /**
     * Longest gap in milliseconds between two releases that isDoubleTap counts as a double tap; it
     * is measured with System.currentTimeMillis.
     */
    private final long doubleTapInterval = 220;
    private final String outOfMemoryMessage, failedAddMessage;
    /**
     * Radius in pixels of the filled handle circle drawn by drawControls; isOnHandle accepts
     * touches within twice this, 46 px.
     */
    private final long circleRadius = 23;
    /**
     * awaitingDoubleTap and lastTapTime carry the state of isDoubleTap from one release to the
     * next.
     */
    boolean awaitingDoubleTap;
    long lastTapTime;
    /**
     * Two pointers closer than this many pixels neither start pinch mode in ACTION_POINTER_DOWN
     * nor drive pinch scaling in ACTION_MOVE.
     */
    private final float minPinchDistance = 10f;
    /**
     * handleOffset shifts the handle hit point of small layers in isOnHandle; lastTouchX and
     * lastTouchY hold the finger position that drawRotateGuide draws its line to.
     */
    private float handleOffset = 25, lastTouchX, lastTouchY;
    /**
     * The nine values of the view's image matrix, captured on the first onDraw; their translation
     * places new layers and the whole array is passed to each layer's draw when saving. Until that
     * first draw they are all zero.
     */
    private float[] matrixValues;

    private Context context;
    private PasteFaceNewActivity activity;
    /**
     * baseBitmap is the photo given to setImageBitmap; layerBitmap is a view-sized cache holding
     * every layer but the last.
     */
    private Bitmap baseBitmap, layerBitmap;
    private Canvas layerCanvas;
    private ArrayList<PasteLayer> layers;
    /**
     * selectedLayer is the layer the option buttons and adjustment setters act on; pressedLayer is
     * the layer under the finger during a gesture and null otherwise.
     */
    private PasteLayer selectedLayer, pressedLayer;
    /**
     * imageQuality comes from the "image_quality" preference and is passed to Bitmap.compress when
     * saving.
     */
    private int state, imageQuality;
    private Paint guidePaint, anchorPaint, strokePaint, clearPaint, iconPaint, textPaint, bitmapPaint;
    private Drawable scaleIcon;
    private Rect iconBounds;
    /**
     * Image area on screen, built from the image matrix translation inset on both sides; onDraw
     * covers everything outside it.
     */
    private RectF clipBounds;
    private Matrix tempMatrix, imageMatrix;
    private final float[] pointBuffer = new float[2], pointBuffer2 = new float[2];
    /**
     * Scratch point reused by drawControls and drawRotateGuide for the handle position and the
     * layer center.
     */
    private LayerPoint currentCenter = new LayerPoint();

    float[] matrixBuffer = new float[16];
    private LayerPoint scratchPoint = new LayerPoint();

    /**
     * Pivot, distance and angle captured when the scale handle is pressed; touchMode 3 scales and
     * rotates relative to them.
     */
    private PointF pivot = new PointF();
    private float initialDistance = 0f;
    private float initialAngle = 0f;

    /**
     * Gesture mode set in onTouch: 0 idle, 1 one-finger drag, 2 two-finger pinch, 3 scale handle.
     */
    private int touchMode = 0;
    private PointF lastPoint = new PointF(), midPoint = new PointF();
    /**
     * Pointer spacing at the second finger's touch; pinch scale is the current spacing divided by
     * this.
     */
    private float initialPinchDistance = 1f;
    private float initialRotation = 0f;
    private float currentRotation = 0f;
    /**
     * Non-null once a second pointer has gone down; two-finger rotation in touchMode 2 only runs
     * while it is set, and drag and release reset it to null.
     */
    private float[] pointerCoords = null;

    /**
     * Layer whose handle drawControls is drawing, the pressed one taking precedence over the
     * selected one.
     */
    private PasteLayer controlLayer;
    /**
     * rotateStartTime, rotateHoldTime and rotating track a small layer that is lifted 150 px while
     * it is held.
     */
    private long rotateStartTime;
    private int rotateHoldTime = 440;
    private boolean rotating;

    private SharedPreferences prefs;

    /**
     * The context must be a PasteFaceNewActivity, since initView casts it and the cast fails
     * otherwise.
     */
    public PasteLayerView(Context context) {
        super(context);
        this.context = context;

        // Both messages are read once here and shown by the Glide callback and by the add methods
        // when they run out of memory.
        outOfMemoryMessage = getContext().getString(R.string.notice_out_off_memory_message_add);
        failedAddMessage = getContext().getString(R.string.failed_add_bitmap_message);

        initView();
    }

    private void initView() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        // The view handles its own touches through onTouch.
        this.setOnTouchListener(PasteLayerView.this);

        //--- load the default settings ---
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference is stored as a string; a value that is not an integer makes parseInt
        // throw here, and a missing value gives 90.
        imageQuality = Integer.parseInt(prefs.getString("image_quality", "90"));

        //--- create our layers list ---
        layers = new ArrayList<PasteLayer>();
        tempMatrix = new Matrix();

        //--- white paint for drawing the layer outline ---
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(2.6f);
        strokePaint.setColor(Color.WHITE);

        //--- paint for clearing stuff ---
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        //--- paint for drawing text layers ---
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        //--- paint for drawing bitmap layers ---
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);

        //--- green paint for drawing the rotate guide line ---
        guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(2);
        guidePaint.setColor(Color.argb(255, 10, 220, 10));

        //--- green paint for drawing the layer anchors ---
        anchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        anchorPaint.setAntiAlias(true);
        anchorPaint.setColor(Color.argb(255, 10, 220, 10));

        //--- paint for drawing the anchor icon ---
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setAntiAlias(true);
        // iconPaint fills the handle circle behind the scale icon.
        iconPaint.setColor(getResources().getColor(R.color.color_paste_icon_button));
        scaleIcon = ContextCompat.getDrawable(getContext(), R.drawable.sticker_ic_scale_white_18dp);
        // Bounds match the drawable's intrinsic size; drawControls applies them and then positions
        // the icon through the layer's icon matrix.
        iconBounds = new Rect(0, 0, scaleIcon.getIntrinsicWidth(), scaleIcon.getIntrinsicHeight()
        );

        // The same context is kept as the activity whose option buttons, panels and seek bars the
        // view drives.
        activity = (PasteFaceNewActivity) context;

        matrixValues = new float[9];
    }

    private void syncActivity() {
        activity = (PasteFaceNewActivity) this.activity;
    }

    /**
     * Glide target for loadFaceFromFile. A decoded bitmap is copied as a mutable bitmap before it
     * becomes a layer, and if memory runs out Glide is asked to trim its caches and a toast is
     * shown.
     */
    SimpleTarget<Bitmap> faceTarget = new SimpleTarget<Bitmap>() {
        // The failure is logged and reported to the user; no layer is added.
        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);
            e.printStackTrace();
            ErrorLogger.log("failed load face layer using glide", e);
            Toast.makeText(context, failedAddMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            try {
                Bitmap faceBitmap = resource.copy(resource.getConfig(), true);
                addBitmapLayer(faceBitmap);
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                Glide.with(context.getApplicationContext()).onLowMemory();
                Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Decodes the file at the given path as ARGB_8888, bypassing both the disk and memory caches,
     * and delivers the bitmap asynchronously to faceTarget.
     */
    public void loadFaceFromFile(String faceUri) {
        Glide
                .with(context.getApplicationContext())
                .load(new File(faceUri))
                .asBitmap()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(faceTarget);

    }

    /**
     * The new layer is translated to the image's top-left corner on screen, appended and selected.
     * Only the last layer is drawn live, so drawSecondLastLayer bakes the previous top layer into
     * the cache: with [A] and B added, the list becomes [A, B] and A is drawn onto layerBitmap. An
     * OutOfMemoryError while building the layer is caught and shown as a toast.
     */
    public void addBitmapLayer(Bitmap bitmapToAdd) {
        try {
            Matrix centerImageMatrix = new Matrix();
            centerImageMatrix.setTranslate(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);

            layers.add(new PasteLayer(bitmapToAdd, centerImageMatrix));
            selectedLayer = layers.get(layers.size() - 1);
            drawSecondLastLayer();
            invalidate();
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
            ErrorLogger.log("error adding bitmap layer on paste menu", e);
        }

    }

    /**
     * Builds a new PasteLayer from the given one, places it on top and selects it, then loads its
     * brightness, contrast and saturation into the activity's seek bars. duplicateSelectedLayer
     * goes through here.
     */
    public void addEmojiLayer(PasteLayer layer) {
        try {
            layers.add(new PasteLayer(layer));
            selectedLayer = layers.get(layers.size() - 1);
            updateAdjustmentBars();
            drawSecondLastLayer();
            invalidate();
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
            ErrorLogger.log("error adding bitmap layer on paste menu", e);
        }
    }

    /**
     * Renders the emoji string into a bitmap with createTextBitmap and adds it at the image's
     * top-left like a bitmap layer.
     */
    public void addEmojiconLayer(EmojiconItem em) {
        try {
            Matrix centerImageMatrix = new Matrix();
            centerImageMatrix.setTranslate(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
            layers.add(new PasteLayer(createTextBitmap(em.getEmoji()), centerImageMatrix));
            selectedLayer = layers.get(layers.size() - 1);
            drawSecondLastLayer();
            invalidate();
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds a text layer at the image's top-left corner, on top and selected.
     */
    public void addTextLayer(TextLayerItem textItem) {
        try {
            Matrix centerImageMatrix = new Matrix();
            centerImageMatrix.setTranslate(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
            layers.add(new PasteLayer(textItem, centerImageMatrix));
            selectedLayer = layers.get(layers.size() - 1);
            drawSecondLastLayer();
            invalidate();
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the text of the selected layer, or adds a new text layer when nothing is selected.
     * The whole cache is rebuilt, because an edited layer that is not last is already baked into
     * layerBitmap.
     */
    public void updateTextLayer(TextLayerItem textItem) {
        if (selectedLayer != null) {
            selectedLayer.setTextItem(textItem);
        } else {
            Matrix centerImageMatrix = new Matrix();
            centerImageMatrix.setTranslate(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
            layers.add(new PasteLayer(textItem, centerImageMatrix));
            selectedLayer = layers.get(layers.size() - 1);
        }
        redrawLayers();
        invalidate();
    }

    //----- check if the motion event happened on the scale handle -----
    protected boolean isOnHandle(MotionEvent e) {
        // Compares squared distances to avoid a square root: the limit is (2 × 23)² = 2116. For a
        // handle at (100, 100), a touch at (130, 130) gives 900 + 900 = 1800 ≤ 2116 and counts as
        // a hit, while one at (140, 140) gives 3200 and does not. Small layers have their hit
        // point moved 25 px right and down first.
        boolean check = false;
        if (selectedLayer != null) {
            LayerPoint handlePoint = selectedLayer.getHandlePoint();

            if (selectedLayer.isSmall()) {
                handlePoint.x += handleOffset;
                handlePoint.y += handleOffset;
            }
            float differenceX = handlePoint.x - e.getX();
            float differenceY = handlePoint.y - e.getY();

            if ((differenceX * differenceX + differenceY * differenceY) <= Math.pow(circleRadius * 2, 2)) {
                check = true;
            }
        }
        return check;
    }

    /**
     * Draws the text at size 150 into a bitmap just large enough for it. The width is the measured
     * advance plus 1, and the height is descent minus the negative ascent plus 1. The baseline
     * sits at -ascent so the tallest glyphs touch the top edge. The text size stays at 150 on the
     * shared textPaint.
     */
    public Bitmap createTextBitmap(String text) {

        textPaint.setTextSize(150);
        // Create a transparent bitmap and a canvas to draw on
        Bitmap b = Bitmap.createBitmap((int) (textPaint.measureText(text) + 1f), (int) (-textPaint.ascent() + textPaint.descent() + 1f), Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(b);
        // Draw the text on the canvas
        c.drawText(text, 0, -textPaint.ascent(), textPaint);
        return b;

    }

    /**
     * Draws the layer cache and then the live top layer. A pressed layer gets a green outline, its
     * handle unless it is lifted, and the rotate guide, and the option buttons are hidden. A
     * selected but unpressed layer gets a white outline and its handle, and the activity shows
     * delete and copy plus edit for text layers or flip and filter for the others. Finally
     * everything outside the image area is covered, and the outlines and handle are drawn again so
     * they stay visible over that band.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // The image matrix is captured only on the first draw, when the view has its size. Later
        // changes to it do not update matrixValues or clipBounds.
        if (imageMatrix == null) {
            //get the current image matrix
            imageMatrix = getImageMatrix();
            imageMatrix.getValues(matrixValues);
            //calculate image view bounds
            clipBounds = new RectF(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y],
                    getWidth() - matrixValues[Matrix.MTRANS_X], getHeight() - matrixValues[Matrix.MTRANS_Y]);
        }

        if (this.layers != null && this.layers.size() > 0) {

            //--- draw our current layers ---
            if (this.layerBitmap != null) {
                canvas.drawBitmap(this.layerBitmap, 0, 0, bitmapPaint);
            }

            //--- draw the very last layer, since that's not on the layerBitmap yet ---
            layers.get(layers.size() - 1).draw(canvas);

            //--- draw a green outline if we have something pressed ---
            strokePaint.setColor(Color.argb(255, 10, 220, 10));
            if (pressedLayer != null) {
                canvas.drawLines(pressedLayer.getOutline(), strokePaint);
                if (!rotating) {
                    drawControls(canvas);
                }
                drawRotateGuide(canvas);
            } else {
                activity.setOptionVisibility("all", false);
            }

            //--- or, draw the white outline if a layer is selected but not pressed ---
            strokePaint.setColor(Color.WHITE);
            boolean drawLayerGuideLines = false;
            if (pressedLayer == null && selectedLayer != null) {
                canvas.drawLines(selectedLayer.getOutline(), strokePaint);
                drawLayerGuideLines = true;

                // Text layers offer editing; any other layer offers flip and filter instead.
                if (selectedLayer.layerType == PasteLayer.TYPE_TEXT) { //ADD TEXT OPTION IF TEXT LAYER
                    activity.setOptionVisibility("delete", true);
                    activity.setOptionVisibility("copy", true);
                    activity.setOptionVisibility("edit", true);
                } else {
                    activity.setOptionVisibility("delete", true);
                    activity.setOptionVisibility("copy", true);
                    activity.setOptionVisibility("flip", true);
                    activity.setOptionVisibility("filter", true);
                }
                drawControls(canvas);
            } else {
                activity.setOptionVisibility("all", false);
            }

            //--- cover anything that's outside the image bounds (from matrix transforms) ---
            canvas.clipRect(clipBounds, Region.Op.DIFFERENCE);
            // On API 18 and lower the outside area is drawn with transparent, on newer versions
            // with black.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                canvas.drawColor(Color.TRANSPARENT);
            } else {
                canvas.drawColor(Color.BLACK);
            }

            //--- draw our guide lines again over the covered area ---
            if (pressedLayer != null) {
                strokePaint.setColor(Color.argb(255, 10, 220, 10));
                canvas.drawLines(pressedLayer.getOutline(), strokePaint);

                if (!rotating) {
                    drawControls(canvas);
                }
                drawRotateGuide(canvas);
            } else if (drawLayerGuideLines) {
                canvas.drawLines(selectedLayer.getOutline(), strokePaint);
                drawControls(canvas);
            }
        }
    }

    /**
     * While a small layer is lifted, marks its center with a dot and draws a line from it to the
     * finger.
     */
    private void drawRotateGuide(Canvas canvas) {
        if (rotating) {
            currentCenter = pressedLayer.getCenter();

            canvas.drawCircle(currentCenter.x, currentCenter.y, 3.0f, anchorPaint);
            canvas.drawLine(currentCenter.x, currentCenter.y, lastTouchX, lastTouchY, guidePaint);
        }
    }

    /**
     * Draws the handle circle at the control layer's handle point and the scale icon on top of it.
     * The icon is turned to the angle of the layer's top edge, from top-left to top-right, so it
     * rotates with the layer. save and restore keep the icon matrix from affecting later drawing.
     */
    private void drawControls(Canvas canvas) {
        if ((selectedLayer != null) || (pressedLayer != null)) {

            if (pressedLayer != null) {
                controlLayer = pressedLayer;
            } else {
                controlLayer = selectedLayer;
            }

            currentCenter = controlLayer.getHandlePoint();

            canvas.drawCircle(currentCenter.x, currentCenter.y, circleRadius, iconPaint);

            float currentAngle = angleBetween(controlLayer.getTopLeft().x, controlLayer.getTopLeft().y, controlLayer.getTopRight().x, controlLayer.getTopRight().y);

            canvas.save();
            canvas.concat(controlLayer.getIconMatrix(scaleIcon, currentAngle));
            scaleIcon.setBounds(iconBounds);
            scaleIcon.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * The bitmap is kept as baseBitmap, which confirmSave hands to the save task.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.baseBitmap = bitmap;
    }

    /**
     * Scans from the end of the list so the topmost layer under the point wins, then moves it to
     * the end so it becomes the live-drawn top layer. With [A, B, C] and a touch over A only, the
     * list becomes [B, C, A]; if the touch is over A and C, C is returned and the order stays.
     * Returns null when no layer contains the point.
     */
    private PasteLayer takeLayerAt(float x, float y) {
        PasteLayer result = null;
        int count = layers.size();

        for (int a = count - 1; a >= 0; a--) {
            if (layers.get(a).contains(x, y)) {
                result = layers.get(a);
                moveLayerToTop(layers, a);
                break;
            }
        }
        return result;
    }

    /**
     * Requires a selected text layer. Opens the text editor with its current text settings and the
     * activity's image URI, using request code 2.
     */
    public void openTextEditor() {
        Intent startIntent = new Intent(context, AddTextActivity.class);
        TextLayerItem textItem = selectedLayer.textItem;
        startIntent.putExtra("imageURI", activity.imageUri);
        startIntent.putExtra("type", 1);
        startIntent.putExtra("text", textItem.text);
        startIntent.putExtra("textAlign", textItem.textAlign);
        startIntent.putExtra("textFont", textItem.textFont);
        startIntent.putExtra("textColor", textItem.textColor);
        startIntent.putExtra("borderColor", textItem.borderColor);
        startIntent.putExtra("strokeWidth",textItem.strokeWidth );
        activity.startActivityForResult(startIntent, 2);
    }

    /**
     * Requires a selected layer.
     */
    public void flipSelectedLayer() {
        selectedLayer.flip();
        invalidate();
    }

    /**
     * Bubbles the element at index to the end by adjacent swaps, keeping the others in order:
     * index 0 of [A, B, C] gives [B, A, C] and then [B, C, A].
     */
    private void moveLayerToTop(List<PasteLayer> pieces, int index) {
        while (index < pieces.size() - 1) {
            PasteLayer temp = pieces.get(index);
            pieces.set(index, pieces.get(index + 1));
            pieces.set(index + 1, temp);
            index++;
        }
    }

    /**
     * After the removal the new top layer is selected, or nothing if the list is empty. The cache
     * is rebuilt because the removed layer may be baked into it and the new top layer must come
     * out of it.
     */
    public void removeSelectedLayer() {
        layers.remove(selectedLayer);
        activity.setOptionVisibility("all", false);
        if (layers.size() > 0) {
            selectedLayer = layers.get(layers.size() - 1);
        } else {
            selectedLayer = null;
        }

        redrawLayers();
        invalidate();
    }

    /**
     * Empties the list, so the selection always ends up null, and the rebuild leaves the cache
     * blank.
     */
    public void clearLayers() {
        layers.clear();
        activity.setOptionVisibility("all", false);
        if (layers.size() > 0) {
            selectedLayer = layers.get(layers.size() - 1);
        } else {
            selectedLayer = null;
        }

        redrawLayers();
        invalidate();
    }

    /**
     * The copy is built from the selected layer, placed on top and selected in its place.
     */
    public void duplicateSelectedLayer() {
        addEmojiLayer(selectedLayer);
    }

    /**
     * Asks before saving. On yes, the selected layer is drawn into the cache and the selection
     * cleared so no outline or handle shows, the panels are hidden, and SaveImageTask renders from
     * baseBitmap and the layer list.
     */
    public void confirmSave() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        drawLayer(selectedLayer);
                        selectedLayer = null;
                        activity.hideAllPanels();
                        new SaveImageTask().execute(baseBitmap);
                        invalidate();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.confirm_save_image))
                .setPositiveButton(context.getString(R.string.dialog_yes), dialogClickListener)
                .setNegativeButton(context.getString(R.string.dialog_keep_editing), dialogClickListener).show().setCancelable(true);
    }

    /**
     * Asks before removing every layer; yes runs clearLayers.
     */
    public void confirmClearAll() {
        DialogInterface.OnClickListener clearClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        clearLayers();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        final android.support.v7.app.AlertDialog.Builder clearDBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        clearDBuilder.setMessage(context.getString(R.string.confirm_remove_all_image_layer_paste))
                .setPositiveButton(context.getString(R.string.dialog_yes), clearClickListener)
                .setNegativeButton(context.getString(R.string.dialog_no), clearClickListener).show().setCancelable(true);
    }

    /**
     * Asks before removing the selected layer; onTouch calls this on a double tap.
     */
    public void confirmRemoveSelected() {
        DialogInterface.OnClickListener clearClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        removeSelectedLayer();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        final android.support.v7.app.AlertDialog.Builder removeDBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        removeDBuilder.setMessage(context.getString(R.string.confirm_remove_image_layer_paste))
                .setPositiveButton(context.getString(R.string.dialog_yes), clearClickListener)
                .setNegativeButton(context.getString(R.string.dialog_no), clearClickListener).show().setCancelable(true);
    }

    /**
     * Turns touch events into changes to the pressed layer's currentMatrix, always rebuilt from
     * savedMatrix so movement does not add up across events. A press on the selected layer's
     * handle starts mode 3 and returns early, a press on a layer starts a drag, a second finger
     * starts a pinch, and releases commit the selection. Every path returns false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                // The handle is checked before the layers, so it wins even when another layer lies
                // under it. This branch returns before the matrix sync and invalidate below.
                if ((selectedLayer != null) && isOnHandle(event)) {
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    lastPoint.set(event.getX(), event.getY());
                    pointerCoords = null;

                    touchMode = 3;

                    pressedLayer = selectedLayer;
                    pivot = pressedLayer.getPivot();

                    initialDistance = distanceBetween(pivot.x, pivot.y, lastTouchX, lastTouchY);
                    initialAngle = angleBetween(pivot.x, pivot.y, lastTouchX, lastTouchY);
                    // savedMatrix is the base for every move of this gesture.
                    pressedLayer.savedMatrix.set(pressedLayer.currentMatrix);

                    return false;
                } else {
                    // A press that hits no layer clears pressedLayer and returns without
                    // redrawing.
                    pressedLayer = takeLayerAt(event.getX(), event.getY());
                    if (pressedLayer != null) {

                        if (selectedLayer != pressedLayer) {
                            // takeLayerAt has moved the pressed layer to the end, so the cache is
                            // rebuilt to take it out and put the layers now below it in.
                            redrawLayers();
                        }

                        pressedLayer.savedMatrix.set(pressedLayer.currentMatrix);
                        // Small layers are the ones lifted above the finger while held.
                        rotating = pressedLayer.isSmall();
                        if (rotating) {
                            rotateStartTime = SystemClock.uptimeMillis();
                            pressedLayer.currentMatrix.postTranslate(0, -150);
                            // The layer is lifted 150 px on the matrix that the sync at the end
                            // of onTouch shows, and dragged with the grab point 150 px below the
                            // finger. A touch at y 500 stores 650, so moving to y 520 translates
                            // by -130 and the layer shows above the finger.
                            lastPoint.set(event.getX(), event.getY() + 150);

                            lastTouchX = event.getX();
                            lastTouchY = event.getY();
                        } else {
                            lastPoint.set(event.getX(), event.getY());
                        }
                        touchMode = 1;
                        pointerCoords = null;
                    } else {
                        return false;
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // isDoubleTap only runs for a release of the last pointer, and it checks
                // pressedLayer against selectedLayer before the selection is updated below.
                if ((event.getPointerCount() == 1) && (isDoubleTap())) {
                    // Double tap asks to delete the layer
                    confirmRemoveSelected();
                }
                // The selection becomes whatever was pressed, including null.
                selectedLayer = pressedLayer;
                if (pressedLayer != null) {
                    if (event.getPointerCount() == 1) {

                        if (rotating) {
                            // A release within rotateHoldTime (440 ms) of the press moves the
                            // layer back down 150 px, so a quick tap leaves it in place.
                            // pressedLayer is cleared below and skips the sync at the end of
                            // onTouch, so both matrices move here.
                            if ((SystemClock.uptimeMillis() - rotateStartTime) < rotateHoldTime) {
                                pressedLayer.currentMatrix.postTranslate(0, 150);
                                pressedLayer.displayMatrix.postTranslate(0, 150);
                            }
                        }
                        pressedLayer = null;
                        touchMode = 0;
                        pointerCoords = null;
                        rotating = false;
                    } else if (event.getPointerCount() == 2) {

                        pressedLayer.savedMatrix.set(pressedLayer.currentMatrix);

                        int remainingPointerIndex = event.getActionIndex() == 0 ? 1 : 0;
                        lastPoint.set(event.getX(remainingPointerIndex), event.getY(remainingPointerIndex));
                        touchMode = 1;
                        pointerCoords = null;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (pressedLayer != null) {

                    // A lifted layer's rotate guide follows the finger.
                    if (rotating) {
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                    }

                    // Scale and rotate about the pivot by the change since the handle press. If
                    // the distance to the pivot goes from 100 to 150 and the angle from 30° to
                    // 45°, the layer is scaled by 1.5 and turned by 15°.
                    if (touchMode == 3) {

                        float d = distanceBetween(pivot.x, pivot.y, event.getX(), event.getY());
                        float ang = angleBetween(pivot.x, pivot.y, event.getX(), event.getY());
                        pressedLayer.currentMatrix.set(pressedLayer.savedMatrix);
                        pressedLayer.currentMatrix.postScale(d / initialDistance, d / initialDistance, pivot.x, pivot.y);
                        pressedLayer.currentMatrix.postRotate(ang - initialAngle, pivot.x, pivot.y);

                    } else if (touchMode == 1) {
                        // Moves the layer by the offset of pointer 0 from lastPoint, which is
                        // where the drag was last based.
                        pressedLayer.currentMatrix.set(pressedLayer.savedMatrix);
                        float dx1 = event.getX(0) - lastPoint.x;
                        float dy1 = event.getY(0) - lastPoint.y;

                        pressedLayer.currentMatrix.postTranslate(dx1, dy1);

                    } else if (touchMode == 2) {
                        // The layer is scaled by spacing over initialPinchDistance about the
                        // previous midpoint, and then moved by how far the midpoint has travelled
                        // since the pinch began. Going from 200 px apart to 300 px apart gives a
                        // scale of 1.5.
                        float pinchDistance = pinchSpacing(event);
                        if (pinchDistance > minPinchDistance) {

                            pressedLayer.currentMatrix.set(pressedLayer.savedMatrix);

                            float pinchScale = pinchDistance / initialPinchDistance;
                            pressedLayer.currentMatrix.postScale(pinchScale, pinchScale, midPoint.x, midPoint.y);

                            midPoint = midpointOf(midPoint, event);

                            float dx2 = midPoint.x - lastPoint.x;
                            float dy2 = midPoint.y - lastPoint.y;
                            pressedLayer.currentMatrix.postTranslate(dx2, dy2);
                        }

                        // Rotates by the change in the two pointers' angle. The center is
                        // estimated as the matrix translation plus half the bitmap size times
                        // MSCALE_X; half the width uses integer division. With translation x 100,
                        // width 200 and scale 1, the center x is 200.
                        if ((pointerCoords != null) && (event.getPointerCount() == 2)) {
                            currentRotation = rotationAngle(event);

                            float deltaAngle = currentRotation - initialRotation;

                            float[] matrixBuffer = new float[9];
                            pressedLayer.currentMatrix.getValues(matrixBuffer);

                            float tx = matrixBuffer[Matrix.MTRANS_X], ty = matrixBuffer[Matrix.MTRANS_Y];
                            float scale = matrixBuffer[Matrix.MSCALE_X];
                            float centerX = pressedLayer.bitmap.getWidth() / 2 * scale;
                            float centerY = pressedLayer.bitmap.getHeight() / 2 * scale;
                            tx += centerX;
                            ty += centerY;
                            pressedLayer.currentMatrix.postRotate(deltaAngle, tx, ty);
                        }
                    }
                }

                break;


            case MotionEvent.ACTION_POINTER_DOWN:
                if (pressedLayer != null) {
                    // lastPoint starts at the newest pointer. When the fingers are more than 10 px
                    // apart, the pinch is based on the current matrix and their midpoint;
                    // otherwise touchMode stays as it was.
                    lastPoint.set(event.getX(event.getPointerCount() - 1), event.getY(event.getPointerCount() - 1));
                    initialPinchDistance = pinchSpacing(event);
                    if (initialPinchDistance > minPinchDistance) {

                        pressedLayer.savedMatrix.set(pressedLayer.currentMatrix);
                        midPoint = midpointOf(midPoint, event);
                        lastPoint.set(midPoint.x, midPoint.y);

                        touchMode = 2;
                    }
                    // Records the first two pointers' positions, which also marks that two-finger
                    // rotation may run, and stores their starting angle.
                    pointerCoords = new float[4];
                    pointerCoords[0] = event.getX(0);
                    pointerCoords[1] = event.getX(1);
                    pointerCoords[2] = event.getY(0);
                    pointerCoords[3] = event.getY(1);
                    initialRotation = rotationAngle(event);
                }
                break;

        }

        // While a layer is pressed, its displayMatrix follows currentMatrix after every event that
        // reaches this point.
        if (pressedLayer != null) {
            pressedLayer.displayMatrix.set(pressedLayer.currentMatrix);
        }

        invalidate();

        return false;
    }

    /**
     * Clears the cache and draws every layer but the last, which onDraw draws live. Before the
     * view has a size there is no cache and nothing is done.
     */
    private void redrawLayers() {
        if (this.ensureLayerCanvas()) {

            this.layerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for (int i = 0; i < layers.size() - 1; i++) {
                layers.get(i).draw(this.layerCanvas);
            }
        }
    }

    /**
     * Adds only the layer just below the top to the cache without clearing it, as needed right
     * after a layer is appended: with three layers it draws index 1. With fewer than two layers it
     * does nothing.
     */
    private void drawSecondLastLayer() {
        if (this.ensureLayerCanvas()) {

            int i = layers.size() - 2;
            if ((i >= 0) && (layers.get(i) != null)) {
                layers.get(i).draw(this.layerCanvas);
            }
        }
    }

    /**
     * Draws one layer onto the cache; a null layer is skipped.
     */
    private void drawLayer(PasteLayer layer) {
        if (this.ensureLayerCanvas()) {
            if (layer != null) {
                layer.draw(this.layerCanvas);
            }
        }
    }

    /**
     * Creates the ARGB_8888 cache at the view's size the first time the view has a positive width
     * and height. It returns false before layout so callers skip drawing, and the bitmap is not
     * resized afterwards.
     */
    private boolean ensureLayerCanvas() {
        if ((this.layerBitmap == null)) {
            if ((this.getWidth() > 0) && (this.getHeight() > 0)) {
                this.layerBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
                this.layerCanvas = new Canvas(this.layerBitmap);
            }
        }

        return this.layerBitmap != null;
    }

    /**
     * Loads the selected layer's brightness, contrast and saturation into the activity's seek bars
     * and hides its toast text; it does nothing when no layer is selected.
     */
    public void updateAdjustmentBars() {
        if (selectedLayer != null) {
            activity.brightnessBar.setProgress(selectedLayer.getBrightness());
            activity.contrastBar.setProgress(selectedLayer.getContrast());
            activity.saturationBar.setProgress(selectedLayer.getSaturation());
            activity.hideToastText();
        }
    }

    /**
     * This setter and the two after it do nothing when no layer is selected.
     */
    public void setLastTouchedBitmapBrightness(float brightness) {// used for setting the last touched layers brightness values
        if (selectedLayer != null) {
            selectedLayer.setBrightness(brightness);
            invalidate();
        }
    }

    public void setLastTouchedBitmapContrast(float contrast) {// used for setting the last touched layers contrast values
        if (selectedLayer != null) {
            selectedLayer.setContrast(contrast);
            invalidate();
        }
    }

    public void setLastTouchedBitmapSaturation(float saturation) {// used for setting the last touched layers saturation values
        if (selectedLayer != null) {
            selectedLayer.setSaturation(saturation);
            invalidate();
        }
    }

    //----- based on two points, return the angle between them -----
    protected float angleBetween(float centerX, float centerY, float anchorX, float anchorY) {
        // Gives the direction in degrees, from -180 to 180, of the vector from anchor to center. A
        // center at (0, 0) and an anchor at (10, 0) give atan2(0, -10), which is 180°.
        return (float) Math.toDegrees(Math.atan2(centerY - anchorY, centerX - anchorX));
    }

    //----- based on two points, return the distance between them -----
    protected float distanceBetween(float centerX, float centerY, float anchorX, float anchorY) {
        // Computed in double and returned as float.
        double dx = centerX - anchorX;
        double dy = centerY - anchorY;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    //----- check if the motion event was within our double tap interval -----
    private boolean isDoubleTap() {
        // The first release arms the check and records its time. A second release within 220 ms
        // disarms it and counts only if the pressed and selected layers are the same non-null
        // layer. A release at 1000 ms followed by one at 1150 ms counts; one at 1300 ms instead
        // re-arms with the new time.
        boolean secondTap = false;

        if ((awaitingDoubleTap) && ((System.currentTimeMillis() - lastTapTime) <= doubleTapInterval)) {
            secondTap = true;
            awaitingDoubleTap = false;

            if ((pressedLayer == null) || (selectedLayer == null) || (selectedLayer != pressedLayer)) {
                secondTap = false;
            }
        } else {
            awaitingDoubleTap = true;
            lastTapTime = System.currentTimeMillis();
        }

        return secondTap;
    }

    //--- multi-touch functions ---
    private float pinchSpacing(MotionEvent event) {
        // Spacing between pointers 0 and 1, so the event must hold at least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the midpoint of pointers 0 and 1 into the given point and returns that same object,
     * so midPoint is reused and not reallocated.
     */
    private PointF midpointOf(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
        return point;
    }

    private float rotationAngle(MotionEvent event) {
        // Angle in degrees of the vector from pointer 1 to pointer 0, from -180 to 180.
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Renders and saves the final image off the UI thread. onPreExecute shows a progress dialog
     * that cannot be cancelled, doInBackground builds and writes the image, and onPostExecute
     * dismisses the dialog and reports the result.
     */
    private class SaveImageTask extends AsyncTask<Bitmap, Object, Object> {

        /**
         * Set to true only once the PNG has been written; showResult reads it to choose between
         * success and failure.
         */
        Boolean saved;
        private Paint filterPaint;
        ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Bitmap... arg0) {
            return renderAndSave(arg0);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Bitmap) result);
        }

        @Override
        protected void onPreExecute() {
            this.saved = false;
            this.filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            //filter paint for smoother scaling
            this.filterPaint.setFilterBitmap(true);

            progressDialog = new ProgressDialog(context, R.style.ProgressBar);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getResources().getString(R.string.progress_saving_paste_image));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        /**
         * Works at the photo's own resolution. A mutable ARGB_8888 copy of the base is made, the
         * base is drawn onto it with an identity matrix, and each layer is drawn with the
         * on-screen image matrix values passed in. The result is returned whether or not the write
         * succeeds, and null comes back only when no base bitmap was given.
         */
        protected Bitmap renderAndSave(Bitmap... args) {

            //---------- Build the final image ----------
            Bitmap result = null;
            if (args[0] != null) {
                Bitmap mainImage = args[0];

                //create our final image bitmap
                result = mainImage.copy(Bitmap.Config.ARGB_8888, true);
                Canvas c = new Canvas(result);

                //create a blank matrix for drawing the main image to the final photo
                //****(so that it doesn't draw it scaled or translated, like it does on screen)****
                Matrix originalScaleMatrix = new Matrix();

                //first, draw the main image
                c.drawBitmap(mainImage, originalScaleMatrix, this.filterPaint);

                //now, go through our layers and draw them
                for (PasteLayer piece : layers) {
                    // Layers are drawn in list order, so the top layer on screen is also on top in
                    // the file.
                    piece.draw(c, matrixValues);
                }

                //----- save our modified image -----
                String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        getContext().getString(R.string.paste_directory);
                // Missing directories are created first; if that fails, opening the stream throws
                // and the save is marked failed.
                File savePathFile = new File(savePath);

                //create the save directory if necessary
                if (!savePathFile.exists()) {
                    savePathFile.mkdirs();
                }

                //generate a filename based on the time
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                // The name carries the time to the second, so two saves within the same second
                // produce the same name and the later write replaces the file.
                String newDate = dateFormat.format(new Date());
                File newFile = new File(savePath, getContext().getString(R.string.photo_paste_name) + newDate + ".png");
                try {
                    //write our file
                    try (FileOutputStream out = new FileOutputStream(newFile)) {
                        // try-with-resources closes the stream even when compress or flush throws;
                        // any exception leaves saved false.
                        result.compress(Bitmap.CompressFormat.PNG, imageQuality, out);
                        out.flush();
                    }

                    this.saved = true;
                } catch (NullPointerException npe) {
                    this.saved = false;
                } catch (Exception e) {
                    this.saved = false;
                }

                //ask the media scanner to pick up the file, if we saved it
                if (this.saved) {
                    try {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(newFile);
                        mediaScanIntent.setData(contentUri);
                        getContext().sendBroadcast(mediaScanIntent);
                    } catch (NullPointerException npe) {
                        // the file is already saved, a failed scan request is ignored
                    } catch (Exception e) {
                        // the file is already saved, a failed scan request is ignored
                    }
                }
            }
            //---------- Building of final image complete ----------

            return result;
        }

        /**
         * On success it also inserts the bitmap into MediaStore and passes the returned URI to
         * FinalPasteActivity as "finalURI"; otherwise it shows a failure toast.
         */
        protected void showResult(Bitmap result) {
            progressDialog.dismiss();
            if (this.saved && result != null) {
                Toast.makeText(context, getResources().getString(R.string.notice_success_save_paste_photo), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(context, FinalPasteActivity.class);
                intent.putExtra("finalURI", Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), result, "Title", null)));
                context.startActivity(intent);
                syncActivity();
            } else {
                Toast.makeText(context, getResources().getString(R.string.notice_failed_save_paste_photo), Toast.LENGTH_LONG).show();
            }
        }
    }

}
