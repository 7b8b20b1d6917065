/*
 * Mutable x, y pair in float pixels, filled by PasteLayer and read by FeatherPreview.
 */
package com.misaza.cupace.model;

public class LayerPoint {
    public float x;
    public float y;
}
