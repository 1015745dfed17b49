package com.dalteno.materialclockwidget;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class UIHelper {

    // Returns a mutated copy of the drawable tinted with the colour, so other users of the same
    // resource keep their own tint.
    Drawable setTint(Drawable drawable, int color) {
        Drawable tinted = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }

}
