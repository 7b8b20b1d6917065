/*
 * Draws its content description as a centred white label with a black shadow near the bottom edge,
 * after the normal button drawing. The constructor enlarges the bottom padding by one line of that
 * text, so a content description must be set before the first draw, since onDraw calls toString on
 * it.
 */
package com.misaza.cupace.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Option button for the places where a layout can't put a word under the button: it writes its
 * content description under its icon, so the word shows exactly while the button does.
 */
public class LabeledImageButton extends AppCompatImageButton {
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabeledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setShadowLayer(2, 0, 0, Color.BLACK);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // 11 sp is converted to pixels so the label follows the user's font scale.
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        // The icon is fitted in the space above the word.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + Math.round(labelPaint.getFontSpacing()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The baseline is raised by the descent so letters with tails stay inside the view.
        canvas.drawText(getContentDescription().toString(), getWidth() / 2f, getHeight() - labelPaint.descent(), labelPaint);
    }
}
