/*
 * Draws text with an optional outline: when the styled attributes turn it on, each draw first
 * paints the text as a stroke in the outline colour and width, then restores the saved text
 * colours and fill style and paints it again on top.
 */
package com.IxdeMex.comic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.IxdeMex.ThemeIds;

@SuppressLint("AppCompatCustomView")
public class CustomTextView extends TextView {

    private boolean outlined = false;
    private float outlineWidth = 0.0f;
    private int outlineColor;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ThemeIds.themeIds);
        // Index 0 is read as the on switch, 1 as the colour with white as default, and 2 as the
        // stroke width.
        outlined = typedArray.getBoolean(0, false);
        outlineWidth = typedArray.getFloat(2, 0f);
        outlineColor = typedArray.getColor(1, Color.WHITE);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outlined) {
            // The colours are saved as a state list, so pressed or disabled colours come back
            // after the stroke pass.
            ColorStateList stateList = getTextColors();

            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(outlineWidth);
            this.setTextColor(outlineColor);
            super.onDraw(canvas);

            getPaint().setStyle(Paint.Style.FILL);
            this.setTextColor(stateList);
        }

        super.onDraw(canvas);
    }
}
