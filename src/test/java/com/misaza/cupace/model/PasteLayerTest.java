/*
 * Robolectric tests of PasteLayer's geometry, its mapping into base-image pixels when drawn, its
 * colour adjustment matrix, its copy constructor and its text-layer sizing. Most tests use
 * layer(), a 100x50 bitmap whose display matrix scales by 2 and moves it to (10, 20). That layer
 * covers 10..210 by 20..120 on screen. The colour checks run that matrix by hand on one opaque
 * pixel.
 */
package com.misaza.cupace.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PasteLayerTest {

    /** A 100x50 layer shown twice its size at (10, 20). */
    private static PasteLayer layer() {
        Matrix matrix = new Matrix();
        matrix.setScale(2, 2);
        matrix.postTranslate(10, 20);
        return new PasteLayer(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), matrix);
    }

    @Test
    public void geometryFollowsTheShownPlace() {
        PasteLayer layer = layer();
        // The points just inside opposite corners are hit. x 211 lies past the right edge and y 19
        // lies above the top.
        assertTrue(layer.contains(11, 21));
        assertTrue(layer.contains(209, 119));
        assertFalse(layer.contains(211, 60));
        assertFalse(layer.contains(100, 19));
        // The outline is four edges given as start and end pairs, running clockwise from the
        // top-left corner.
        assertArrayEquals(new float[]{10, 20, 210, 20, 210, 20, 210, 120, 210, 120, 10, 120, 10, 120, 10, 20},
                layer.getOutline(), 0.001f);
        LayerPoint handle = layer.getHandlePoint();
        // The handle is returned as a fresh point, so changing it does not move the layer.
        handle.x += 25;
        assertEquals(210, layer.getHandlePoint().x, 0.001);
        assertEquals(120, layer.getHandlePoint().y, 0.001);
        assertEquals(110, layer.getPivot().x, 0.001);
        assertEquals(70, layer.getCenter().y, 0.001);
        assertFalse(layer.isSmall());

        // Replacing only the display matrix with a bare 90-degree turn places the layer at -50..0
        // by 0..100. Hit tests and isSmall follow that matrix.
        layer.displayMatrix.setRotate(90);
        assertTrue(layer.contains(-25, 50));
        assertFalse(layer.contains(25, 50));
        assertTrue(layer.isSmall());
    }

    @Test
    public void savedDrawingMapsTheScreenPlaceToBasePixels() {
        PasteLayer layer = layer();
        final Matrix[] drawn = new Matrix[1];
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                drawn[0] = new Matrix(matrix);
            }
        };
        // the base image is shown at half size, 30 px right and 40 px down
        float[] imageMatrix = {0.5f, 0, 30, 0, 0.5f, 40, 0, 0, 1};
        // draw maps the layer from screen space into base pixels through the inverse of
        // imageMatrix. Screen (10, 20) becomes ((10 - 30) / 0.5, (20 - 40) / 0.5) = (-40, -40),
        // and (210, 120) becomes (360, 160).
        layer.draw(canvas, imageMatrix);
        float[] corners = {0, 0, 100, 50};
        drawn[0].mapPoints(corners);
        assertArrayEquals(new float[]{-40, -40, 360, 160}, corners, 0.001f);
    }

    /** The colour the layer's adjustment makes of an opaque grey of the given level. */
    private static float[] adjusted(PasteLayer layer, float red, float green, float blue) {
        // Each output channel applies one row of the 4x5 colour matrix to red, green, blue and
        // alpha 255, plus the row's offset.
        float[] m = layer.getColorMatrix().getArray();
        float[] result = new float[3];
        for (int i = 0; i < 3; i++) {
            result[i] = m[5 * i] * red + m[5 * i + 1] * green + m[5 * i + 2] * blue + m[5 * i + 3] * 255 + m[5 * i + 4];
        }
        return result;
    }

    @Test
    public void adjustmentsChangeTheColours() {
        PasteLayer layer = layer();
        // The default adjustment leaves colours unchanged.
        assertArrayEquals(new float[]{200, 100, 50}, adjusted(layer, 200, 100, 50), 0.01f);
        layer.setBrightness(150);
        // Brightness is neutral at 100, so 150 adds 50 to every channel.
        assertArrayEquals(new float[]{250, 150, 100}, adjusted(layer, 200, 100, 50), 0.01f);
        layer.setBrightness(100);
        layer.setContrast(200);
        // A contrast of 200 doubles each channel around 128: 2 * 200 - 128 = 272 and 2 * 50 - 128
        // = -28. The matrix itself does not clamp to 0..255.
        assertArrayEquals(new float[]{272, 72, -28}, adjusted(layer, 200, 100, 50), 0.01f);
        layer.setContrast(100);
        layer.setSaturation(0);
        float[] grey = adjusted(layer, 200, 100, 50);
        assertEquals(grey[0], grey[1], 0.01f);
        assertEquals(grey[1], grey[2], 0.01f);

        // The copy keeps the adjustments but gets its own matrix object.
        PasteLayer copy = new PasteLayer(layer);
        assertEquals(0, copy.getSaturation(), 0);
        assertArrayEquals(layer.getColorMatrix().getArray(), copy.getColorMatrix().getArray(), 0);
        assertNotSame(layer.currentMatrix, copy.currentMatrix);
    }

    @Test
    public void textLayerFitsItsLinesAndBorder() {
        TextLayerItem one = new TextLayerItem(RuntimeEnvironment.getApplication(), "Hello", Gravity.CENTER, null, -1, -1, 0);
        TextLayerItem two = new TextLayerItem(RuntimeEnvironment.getApplication(), "Hello\nHi", Gravity.RIGHT, "serif",
                0xFF00FF00, 0xFF000000, 6);
        PasteLayer text = new PasteLayer(one, new Matrix());
        assertEquals(PasteLayer.TYPE_TEXT, text.layerType);
        int width = text.bitmap.getWidth(), height = text.bitmap.getHeight();
        text.setTextItem(two);
        // A border of 6 widens the bitmap by 12. The second line and the border make it taller,
        // within 1 px.
        assertEquals(width + 12, text.bitmap.getWidth(), 1);
        assertEquals(2 * (height - 1) + 12 + 1, text.bitmap.getHeight(), 1);
    }
}
