/*
 * Keeps a layer's picture and three matrices and answers every geometric question from
 * displayMatrix alone: corners, centre, outline, hit test and handle icon all map the bitmap's
 * rectangle through it. A text layer is rendered once into a bitmap, so afterwards it draws and
 * hit-tests like any picture. Nothing here changes displayMatrix after construction. The three
 * adjustments live in the paint's colour filter and reach both draw methods.
 */
package com.misaza.cupace.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

/**
 * One layer of the paste editor: a bitmap (a cutout, photo or emoji) or a text drawn into a
 * bitmap (layerType 0), placed on screen by displayMatrix. currentMatrix is where the gestures put
 * the layer and savedMatrix where a gesture started. Brightness, contrast and saturation run from
 * 0 to 200, 100 leaving the layer as it is.
 */
public class PasteLayer {
    public static final int TYPE_TEXT = 0, TYPE_BITMAP = 1;
    /**
     * Text is rasterised at this fixed pixel size; its screen size comes only from the matrix.
     */
    private static final float TEXT_SIZE = 150;
    /** A layer shown narrower than this, in pixels, is hidden by the finger that holds it. */
    private static final float SMALL_SIZE = 100;

    public int layerType;
    public Bitmap bitmap;
    public TextLayerItem textItem;
    public Matrix currentMatrix = new Matrix();
    public Matrix savedMatrix = new Matrix();
    public Matrix displayMatrix = new Matrix();

    private float brightness = 100, contrast = 100, saturation = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public PasteLayer(Bitmap bitmap, Matrix matrix) {
        this.layerType = TYPE_BITMAP;
        this.bitmap = bitmap;
        // The given matrix's values are copied, so the caller may reuse it.
        currentMatrix.set(matrix);
        displayMatrix.set(matrix);
    }

    public PasteLayer(TextLayerItem textItem, Matrix matrix) {
        this.layerType = TYPE_TEXT;
        setTextItem(textItem);
        currentMatrix.set(matrix);
        displayMatrix.set(matrix);
    }

    /** An equal layer: same picture, place and adjustments. */
    public PasteLayer(PasteLayer layer) {
        layerType = layer.layerType;
        bitmap = layer.bitmap;
        textItem = layer.textItem;
        currentMatrix.set(layer.currentMatrix);
        savedMatrix.set(layer.savedMatrix);
        displayMatrix.set(layer.displayMatrix);
        // setAdjustment also builds this copy's colour filter; setting the three fields alone
        // would leave it unadjusted.
        setAdjustment(layer.brightness, layer.contrast, layer.saturation);
    }

    public void setTextItem(TextLayerItem textItem) {
        this.textItem = textItem;
        // Editing textItem's fields later does not redraw; this call must be made again.
        this.bitmap = drawText(textItem);
    }

