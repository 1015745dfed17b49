/*
 * Text view whose checked flag flips on each of its own clicks and is exposed as state_checked, so
 * state-list drawables or colours applied to it can follow it; it adds no drawing of its own.
 */
package com.dalteno.materialclockwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatTextView;

public class CheckableTextView extends AppCompatTextView implements Checkable, View.OnClickListener {


    /*
        TextView implementing Checkable.
        Toggles its checked drawable state on click.
     */


    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean mChecked;


    public CheckableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Registering itself here means any click listener set later replaces the toggling.
        setOnClickListener(this);
    }


    @Override
    public int[] onCreateDrawableState(final int extraSpace) {

        // One extra slot leaves room for mergeDrawableStates to append state_checked.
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
        // Rebuilds the drawable state through onCreateDrawableState so the checked appearance
        // updates.
        refreshDrawableState();
        invalidate();
    }


    @Override
    public void onClick(View v) {
        toggle();
    }


    void log(String msg) {
        Log.d("MCW", "[CHECKABLE TEXTVIEW] " + msg);
    }


}
