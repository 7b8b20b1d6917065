/*
 * Reads the traced outline and the view mapping from CutFaceView's static fields, so those must
 * hold the current trace before construction or any setFeatherLevel call. Each feather change
 * rebuilds resultBitmap through cut and repaints; onDraw only scales that bitmap to fit the view,
 * centred, keeping its aspect.
 */
package com.misaza.cupace.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import com.misaza.cupace.model.LayerPoint;

/**
 * Preview of the final cut dialog. It cuts the outline traced on CutFaceView out of the original,
 * full-size bitmap: the result covers the outline's bounds in original pixels plus the feather's
 * margin, is transparent outside the outline and fades over featherLevel pixels at its edge.
 * resultBitmap is what gets saved.
 */
public class FeatherPreview extends View {
    /**
     * Replaced, not edited, on each feather change, so a holder of the old bitmap keeps the old
     * cut.
     */
    public Bitmap resultBitmap;
    private final Bitmap originalBitmap;
    private final Matrix fitMatrix = new Matrix();

    public FeatherPreview(Context context, Bitmap originalBitmap, int featherLevel) {
        super(context);
        this.originalBitmap = originalBitmap;
        setFeatherLevel(featherLevel);
    }

    public void setFeatherLevel(int featherLevel) {
        resultBitmap = cut(featherLevel);
        invalidate();
    }

    /**
     * Points are view coordinates at zoom 1: the scaled bitmap is drawn at offsetX, offsetY and
     * viewScale, and it is previewScale times the original. These give original pixels.
     */
    private static float toOriginalX(float x) {
        // Example: offsetX 40, viewScale 2 and previewScale 0.5 map view x 140 to (140 - 40) / 1 =
        // original x 100.
        return (x - CutFaceView.offsetX) / (CutFaceView.viewScale * CutFaceView.previewScale);
    }

    private static float toOriginalY(float y) {
        return (y - CutFaceView.offsetY) / (CutFaceView.viewScale * CutFaceView.previewScale);
    }

    private Bitmap cut(int featherLevel) {
        int[] bounds = CutFaceView.getPathPositionInt();
        // Floor on low edges and ceil on high ones keep every touched pixel, then the margin is
        // clamped to the original: left 3.7 with feather 10 gives max(0, 3 - 10) = 0.
        int left = Math.max(0, (int) Math.floor(toOriginalX(bounds[0])) - featherLevel);
        int top = Math.max(0, (int) Math.floor(toOriginalY(bounds[1])) - featherLevel);
        int right = Math.min(originalBitmap.getWidth(), (int) Math.ceil(toOriginalX(bounds[2])) + featherLevel);
        int bottom = Math.min(originalBitmap.getHeight(), (int) Math.ceil(toOriginalY(bounds[3])) + featherLevel);

        Path outline = new Path();
        for (LayerPoint point : CutFaceView.points) {
            // Shifting by left and top puts the path in the result bitmap's own coordinates.
            float x = toOriginalX(point.x) - left;
            float y = toOriginalY(point.y) - top;
            if (outline.isEmpty()) {
                outline.moveTo(x, y);
            } else {
                outline.lineTo(x, y);
            }
        }
        outline.close();

        // At least one pixel each way, so an empty or inverted box still makes a bitmap.
        Bitmap result = Bitmap.createBitmap(Math.max(1, right - left), Math.max(1, bottom - top),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The outline filled, blurred by the feather level, is the mask the original shows through.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (featherLevel > 0) {
            paint.setMaskFilter(new BlurMaskFilter(featherLevel, BlurMaskFilter.Blur.NORMAL));
        }
        canvas.drawPath(outline, paint);
        paint.setMaskFilter(null);
        // SRC_IN keeps the original only where the mask has alpha, scaled by it, so the blur
        // becomes the fade.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Offsetting by -left, -top lines original pixel (left, top) up with the result's origin.
        canvas.drawBitmap(originalBitmap, -left, -top, paint);
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        fitMatrix.setRectToRect(new RectF(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        canvas.drawBitmap(resultBitmap, fitMatrix, null);
    }
}