    /** The text's lines, aligned, filled with its colour over a border of its width and colour. */
    private static Bitmap drawText(TextLayerItem item) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setTypeface(Typeface.create(item.textFont, Typeface.NORMAL));
        textPaint.setStrokeWidth(item.strokeWidth);
        // Limit -1 keeps trailing empty lines, so "a\n" gives two lines and two lines' height.
        String[] lines = item.text.split("\n", -1);
        float lineHeight = textPaint.descent() - textPaint.ascent();
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, textPaint.measureText(line));
        }
        float margin = item.strokeWidth;
        Bitmap result = Bitmap.createBitmap((int) Math.ceil(width + 2 * margin) + 1,
                (int) Math.ceil(lineHeight * lines.length + 2 * margin) + 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Only horizontal gravity counts; anything but RIGHT or CENTER_HORIZONTAL aligns left.
        int gravity = item.textAlign & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < lines.length; i++) {
            float free = width - textPaint.measureText(lines[i]);
            // Example: in a 300-wide block a 200-wide line starts 100 past the margin when right
            // aligned, 50 when centred.
            float x = margin + (gravity == Gravity.RIGHT ? free : gravity == Gravity.CENTER_HORIZONTAL ? free / 2 : 0);
            // The ascent is negative, so each line's top sits at margin plus i line heights.
            float y = margin - textPaint.ascent() + i * lineHeight;
            // Border first, then the fill over it, so the fill hides the stroke's inner half.
            if (item.strokeWidth > 0) {
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setColor(item.borderColor);
                canvas.drawText(lines[i], x, y, textPaint);
            }
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(item.textColor);
            canvas.drawText(lines[i], x, y, textPaint);
        }
        return result;
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, displayMatrix, paint);
    }

    /**
     * Draws the layer on the full-size base image, which the screen shows through an image matrix
     * with these values: the layer's screen place is taken back through that matrix.
     */
    public void draw(Canvas canvas, float[] imageMatrixValues) {
        // Translation is undone before scale, the reverse of the image matrix. Example: an image
        // at scale 0.5 offset 20, 30 puts screen point 120, 130 at base pixel 200, 200.
        Matrix matrix = new Matrix(displayMatrix);
        matrix.postTranslate(-imageMatrixValues[Matrix.MTRANS_X], -imageMatrixValues[Matrix.MTRANS_Y]);
        matrix.postScale(1 / imageMatrixValues[Matrix.MSCALE_X], 1 / imageMatrixValues[Matrix.MSCALE_Y]);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /** Screen corners: top left, top right, bottom right, bottom left, as x, y pairs. */
    private float[] getCorners() {
        // Mapping the bitmap's own rectangle gives true corners even for a rotated layer.
        float[] corners = {0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};
        displayMatrix.mapPoints(corners);
        return corners;
    }

    /**
     * index counts points, not floats: point i sits at 2i and 2i + 1.
     */
    private static LayerPoint toPoint(float[] points, int index) {
        LayerPoint point = new LayerPoint();
        point.x = points[2 * index];
        point.y = points[2 * index + 1];
        return point;
    }

    public LayerPoint getTopLeft() {
        return toPoint(getCorners(), 0);
    }

    public LayerPoint getTopRight() {
        return toPoint(getCorners(), 1);
    }

    /** The scale handle sits on the bottom right corner. */
    public LayerPoint getHandlePoint() {
        return toPoint(getCorners(), 2);
    }

    public LayerPoint getCenter() {
        float[] center = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
        displayMatrix.mapPoints(center);
        return toPoint(center, 0);
    }

    /** The handle scales and rotates the layer about its centre. */
    public PointF getPivot() {
        LayerPoint center = getCenter();
        return new PointF(center.x, center.y);
    }

    /** The four edges, as lines for Canvas.drawLines. */
    public float[] getOutline() {
        float[] c = getCorners();
        return new float[]{c[0], c[1], c[2], c[3], c[2], c[3], c[4], c[5],
                c[4], c[5], c[6], c[7], c[6], c[7], c[0], c[1]};
    }

    public boolean contains(float x, float y) {
        // The touch is mapped back into bitmap pixels and tested against the rectangle, edges
        // included, so rotation is handled; a matrix without inverse, such as scale zero, never
        // hits.
        Matrix inverse = new Matrix();
        if (!displayMatrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= bitmap.getWidth() && point[1] >= 0 && point[1] <= bitmap.getHeight();
    }

    public boolean isSmall() {
        float[] c = getCorners();
        // Sides are measured along the edges, so rotation does not matter: a 300 by 80 layer
        // turned 45 degrees is small.
        float width = (float) Math.hypot(c[2] - c[0], c[3] - c[1]);
        float height = (float) Math.hypot(c[6] - c[0], c[7] - c[1]);
        return Math.min(width, height) < SMALL_SIZE;
    }

    /** Places the icon centred on the handle, turned by angle degrees. */
    public Matrix getIconMatrix(Drawable icon, float angle) {
        LayerPoint handle = getHandlePoint();
        Matrix matrix = new Matrix();
        // Turned about its own centre first, then moved so that centre lands on the handle.
        matrix.setRotate(angle, icon.getIntrinsicWidth() / 2f, icon.getIntrinsicHeight() / 2f);
        matrix.postTranslate(handle.x - icon.getIntrinsicWidth() / 2f, handle.y - icon.getIntrinsicHeight() / 2f);
        return matrix;
    }

    /** Mirrors the picture left to right; the layer keeps its place. */
    public void flip() {
        int width = bitmap.getWidth();
        // One reused row buffer; for an odd width the middle pixel stays put.
        int[] row = new int[width];
        Bitmap mirrored = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width / 2; x++) {
                int pixel = row[x];
                row[x] = row[width - 1 - x];
                row[width - 1 - x] = pixel;
            }
            mirrored.setPixels(row, 0, width, 0, y, width, 1);
        }
        bitmap = mirrored;
    }

    /** Contrast scales each channel about mid grey, brightness shifts it, saturation mixes in grey. */
    ColorMatrix getColorMatrix() {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation is applied first; postConcat runs contrast and brightness on its output.
        matrix.setSaturation(saturation / 100f);
        float scale = contrast / 100f;
        // Example: contrast 150 and brightness 100 give scale 1.5 and shift -64, so mid grey 128
        // stays 128 and 200 becomes 236.
        float shift = (brightness - 100) + 128 * (1 - scale);
        matrix.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, shift,
                0, scale, 0, 0, shift,
                0, 0, scale, 0, shift,
                0, 0, 0, 1, 0}));
        return matrix;
    }

    private void setAdjustment(float brightness, float contrast, float saturation) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        // Both draw methods use this paint, so the saved image gets the same adjustment as the
        // screen.
        paint.setColorFilter(new ColorMatrixColorFilter(getColorMatrix()));
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        setAdjustment(brightness, contrast, saturation);
    }

    public float getContrast() {
        return contrast;
    }

    public void setContrast(float contrast) {
        setAdjustment(brightness, contrast, saturation);
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        setAdjustment(brightness, contrast, saturation);
    }
}
