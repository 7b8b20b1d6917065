/*
 * A custom view lets the user trace a closed outline over a photo with one finger, pan and
 * pinch-zoom the photo with two, and then save a feathered cut-out as a PNG. The constructor keeps
 * the loaded bitmap and a mutable copy. The first onSizeChanged runs setup, which fits the copy to
 * the view and builds the paints and the magnifier shader. onTouch either records stroke points
 * into the static points list or updates matrix and displayMatrix for pan and zoom, and onDraw
 * redraws the image, the dashed path and the magnifier from that shared state. Closing the loop
 * leads through two dialogs to SaveCutTask, which writes FeatherPreview's result bitmap and then
 * navigates away.
 */
package com.misaza.cupace.customview;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cutpaste.makeup.photo.R;
import com.misaza.cupace.activity.AdvanceEditActivity2;
import com.misaza.cupace.activity.CutFaceActivity;
import com.misaza.cupace.activity.MainActivity;
import com.misaza.cupace.config.AppConfig;
import com.misaza.cupace.model.LayerPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CutFaceView extends View implements View.OnTouchListener {
    /**
     * Outline points in unzoomed view coordinates: addPoint strips the displayMatrix zoom and pan,
     * and onDraw reapplies them through pathMatrix.
     */
    public static List<LayerPoint> points;
    /**
     * Undo snapshots, pushed on each ACTION_DOWN and by closePath, and popped by undo.
     */
    public static List<List<LayerPoint>> history;
    /**
     * Set in showFinalCutDialog to the smaller of the scaled-to-original width and height ratios.
     */
    public static float previewScale;
    // scaling the actual image to fit the screen
    public static float fitScale;

    /**
     * Scale that maps scaledBitmap onto the view, from onSizeChanged; after setup has fitted the
     * bitmap, this is usually close to 1.
     */
    public static float viewScale;
    /**
     * Centering offsets, in view pixels, of the fitted image, used with viewScale to build
     * baseMatrix.
     */
    public static float offsetX;
    public static float offsetY;
    /**
     * Size of the last bitmap passed to scaleBitmap, before scaling.
     */
    public static int sourceWidth;
    public static int sourceHeight;
    private SharedPreferences prefs;
    private int imageQuality;
    private boolean showGlassCut;
    private boolean multiTouch;
    private BitmapDrawable diamondPattern;
    private int dotColor;
    /**
     * Cached values of displayMatrix. Index 0 and 4 hold the x and y scale, and 2 and 5 the
     * translation, per android.graphics.Matrix.
     */
    private float[] currentMatrixValues = new float[9];
    /**
     * Image transform used by onDraw. It starts as viewScale plus centering offset, and in zoom
     * mode it is overwritten with matrix.
     */
    private Matrix baseMatrix;
    /**
     * Cached values of matrix, read by the cut-mode hit test in onTouch and by the zoom clamp.
     */
    private float[] baseMatrixValues = new float[9];
    private Matrix magnifierMatrix;
    private Matrix magnifierShaderMatrix;
    private Bitmap magnifierBitmap;
    private Canvas magnifierCanvas;
    private Paint magnifierPathPaint;
    public boolean isDrawingEnabled = true;
    private Matrix inverseMatrix;
    private boolean advanceEdit = false;
    private int magnifierRadius;
    private float magnifierX;
    private float magnifierY;
    private float magnifierBorder;
    private Matrix pathMatrix;
    public int bitmapWidth;
    public int bitmapHeight;
    public int viewWidth;
    public int viewHeight;
    /**
     * Set after showFinalCutDialog recycles magnifierBitmap, so that the next magnifier draw
     * allocates a new one first.
     */
    public boolean needsMagnifierRebuild;
    FeatherPreview featherPreview;
    public Uri imageUri;
    LayerPoint tempPoint;
    // last user point while slide
    private LayerPoint lastPoint = null;
    // true when lastPoint assigned
    private boolean hasLastPoint = false;
    // true if user is drawing now
    private boolean isDrawing = false;
    // true once setup has run
    private boolean sizeInitialized = false;
    // end point when drawing
    LayerPoint endPoint = null;
    // current touched point
    LayerPoint touchPoint = null;
    /**
     * Initial feather amount handed to FeatherPreview and the seek bar.
     */
    private int featherLevel = 10;
    Context context;
    public int mode = CutFaceActivity.MODE_CUT;
    /**
     * matrix carries the full image transform (fit plus zoom and pan), while displayMatrix carries
     * only the zoom and pan, starting from identity. Both receive the same post-operations.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private Matrix displayMatrix = new Matrix();
    private Matrix savedDisplayMatrix = new Matrix();
    /**
     * 0 means no gesture, 1 a one-finger drag and 2 a pinch zoom.
     */
    private int touchMode = 0;
    private Paint cutPaint;
    private Bitmap scaledBitmap; // resized image
    private Bitmap originalBitmap; // loaded image
    private Paint magnifierPaint;
    private Paint magnifierPathLayerPaint;
    private BitmapShader magnifierShader;
    private PointF dragStart = new PointF();
    private PointF midPoint = new PointF();
    private float oldDistance = 1.0f;
    private float oldAngle = 0;
    private float lastAngle = 0;
    private float[] pointerCoords = null;

    public CutFaceView(Context context, Bitmap bitmap, Uri imageUri) {
        super(context);
        this.context = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.imageUri = imageUri;
        try {
            // A mutable copy is drawn on screen and later replaced in setup by its fitted version;
            // the original bitmap is kept at full size for the final cut. If the copy runs out of
            // memory, the activity is finished.
            scaledBitmap = bitmap.copy(bitmap.getConfig(), true);
            originalBitmap = bitmap;
        } catch (java.lang.OutOfMemoryError e) {
            e.printStackTrace();
            ErrorLogger.log("error on first load image", e);
            Toast.makeText(context, context.getString(R.string.error_load_image), Toast.LENGTH_SHORT).show();
            ((Activity) context).finish();
        }
        mode = CutFaceActivity.MODE_CUT;
    }

    /**
     * Runs once, from the first onSizeChanged that sees a bitmap. It reads preferences, fits
     * scaledBitmap to the view, resets the static path and history, and prepares every paint and
     * matrix that onDraw and onTouch later use.
     */
    private void setup(int w, int h) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The stored string must parse as an integer, or parseInt throws.
        imageQuality = Integer.parseInt(prefs.getString("image_quality", "90"));
        showGlassCut = prefs.getBoolean("show_glass_cut", true);
        diamondPattern = new BitmapDrawable(getResources(),
                BitmapFactory.decodeResource(getResources(), R.drawable.diagmonds));

        // The arguments go in as (h, w) to match scaleBitmap's (targetHeight, targetWidth) order.
        this.scaledBitmap = scaleBitmap(scaledBitmap, h, w);
        sizeInitialized = true;
        diamondPattern.setBounds(0, 0, viewWidth, viewHeight);
        diamondPattern.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);

        dotColor = prefs.getInt("color_cut_dot", Color.WHITE);

        cutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cutPaint.setStyle(Paint.Style.STROKE);
        float[] intervals = new float[]{10.0f, 20.0f};
        cutPaint.setPathEffect(new DashPathEffect(intervals, 0));
        cutPaint.setStrokeJoin(Paint.Join.ROUND);
        cutPaint.setStrokeCap(Paint.Cap.ROUND);
        cutPaint.setAntiAlias(true);
        cutPaint.setStrokeWidth(8.0f);
        cutPaint.setColor(dotColor);

        setOnTouchListener(this);

        // Fresh lists replace the static ones, so a new view never inherits an earlier outline or
        // undo stack.
        points = new ArrayList<LayerPoint>();
        history = new ArrayList<List<LayerPoint>>();
        magnifierMatrix = new Matrix();
        magnifierShaderMatrix = new Matrix();
        magnifierBorder = 1;

        Bitmap tempMagnifyingBitmap = null;

        try {
            // The shader source is the fitted image with one border pixel on every side. The black
            // fill left around the drawn image forms the magnifier's frame.
            tempMagnifyingBitmap = Bitmap.createBitmap(scaledBitmap.getWidth() + Math.round(magnifierBorder * 2),
                    scaledBitmap.getHeight() + Math.round(magnifierBorder * 2), scaledBitmap.getConfig());
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log("error create tempMagnifyingBitmap", e);
            ((Activity) context).finish();
        }

        Canvas tempCanvas = new Canvas(tempMagnifyingBitmap);
        Paint tempPaint = new Paint();
        Matrix tempMatrix = new Matrix();
        tempMatrix.postTranslate(magnifierBorder, magnifierBorder);
        tempCanvas.drawColor(Color.BLACK); // border color
        tempCanvas.drawBitmap(scaledBitmap, tempMatrix, tempPaint);
        // CLAMP repeats the edge pixels, which are the black border, wherever the lens looks past
        // the image.
        magnifierShader = new BitmapShader(tempMagnifyingBitmap, TileMode.CLAMP, TileMode.CLAMP);

        magnifierPaint = new Paint();
        magnifierPaint.setShader(magnifierShader);

        magnifierPathLayerPaint = new Paint();
        magnifierPathLayerPaint.setShader(magnifierShader);

        magnifierPathPaint = new Paint();
        magnifierPathPaint.setStyle(Paint.Style.STROKE);
        float[] intervals2 = new float[]{10.0f, 20.0f};
        magnifierPathPaint.setPathEffect(new DashPathEffect(intervals2, 0));
        magnifierPathPaint.setStrokeJoin(Paint.Join.ROUND);
        magnifierPathPaint.setStrokeCap(Paint.Cap.ROUND);
        magnifierPathPaint.setAntiAlias(true);
        magnifierPathPaint.setStrokeWidth(8.0f);
        magnifierPathPaint.setColor(dotColor);

        baseMatrix = new Matrix();
        inverseMatrix = new Matrix();
        pathMatrix = new Matrix();

        hasLastPoint = false;
    }

    /**
     * Scales uniformly by the smaller of the two target ratios, so the whole image fits. For
     * example, 2000x1000 into 1080x1920 gives ratios 0.54 and 1.92, so fitScale is 0.54 and the
     * result is 1080x540. The source size and fitScale are left in the static fields as a side
     * effect.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int targetHeight, int targetWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        sourceWidth = width;
        sourceHeight = height;

        float scaleWidth = ((float) targetWidth) / width;
        float scaleHeight = ((float) targetHeight) / height;

        Matrix matrix = new Matrix();

        if (scaleWidth < scaleHeight) {
            fitScale = scaleWidth;
        } else {
            fitScale = scaleHeight;
        }

        matrix.postScale(fitScale, fitScale);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recomputes the fit, centering offsets, lens radius and base transform from the new size.
        // Any zoom held in matrix is replaced by baseMatrix.
        super.onSizeChanged(w, h, oldw, oldh);

        if (scaledBitmap != null) {
            if (!sizeInitialized) {
                setup(w, h);
            }

            bitmapWidth = scaledBitmap.getWidth();
            bitmapHeight = scaledBitmap.getHeight();
            viewWidth = w;
            viewHeight = h;
            float scaleWidth = ((float) w) / bitmapWidth;
            float scaleHeight = ((float) h) / bitmapHeight;
            if (scaleWidth < scaleHeight) {
                viewScale = scaleWidth;
            } else {
                viewScale = scaleHeight;
            }
            // A landscape bitmap is centered vertically and any other bitmap horizontally. For
            // example, 1080x540 in a 1080x1920 view gives viewScale 1 and offsetY = (1920 - 540) /
            // 2 = 690.
            if (bitmapWidth > bitmapHeight) {
                offsetX = 0;
                offsetY = (h - scaledBitmap.getHeight() * viewScale) / 2f;
            } else {
                offsetX = (w - scaledBitmap.getWidth() * viewScale) / 2f;
                offsetY = 0;
            }

            // The lens radius is one sixth of the larger view side, so a 1080x1920 view gets 320.
            if (w > h) {
                magnifierRadius = w / 6;
            } else {
                magnifierRadius = h / 6;
            }

            // create new bitmap for magnifier with small width and height
            magnifierBitmap = Bitmap.createBitmap(Math.round(w / viewScale), Math.round(h / viewScale),
                    Bitmap.Config.ARGB_8888);
            magnifierCanvas = new Canvas(magnifierBitmap);
            // Scale first, then translate, so the offsets stay in view pixels and are not scaled.
            baseMatrix.reset();
            baseMatrix.postScale(viewScale, viewScale);
            baseMatrix.postTranslate(offsetX, offsetY);

            matrix.set(baseMatrix);
            matrix.getValues(baseMatrixValues);

            displayMatrix.getValues(currentMatrixValues);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until setup has built baseMatrix.
        if (scaledBitmap != null) {
            if (baseMatrix != null) {
                canvas.drawBitmap(scaledBitmap, baseMatrix, null);

                Path tempPath = new Path();

                // draw lines
                boolean isFirstLine = true;
                // The loop walks the points two at a time. Point 0 starts the path, each later
                // even index with a successor adds a quadratic curve with that point as control
                // and the next as end, and a trailing even index with no successor adds a straight
                // line and becomes endPoint.
                for (int i = 0; i < points.size(); i += 2) {
                    LayerPoint lastTempPoint = points.get(i);
                    if (isFirstLine) {
                        isFirstLine = false;
                        tempPath.moveTo(lastTempPoint.x, lastTempPoint.y);
                    } else if (i < points.size() - 1) {
                        LayerPoint tempPoint = points.get(i + 1);
                        tempPath.quadTo(lastTempPoint.x, lastTempPoint.y, tempPoint.x, tempPoint.y);
                    } else {
                        endPoint = points.get(i);
                        tempPath.lineTo(lastTempPoint.x, lastTempPoint.y);
                    }
                }

                // The points are stored without the zoom, so pathMatrix (a copy of displayMatrix)
                // moves the path onto the current zoomed image.
                tempPath.transform(pathMatrix);
                canvas.drawPath(tempPath, cutPaint);

                // The lens shows only while a cut stroke is in progress and the show_glass_cut
                // preference is on.
                if (isDrawing && (mode == CutFaceActivity.MODE_CUT) && showGlassCut) {
                    // draw magnifier glass
                    inverseMatrix.reset();
                    // This undoes the view fit, bringing the path into the coordinate space of
                    // magnifierBitmap.
                    inverseMatrix.postScale(1 / viewScale, 1 / viewScale);

                    tempPath.transform(inverseMatrix);
                    // The bitmap was recycled by showFinalCutDialog. The new one includes the
                    // border so it lines up with the image shader; if allocation fails, the
                    // activity is finished.
                    if (needsMagnifierRebuild) {
                        if (!magnifierBitmap.isRecycled()) {
                            magnifierBitmap.recycle();
                        }

                        try {
                            // create new bitmap
                            magnifierBitmap = Bitmap.createBitmap(
                                    Math.round(viewWidth / viewScale) + Math.round(magnifierBorder * 2),
                                    Math.round(viewHeight / viewScale) + Math.round(magnifierBorder * 2),
                                    Bitmap.Config.ARGB_8888);
                        } catch (java.lang.OutOfMemoryError e) {
                            e.printStackTrace();
                            ErrorLogger.log("error redrawing magnifying glass", e);

                            Glide.with(context.getApplicationContext()).onLowMemory();
                            Toast.makeText(context, R.string.error_while_drawing, Toast.LENGTH_SHORT)
                                    .show();
                            ((Activity) context).finish();
                        }

                        magnifierCanvas = new Canvas(magnifierBitmap);

                        needsMagnifierRebuild = false;
                    }

                    // Each frame draws the whole path again onto the same canvas; clearCut and
                    // undo replace the canvas with an empty one.
                    magnifierCanvas.drawPath(tempPath, magnifierPathPaint);

                    BitmapShader magnifierPathShader = new BitmapShader(magnifierBitmap, TileMode.CLAMP,
                            TileMode.CLAMP);
                    magnifierPathLayerPaint.setShader(magnifierPathShader);

                    magnifierMatrix.reset();
                    // Starting from the current image transform, the translation moves the touched
                    // pixel under the lens center. The border term, multiplied by the current
                    // zoom, cancels the one-pixel offset baked into the shader bitmap.
                    magnifierMatrix.set(matrix);
                    magnifierMatrix.postTranslate(-touchPoint.x + magnifierX - magnifierBorder
                            * currentMatrixValues[0], -touchPoint.y + magnifierY - magnifierBorder
                            * currentMatrixValues[4]);
                    magnifierPaint.getShader().setLocalMatrix(magnifierMatrix);
                    magnifierShaderMatrix.reset();
                    // The path layer uses viewScale instead of matrix because its bitmap was drawn
                    // at 1/viewScale.
                    magnifierShaderMatrix.postScale(viewScale, viewScale);
                    magnifierShaderMatrix.postTranslate(-touchPoint.x + magnifierX, -touchPoint.y
                            + magnifierY);
                    magnifierPathLayerPaint.getShader().setLocalMatrix(magnifierShaderMatrix);
                    // The image circle is drawn first and the path layer over it, then the white
                    // ring and center marker on top.
                    canvas.drawCircle(magnifierX, magnifierY, magnifierRadius, magnifierPaint);
                    canvas.drawCircle(magnifierX, magnifierY, magnifierRadius, magnifierPathLayerPaint);

                    Paint glassRingPaint = new Paint();
                    glassRingPaint.setStyle(Paint.Style.STROKE);
                    glassRingPaint.setStrokeWidth(8);
                    glassRingPaint.setColor(Color.WHITE);
                    canvas.drawCircle(magnifierX, magnifierY, magnifierRadius, glassRingPaint);

                    Paint glassCenterPaint = new Paint();
                    glassCenterPaint.setStyle(Paint.Style.STROKE);
                    glassCenterPaint.setColor(Color.WHITE);
                    glassCenterPaint.setStrokeWidth(4);

                    canvas.drawCircle(magnifierX, magnifierY, 6, glassCenterPaint);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Coordinates are truncated to whole pixels before any hit test or mapping.
        LayerPoint tempPoint = new LayerPoint();
        tempPoint.x = (int) event.getX();
        tempPoint.y = (int) event.getY();

        if (mode == CutFaceActivity.MODE_CUT) {
            // Cut input counts only inside the image rectangle given by baseMatrixValues
            // (translation plus size times scale). Touches outside stop the lens.
            if (tempPoint.x > baseMatrixValues[2]
                    && tempPoint.x < baseMatrixValues[2] + bitmapWidth * baseMatrixValues[0]
                    && tempPoint.y > baseMatrixValues[5]
                    && tempPoint.y < baseMatrixValues[5] + bitmapHeight * baseMatrixValues[4]) {
                // The lens goes to the half the finger is not in. A touch in the lower half of the
                // image puts it top-left, otherwise bottom-left; with radius 320 its center is 320
                // + 32 = 352 from the edges.
                if (tempPoint.y > offsetY + bitmapHeight * viewScale / 2f) {
                    magnifierX = magnifierRadius + magnifierRadius / 10;
                    magnifierY = magnifierRadius + magnifierRadius / 10;
                } else {
                    magnifierX = magnifierRadius + magnifierRadius / 10;
                    magnifierY = viewHeight - magnifierRadius - magnifierRadius / 10;
                }

                touchPoint = tempPoint;
                if (isDrawingEnabled) {
                    // The snapshot taken on ACTION_DOWN lets undo remove the whole stroke that
                    // follows.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // save current state
                        history.add(copyPoints(points));
                    }
                    // lastPoint is set only once, to the first recorded point, so this check skips
                    // later points that fall back near the start (once ten or more points exist).
                    if (hasLastPoint) {
                        if (!isCloseToStart(lastPoint, tempPoint)) {
                            addPoint(points, tempPoint);
                        }
                    } else {
                        addPoint(points, tempPoint);
                    }
                    if (!hasLastPoint) {
                        lastPoint = tempPoint;
                        hasLastPoint = true;
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_MOVE) {
                    isDrawing = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    endPoint = tempPoint;
                    // A release near the start closes the loop only when more than 12 points were
                    // recorded, so short scribbles are not closed.
                    if (isDrawingEnabled && points.size() > 12) {
                        if (isCloseToStart(lastPoint, endPoint)) {
                            closePath();
                        }
                    }
                    isDrawing = false;
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    isDrawing = false;
                }
                // A second finger turns the gesture into a move. The stroke the first finger just
                // began is undone and the activity is asked to switch to zoom mode.
                if (event.getPointerCount() == 2) {
                    ((CutFaceActivity) context).setMode(CutFaceActivity.MODE_ZOOM);
                    if (isDrawingEnabled) {
                        // This pops the snapshot pushed on ACTION_DOWN, removing the points the
                        // first finger added.
                        undo();
                    }
                    isDrawing = false;
                    multiTouch = true;
                }
            } else {
                isDrawing = false;
            }
        }

        // if zoom mode -> move
        if (mode == CutFaceActivity.MODE_ZOOM) {
            // Masking strips the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP are
            // matched for any finger.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Moves and zooms are applied to the state saved here, so each ACTION_MOVE
                    // sets the total change since the gesture began instead of adding to the last
                    // event.
                    savedMatrix.set(matrix);
                    savedDisplayMatrix.set(displayMatrix);
                    dragStart.set(event.getX(), event.getY());
                    touchMode = 1;
                    pointerCoords = null;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    touchMode = 0;
                    pointerCoords = null;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDistance = spacing(event);
                    // Fingers 10 pixels apart or less would give an unstable ratio, so zooming
                    // starts only above that spacing.
                    if (oldDistance > 10f) {
                        savedMatrix.set(matrix);
                        savedDisplayMatrix.set(displayMatrix);
                        setMidPoint(midPoint, event);
                        touchMode = 2;
                    }

                    pointerCoords = new float[4];
                    // save points
                    pointerCoords[0] = event.getX(0);
                    pointerCoords[1] = event.getX(1);
                    pointerCoords[2] = event.getY(0);
                    pointerCoords[3] = event.getY(1);
                    oldAngle = angle(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1) {
                        // ------- MOVING -------
                        matrix.set(savedMatrix);
                        displayMatrix.set(savedDisplayMatrix);

                        float x = event.getX() - dragStart.x;
                        float y = event.getY() - dragStart.y;

                        matrix.postTranslate(x, y);
                        displayMatrix.postTranslate(x, y);
                    } else if (touchMode == 2) {
                        // ------- ZOOMING -------

                        float newDistance = spacing(event);
                        if (newDistance > 10f) {
                            matrix.set(savedMatrix);
                            displayMatrix.set(savedDisplayMatrix);
                            // The ratio of finger spacings since the pinch began scales both
                            // matrices around the finger midpoint.
                            float scale = (newDistance / oldDistance);
                            matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            displayMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            matrix.getValues(baseMatrixValues);
                            displayMatrix.getValues(currentMatrixValues);
                            // The displayMatrix zoom is clamped to between 0.5x and 25x, and
                            // matrix to the same range times viewScale. For example, a computed
                            // zoom of 0.4 gets a further 0.5 / 0.4 = 1.25, bringing it back to
                            // 0.5.
                            if (currentMatrixValues[0] <= 0.5f) {
                                // bring image to minimum 50%
                                matrix.postScale(viewScale * 0.5f / baseMatrixValues[0], viewScale * 0.5f
                                        / baseMatrixValues[4], midPoint.x, midPoint.y);
                                displayMatrix.postScale(0.5f / currentMatrixValues[0], 0.5f
                                        / currentMatrixValues[4], midPoint.x, midPoint.y);
                            } else if (currentMatrixValues[0] >= 25f) {
                                // bring image to max 25x
                                matrix.postScale(viewScale * 25.0f / baseMatrixValues[0], viewScale * 25.0f
                                        / baseMatrixValues[4], midPoint.x, midPoint.y);
                                displayMatrix.postScale(25.0f / currentMatrixValues[0], 25.0f
                                        / currentMatrixValues[4], midPoint.x, midPoint.y);
                            }
                        }
                        if (pointerCoords != null) {
                            if (event.getPointerCount() == 2) {
                            }
                        }
                    }
                    break;
            }

            // Copying the result into baseMatrix and pathMatrix lets onDraw and the cut-mode hit
            // test follow the new view.
            baseMatrix.set(matrix);
            pathMatrix.set(displayMatrix);
            matrix.getValues(baseMatrixValues);
            displayMatrix.getValues(currentMatrixValues);
        }
        invalidate();
        return true;
    }

    // copy point list
    private List<LayerPoint> copyPoints(List<LayerPoint> points) {
        // Only the list is new; it holds the same LayerPoint objects as the source.
        List<LayerPoint> newPoints = new ArrayList<LayerPoint>(points.size());

        for (LayerPoint point : points) {
            newPoints.add(point);
        }

        return newPoints;
    }

    /**
     * Inverts the scale and translation of displayMatrix to store the point in unzoomed
     * coordinates. For example, at zoom 2 with translation 100, a touch at x = 300 is stored as
     * (300 - 100) / 2 = 100. The point is dropped if either scale is zero.
     */
    private void addPoint(List<LayerPoint> points, LayerPoint point) {
        // transform point X Y by scale (zoom level)
        displayMatrix.getValues(currentMatrixValues);
        if (currentMatrixValues[0] != 0 && currentMatrixValues[4] != 0) {
            tempPoint = new LayerPoint();
            tempPoint.x = (point.x - currentMatrixValues[2]) / currentMatrixValues[0];
            tempPoint.y = (point.y - currentMatrixValues[5]) / currentMatrixValues[4];
            points.add(tempPoint);
        }
    }

    /**
     * Drawing is disabled and a snapshot is taken before point 0 is appended again, so undo
     * returns to the open path. An empty path only triggers the activity's warning.
     */
    public void closePath() {
        if (points.size() > 0) {
            isDrawingEnabled = false;
            history.add(copyPoints(points));
            points.add(points.get(0));
            invalidate();
            showConfirmDialog();
        } else {
            ((CutFaceActivity) context).showDrawCropWarning();
        }
    }

    /**
     * True when the saved point lies strictly inside a 30-pixel box centered on the point, and the
     * static points list has at least 10 entries. For example, a point at (200, 200) and a saved
     * point at (210, 190) give 185 < 210 < 215 and 185 < 190 < 215.
     */
    private boolean isCloseToStart(LayerPoint lastPoint, LayerPoint point) {
        int d = 15; // radius
        int x1 = (int) (point.x - d);
        int y1 = (int) (point.y - d);
        int x2 = (int) (point.x + d);
        int y2 = (int) (point.y + d);

        if ((x1 < lastPoint.x && lastPoint.x < x2) && (y1 < lastPoint.y && lastPoint.y < y2)
                && points.size() >= 10) {
            return true;
        }

        return false;
    }

    /**
     * This returns the view to a fresh state: no points, no undo history, drawing enabled, and an
     * empty lens path bitmap. The stroke color is reset to white, not to the preference color.
     */
    public void clearCut() {
        points.clear();
        cutPaint.setColor(Color.WHITE);
        cutPaint.setStyle(Paint.Style.STROKE);

        magnifierBitmap = Bitmap.createBitmap(Math.round(viewWidth / viewScale),
                Math.round(viewHeight / viewScale), Bitmap.Config.ARGB_8888);
        magnifierCanvas = new Canvas(magnifierBitmap);
        lastPoint = null;
        hasLastPoint = false;
        endPoint = null;
        touchPoint = null;
        isDrawingEnabled = true;
        history = new ArrayList<List<LayerPoint>>();
        invalidate();
    }

    /**
     * This restores the newest snapshot, removes it from the stack and re-enables drawing. The
     * lens path bitmap is replaced so traces of removed points disappear.
     */
    public void undo() {
        if (history != null) {
            if (history.size() > 0) {
                isDrawingEnabled = true;
                points = copyPoints(history.get(history.size() - 1));
                history.remove(history.size() - 1);

                magnifierBitmap = Bitmap.createBitmap(Math.round(viewWidth / viewScale),
                        Math.round(viewHeight / viewScale), Bitmap.Config.ARGB_8888);
                magnifierCanvas = new Canvas(magnifierBitmap);
                invalidate();
            }
        }
    }

    private void showConfirmDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Crop moves on to the feather dialog. No only re-enables drawing, leaving the
                // closing point in the path.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        // next
                        showFinalCutDialog();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        isDrawingEnabled = true;
                        dialog.cancel();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getResources().getString(R.string.confirm_cut_image))
                .setPositiveButton(getResources().getString(R.string.dialog_crop), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.dialog_no), dialogClickListener);

        // show dialog to confirm cut image
        builder.show().setCancelable(true);
    }

    /**
     * This builds the feather dialog. FeatherPreview receives the full-size original, and Save
     * starts SaveCutTask.
     */
    private void showFinalCutDialog() {
        // The magnifier bitmap is released while the dialog shows, and the next glass draw
        // rebuilds it.
        magnifierBitmap.recycle();
        needsMagnifierRebuild = true;

        // set up dialog
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.requestWindowFeature(Window.FEATURE_PROGRESS);
        dialog.setContentView(R.layout.dialog_final_cut);
        dialog.setCancelable(true);

        // For example, a 1080x540 scaledBitmap of a 2000x1000 original gives min(0.54, 0.54) =
        // 0.54.
        previewScale = (Math.min((float) scaledBitmap.getWidth() / (float) originalBitmap.getWidth(),
                (float) scaledBitmap.getHeight() / (float) originalBitmap.getHeight()));
        LinearLayout faceLay = dialog.findViewById(R.id.containerFacePreview);
        // originalBitmap: loaded image, used for the result and the saved image
        // scaledBitmap: resized image
        featherPreview = new FeatherPreview(context, originalBitmap, featherLevel);
        faceLay.addView(featherPreview, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        SeekBar sbFeatherAmount = dialog.findViewById(R.id.sbFeatherLevel);
        sbFeatherAmount.setProgress(featherLevel);
        sbFeatherAmount.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            int lastProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastProgress = seekBar.getProgress();
            }

            // setFeatherLevel is called once per drag, on release, and only if the value moved.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.getProgress() != lastProgress) {
                    featherPreview.setFeatherLevel(seekBar.getProgress());
                }
            }
        });

        Button buttonCancel = dialog.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        Button buttonSave = dialog.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // get cropped photo and apply feather amount -> then save
                new SaveCutTask().execute();
            }
        });

        Button buttonAdvanceEdit = dialog.findViewById(R.id.buttonAdvanceEdit);
        buttonAdvanceEdit.setVisibility(View.GONE); // hide button
        buttonAdvanceEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                advanceEdit = true;
            }
        });

        dialog.show();
        // The dialog window is sized to match this view after it is shown.
        dialog.getWindow().setLayout(viewWidth, viewHeight);
    }

    /**
     * This writes FeatherPreview's result to external storage off the main thread, then reports
     * the outcome and navigates away on the main thread.
     */
    private class SaveCutTask extends AsyncTask<Bitmap[], Integer, Bitmap> {
        boolean saved = false;
        boolean showInGallery = false;
        ProgressDialog progressDialog;
        Uri savedUri;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context, R.style.ProgressBar);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(context.getString(R.string.progress_saving_image));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // The preference is read on the main thread before doInBackground uses it.
            showInGallery = prefs.getBoolean("show_cut_face_on_gallery", false);
        }

        @Override
        protected Bitmap doInBackground(Bitmap[]... pictures) {
            // A second-resolution timestamp makes the file name unique per save.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                    .format(new Date());
            String cutDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + context.getString(R.string.cut_directory);
            File cutDirectory = new File(cutDirectoryPath);
            if (!cutDirectory.exists()) {
                cutDirectory.mkdirs();
            }
            // A .nomedia file keeps media scanners from indexing the folder.
            if (!showInGallery) {
                File noMediaFile = new File(cutDirectoryPath, ".nomedia");
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            File mypath = new File(cutDirectoryPath, context.getString(R.string.photo_cut_name) + timeStamp
                    + ".png");
            // The URI is parsed from a plain file path, with no scheme, and is later passed on as
            // the imageURI extra.
            savedUri = Uri.parse(mypath.toString());
            try {
                try (FileOutputStream out = new FileOutputStream(mypath)) {
                    // PNG is lossless, so Bitmap.compress ignores the quality value here.
                    featherPreview.resultBitmap.compress(CompressFormat.PNG, imageQuality, out);
                    out.flush();
                }

                // The source bitmaps are released only after the file is written; if writing
                // throws, they are kept and saved stays false.
                originalBitmap.recycle();
                scaledBitmap.recycle();

                originalBitmap = null;
                scaledBitmap = null;
                saved = true;
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.log("failed while saving cutted face", e);
            }

            if (showInGallery) {
                try {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    final Uri contentUri = Uri.fromFile(mypath);
                    mediaScanIntent.setData(contentUri);
                    context.sendBroadcast(mediaScanIntent);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * This runs on the main thread through onPostExecute; the result argument is always null
         * here and is not used.
         */
        protected void onSaved(Bitmap result) {
            progressDialog.dismiss();
            notifyActivity();
            if (saved) {
                Toast.makeText(context, context.getString(R.string.notice_success_save_cutted_face),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.notice_failed_save_cutted_face),
                        Toast.LENGTH_LONG).show();
            }

            // Without advanced edit, the activity either returns RESULT_OK or, when
            // AppConfig.launchedFromShare is set, starts MainActivity in a cleared task.
            if (!advanceEdit) {
                if (!AppConfig.launchedFromShare) {
                    ((CutFaceActivity) context).finishWithResult(Activity.RESULT_OK);
                } else {
                    ((Activity) context).finish();
                    Intent goHomeIntent = new Intent(context, MainActivity.class);
                    goHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(goHomeIntent);
                }
            } else {
				Intent resultIntent = new Intent(context, AdvanceEditActivity2.class);
				resultIntent.putExtra("imageURI", savedUri);
				context.startActivity(resultIntent);
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onSaved(result);
        }
    };

    private void notifyActivity() {
        CutFaceActivity parentActivity = (CutFaceActivity) context;
    }

    /**
     * Returns the bounding box of the outline as {xmin, ymin, xmax, ymax, width, height}, in the
     * same unzoomed coordinates as points. For example, points (10, 20) and (50, 80) give {10, 20,
     * 50, 80, 40, 60}.
     */
    public static int[] getPathPositionInt() {
        float xmax = Float.MIN_VALUE;
        float ymax = Float.MIN_VALUE;
        float xmin = Float.MAX_VALUE;
        float ymin = Float.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            LayerPoint lastTempPoint = points.get(i);
            if (lastTempPoint.x > xmax) {
                xmax = lastTempPoint.x;
            }
            if (lastTempPoint.x < xmin) {
                xmin = lastTempPoint.x;
            }
            if (lastTempPoint.y > ymax) {
                ymax = lastTempPoint.y;
            }
            if (lastTempPoint.y < ymin) {
                ymin = lastTempPoint.y;
            }
        }
        return new int[]{Math.round(xmin), Math.round(ymin), Math.round(xmax), Math.round(ymax),
                Math.round(xmax - xmin), Math.round(ymax - ymin)};
    }

    /**
     * This is the straight-line distance between the first two pointers, so the event must carry
     * at least two.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * The midpoint of the first two pointers is written into the given PointF, which is reused as
     * the pinch zoom pivot.
     */
    private void setMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * This is the direction from pointer 1 to pointer 0, in degrees from -180 to 180.
     */
    private float angle(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }
}
