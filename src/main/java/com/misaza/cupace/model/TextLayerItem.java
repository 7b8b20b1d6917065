/*
 * Plain mutable holder read field by field by PasteLayer when it draws the text. strokeWidth is in
 * the pixels of PasteLayer's fixed text size, and 0 draws no border.
 */
package com.misaza.cupace.model;

import android.content.Context;

/**
 * Text and style of a text layer, as AddTextActivity returns them. textAlign is a Gravity value,
 * textFont a font family name (null for the default), colours are ARGB ints.
 */
public class TextLayerItem {
    public String text;
    public int textAlign;
    public String textFont;
    public int textColor;
    public int borderColor;
    public float strokeWidth;

    public TextLayerItem(Context context, String text, int textAlign, String textFont, int textColor,
                         int borderColor, float strokeWidth) {
        this.text = text;
        this.textAlign = textAlign;
        this.textFont = textFont;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.strokeWidth = strokeWidth;
    }
}
