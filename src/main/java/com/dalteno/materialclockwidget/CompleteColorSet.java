package com.dalteno.materialclockwidget;

/**
 * A colour scheme for a clock or a wallpaper: five layer colours, the background and the colours
 * drawn on top of it.
 */
public class CompleteColorSet {

    int[] colors;
    int backgroundColor;
    int markersColor;
    int needleColor;
    int dateColor;

}
