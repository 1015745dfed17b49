package com.dalteno.materialclockwidget;

import androidx.core.graphics.ColorUtils;

import java.util.Random;

/**
 * Draws random colour sets from the material palette of PaletteHelper.
 */
public class ColorLibraryHelper {

    // WCAG's least contrast for graphics and large text. Every palette colour has a partner at
    // this contrast, so the search in readableColor always ends.
    private final double MINIMUM_CONTRAST = 3.0;

    private final PaletteHelper paletteHelper = new PaletteHelper();
    private final Random random = new Random();

    /**
     * Five layer colours and a background at random; markers, needle and date are drawn again
     * until each is readable on the background.
     */
    CompleteColorSet generateRandomColorSet() {
        CompleteColorSet colorSet = new CompleteColorSet();
        colorSet.colors = new int[5];
        for (int i = 0; i < colorSet.colors.length; i++) {
            colorSet.colors[i] = randomColor();
        }
        colorSet.backgroundColor = randomColor();
        colorSet.markersColor = readableColor(colorSet.backgroundColor);
        colorSet.needleColor = readableColor(colorSet.backgroundColor);
        colorSet.dateColor = readableColor(colorSet.backgroundColor);
        return colorSet;
    }

    private int randomColor() {
        return paletteHelper.getMaterialColor(random.nextInt(paletteHelper.getMaximumSerialIndexNumber()));
    }

    private int readableColor(int background) {
        int color;
        do {
            color = randomColor();
        } while (ColorUtils.calculateContrast(color, background) < MINIMUM_CONTRAST);
        return color;
    }

}
