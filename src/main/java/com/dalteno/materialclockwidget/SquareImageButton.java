/*
 * Image button that, after normal measuring, sets its width equal to its measured height, so the
 * height sets the size of the square.
 */
package com.dalteno.materialclockwidget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

// image button with forced 1:1 ratio (square)
public class SquareImageButton extends AppCompatImageButton {
    public SquareImageButton(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height wins: for example, a measured size of 120 by 48 becomes 48 by 48.
        int dimension = getMeasuredHeight();
        setMeasuredDimension(dimension, dimension);
    }
}
