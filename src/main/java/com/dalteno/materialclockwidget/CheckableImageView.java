/*
 * Image view that keeps a checked flag, reports it as the platform state_checked drawable state
 * and flips it on each of its own clicks. The overlay matrix is built lazily on the first checked
 * draw and cached. onSizeChanged discards it so the next draw rebuilds it for the new dimensions.
 */
package com.dalteno.materialclockwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

public class CheckableImageView extends AppCompatImageView implements Checkable, View.OnClickListener {


    /*
        ImageView implementing Checkable.
        Toggles its checked state on click and draws a centered
        check mark bitmap on top of the image while checked.
     */


    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    /**
     * The matrix treats the check bitmap as a box of this many units centred on its middle. Scale
     * is the view width divided by this value, so a 300 px wide view draws it at 2x.
     */
    private final int BOX_WIDTH = 150;
    private final int BOX_WIDTH_HALF = BOX_WIDTH / 2;

    private Paint paintCheck = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmapCheck;

    private boolean mChecked;
    private Matrix matrix = null;


    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The view is its own click listener, so a listener set later by other code replaces the
        // toggling.
        setOnClickListener(this);
        bitmapCheck = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_large);
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {

        // One extra slot is requested so mergeDrawableStates has room to append state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(final boolean checked) {
        mChecked = checked;
        // refreshDrawableState re-runs onCreateDrawableState, and invalidate makes onDraw add or
        // remove the overlay.
        refreshDrawableState();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mChecked) {

            if (matrix == null) {
                float scale = getWidth() / (float) BOX_WIDTH;
                matrix = new Matrix();
                matrix.reset();
                // Order matters: move the box centre to the origin, scale about it, then move to
                // the view centre. For a 300x200 view, point (75,75) goes to (0,0), stays (0,0)
                // under scale 2, then lands at (150,100).
                matrix.postTranslate(-BOX_WIDTH_HALF, -BOX_WIDTH_HALF);
                matrix.postScale(scale, scale);
                matrix.postTranslate(getWidth() * .5f, getHeight() * .5f);
            }

            canvas.drawBitmap(bitmapCheck, matrix, paintCheck);

        }


    }

    @Override
    public void onClick(View v) {
        toggle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the cached matrix forces onDraw to rebuild it with the new width and height.
        matrix = null;
    }


    void log(String msg) {
        Log.d("MCW", "[CHECKABLE IMAGEVIEW] " + msg);
    }


}
