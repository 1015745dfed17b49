/*
 * Renders a grid of color swatches into an off-screen bitmap that an ImageView shows, and turns
 * taps on that view into a selected color. A clean copy of the grid is drawn once in the
 * constructor. Each redraw copies that copy into the display bitmap, paints the swatches again and
 * puts a check mark on any swatch equal to the selected color, which also records its label and
 * hex text. Touches go through imageViewTouched: a down starts a tap, a move past 40 pixels turns
 * it into a swipe, and an up that is still a tap reads the pixel under the down point, redraws and
 * notifies the listener. The no-argument constructor leaves the view and bitmaps unset, so drawing
 * and touch handling need the two-argument one.
 */
package com.dalteno.materialclockwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PaletteHelper {
    /**
     * The grid is 19 columns by 10 rows, so the color table must hold at least 190 entries, stored
     * row by row.
     */
    private final int PALETTE_COLUMN = 19;
    private final int PALETTE_ROW = 10;
    private final int SWATCH_LENGTH = 40;    // width and length of each color block
    /**
     * The bitmaps are 760 by 400 pixels, one 40-pixel square per swatch.
     */
    private final int PALETTE_WIDTH = SWATCH_LENGTH * PALETTE_COLUMN;
    private final int PALETTE_HEIGHT = SWATCH_LENGTH * PALETTE_ROW;
    /**
     * Touch state machine: NONE between gestures, TAP after a down, SWIPE once the finger has
     * moved far enough.
     */
    private final int TOUCH_ACTION_NONE = 0;
    private final int TOUCH_ACTION_TAP = 1;
    private final int TOUCH_ACTION_SWIPE = 2;    // to simulate a streaming action (IE move rather than onDown)
    /**
     * Row-major table: entry j * 19 + k is drawn at column k, row j, so columns line up with nameX
     * and rows with nameY.
     */
    private final int[] COLOR_LIST_FULL = new int[] {
            0xffffebee, 0xfffce4ec, 0xfff3e5f5, 0xffede7f6, 0xffe8eaf6, 0xffe3f2fd, 0xffe1f5fe, 0xffe0f7fa, 0xffe0f2f1, 0xffe8f5e9, 0xfff1f8e9, 0xfff9fbe7, 0xfffffde7, 0xfffff8e1, 0xfffff3e0, 0xfffbe9e7, 0xffefebe9, 0xfffafafa, 0xffeceff1,
            0xffffcdd2, 0xfff8bbd0, 0xffe1bee7, 0xffd1c4e9, 0xffc5cae9, 0xffbbdefb, 0xffb3e5fc, 0xffb2ebf2, 0xffb2dfdb, 0xffc8e6c9, 0xffdcedc8, 0xfff0f4c3, 0xfffff9c4, 0xffffecb3, 0xffffe0b2, 0xffffccbc, 0xffd7ccc8, 0xfff5f5f5, 0xffcfd8dc,
            0xffef9a9a, 0xfff48fb1, 0xffce93d8, 0xffb39ddb, 0xff9fa8da, 0xff90caf9, 0xff81d4fa, 0xff80deea, 0xff80cbc4, 0xffa5d6a7, 0xffc5e1a5, 0xffe6ee9c, 0xfffff590, 0xffffe082, 0xffffcc80, 0xffffab91, 0xffbcaaa4, 0xffeeeeee, 0xffb0bec5,
            0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb, 0xff64b5f6, 0xff4fc3f7, 0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffaed581, 0xffdce775, 0xfffff176, 0xffffd54f, 0xffffb74d, 0xffff8a65, 0xffa1887f, 0xffe0e0e0, 0xff90a4ae,
            0xffef5350, 0xffec407a, 0xffab47bc, 0xff7e57c2, 0xff5c6bc0, 0xff42a5f5, 0xff29b6fc, 0xff26c6da, 0xff26a69a, 0xff66bb6a, 0xff9ccc65, 0xffd4e157, 0xffffee58, 0xffffca28, 0xffffa726, 0xffff7043, 0xff8d6e63, 0xffbdbdbd, 0xff78909c,
            0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff673ab7, 0xff3f51b5, 0xff2196f3, 0xff03a9f4, 0xff00bcd4, 0xff009688, 0xff4caf50, 0xff8bc34a, 0xffcddc39, 0xffffeb3b, 0xffffc107, 0xffff9800, 0xffff5722, 0xff795548, 0xff9e9e9e, 0xff607d8b,
            0xffe53935, 0xffd81b60, 0xff8e24aa, 0xff5e35b1, 0xff3949ab, 0xff1e88e5, 0xff039be5, 0xff00acc1, 0xff00897b, 0xff43a047, 0xff7cb342, 0xffc0ca33, 0xfffdd835, 0xffffb300, 0xfffb8c00, 0xfff4511e, 0xff6d4c41, 0xff757575, 0xff546e7a,
            0xffd32f2f, 0xffc2185b, 0xff7b1fa2, 0xff512da8, 0xff303f9f, 0xff1976d2, 0xff0288d1, 0xff0097a7, 0xff00796b, 0xff388e3c, 0xff689f38, 0xffa4b42b, 0xfffbc02d, 0xffffa000, 0xfff57c00, 0xffe64a19, 0xff5d4037, 0xff616161, 0xff455a64,
            0xffc62828, 0xffad1457, 0xff6a1b9a, 0xff4527a0, 0xff283593, 0xff1565c0, 0xff0277bd, 0xff00838f, 0xff00695c, 0xff2e7d32, 0xff558b2f, 0xff9e9d24, 0xfff9a825, 0xffff8f00, 0xffef6c00, 0xffd84315, 0xff4e342e, 0xff424242, 0xff37474f,
            0xffb71c1c, 0xff880e4f, 0xff4a148c, 0xff311b92, 0xff1a237e, 0xff0d47a1, 0xff01579b, 0xff006064, 0xff004d40, 0xff1b5e20, 0xff33691e, 0xff827717, 0xfff57f17, 0xffff6f00, 0xffe65100, 0xffbf360c, 0xff3e2723, 0xff212121, 0xff263238
    };
    private final String nameX[] = new String[] {"Red", "Pink", "Purple", "Deep Purple", "Indigo", "Blue", "Light Blue", "Cyan", "Teal", "Green", "Light Green", "Lime", "Yellow", "Amber", "Orange", "Deep Orange", "Brown", "Grey", "Blue Gray"};
    private final String nameY[] = new String[] {"50", "100", "200", "300", "400", "500", "600", "700", "800", "900"};

    private PaletteHelperListener paletteHelperListener;
    private ImageView imageViewPalette;
    /**
     * bitmapPalette is what callers display and is redrawn through canvasPalette.
     * bitmapPaletteClean holds the grid without a check mark and is used for pixel lookups.
     */
    private Canvas canvasPalette;
    private Bitmap bitmapPalette;
    private Bitmap bitmapPaletteClean;
    private Bitmap bitmapCheck;

    private final Paint paintSwatch = new Paint();
    /**
     * Position of the last down event in view coordinates. The selection uses this point, not
     * where the finger lifts.
     */
    private float lastTouchX = -1f;
    private float lastTouchY = -1f;
    private int touchAction = TOUCH_ACTION_NONE;
    /**
     * Only drawPalette updates these two strings, when it finds a swatch equal to colorSelected;
     * otherwise they keep their previous value.
     */
    private String colorSelectedName = "";
    private String colorSelectedHexName = "";
    private int colorSelected;

    interface PaletteHelperListener{
        void update();
    };

    // listener notified when a swatch gets selected
    void setPaletteHelperListener(PaletteHelperListener listener){
        paletteHelperListener = listener;
    }

    PaletteHelper(){ }

    PaletteHelper(Context context, ImageView imageView){
        imageViewPalette = imageView;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        // The check-mark image is decoded mutable and drawn at each swatch's top-left corner.
        bitmapCheck = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_check_small, options);

        // set up canvas for this palette
        bitmapPalette = Bitmap.createBitmap(PALETTE_WIDTH, PALETTE_HEIGHT, Bitmap.Config.ARGB_8888);
        canvasPalette = new Canvas(bitmapPalette);
        bitmapPaletteClean = Bitmap.createBitmap(PALETTE_WIDTH, PALETTE_HEIGHT, Bitmap.Config.ARGB_8888);
        // Draws the grid once into the clean bitmap. At this point colorSelected is still its
        // default, and the display bitmap stays empty until drawPalette(canvasPalette) is called.
        drawPalette(new Canvas(bitmapPaletteClean));

        paintSwatch.setStyle(Paint.Style.FILL);
    }

    void imageViewTouched(MotionEvent motionEvent){
        // check if it's a valid touch onDown, treat any stream slides as invalid
        // and apply the selected color when it becomes a valid palette touch up
            switch(motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // begin stream, take a note of the current action
                    lastTouchX = motionEvent.getX();
                    lastTouchY = motionEvent.getY();
                    touchAction = TOUCH_ACTION_TAP;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX= lastTouchX - motionEvent.getX();
                    float deltaY = lastTouchY - motionEvent.getY();
                    // Moving more than 40 pixels along either axis from the down point cancels the
                    // tap for the rest of this gesture.
                    if ((Math.abs(deltaX) > 40f) || (Math.abs(deltaY) > 40f)) {
                        // if movement considered large enough, set it as a swipe
                        // so any touch up would not trigger a selection click
                        touchAction = TOUCH_ACTION_SWIPE;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (touchAction == TOUCH_ACTION_TAP) {
                        // Maps the down point from view coordinates to bitmap pixels through the
                        // inverse of the ImageView's image matrix, so scaling and offset of the
                        // displayed image are undone.
                        float[] touchPoint = {lastTouchX, lastTouchY};
                        Matrix inverse = new Matrix();
                        imageViewPalette.getImageMatrix().invert(inverse);
                        inverse.mapPoints(touchPoint);
                        int touchPX = (int)touchPoint[0];
                        int touchPY = (int)touchPoint[1];
                        // correct out of bound input
                        if (touchPX < 0) touchPX = 0;
                        // Clamps to the bitmap bounds, 0..759 by 0..399, so getPixel cannot throw
                        // for touches in the view's padding or outside the image.
                        if (touchPX > PALETTE_WIDTH - 1) touchPX = PALETTE_WIDTH - 1;
                        if (touchPY < 0) touchPY = 0;
                        if (touchPY > PALETTE_HEIGHT - 1) touchPY = PALETTE_HEIGHT - 1;

                        // get pixel at touch point. use the clean bitmap
                        // as get pixel on canvas bitmap will return unwanted pixels e.g. check mark
                        colorSelected = bitmapPaletteClean.getPixel(touchPX, touchPY);
                        // reflect selection on canvas
                        drawPalette(canvasPalette);
                        if (paletteHelperListener != null) {
                            paletteHelperListener.update();
                        }
                    }
                    // Every up resets the state, so a later move without a new down cannot select.
                    touchAction = TOUCH_ACTION_NONE;
                    break;
            }
    }

    /**
     * Call after setColorSelected so the check mark and the name strings follow the new color.
     */
    void refreshPalette(){
        drawPalette(canvasPalette);
    }

    void drawPalette(Canvas canvas){
        // Starts from the clean grid so an earlier check mark is overwritten before the swatches
        // are painted again.
        canvas.drawBitmap(bitmapPaletteClean, 0, 0, null);
        int i=0;
        for (int j=0; j<PALETTE_ROW; j++){
            for (int k=0; k<PALETTE_COLUMN; k++){
                paintSwatch.setColor(COLOR_LIST_FULL[i]);
                canvas.drawRect((float)k*SWATCH_LENGTH, (float)j*SWATCH_LENGTH, (float)(k+1)*SWATCH_LENGTH, (float)(j+1)*SWATCH_LENGTH, paintSwatch);
                // Exact ARGB match; a selected color that is in no swatch draws no check mark and
                // leaves the names unchanged.
                if (COLOR_LIST_FULL[i] == colorSelected) {
                    canvas.drawBitmap(bitmapCheck, (float) k * SWATCH_LENGTH, (float) j * SWATCH_LENGTH, null);
                    colorSelectedName = nameX[k].concat(" ").concat(nameY[j]) ;
                    colorSelectedHexName = Integer.toHexString(COLOR_LIST_FULL[i]);
                }
                i++;
            }
        }
    }

    public Bitmap getPaletteBitmap(){
        return bitmapPalette;
    }

    void setColorSelected(int color){
        colorSelected = color;
    }

    int getColorSelected(){
        return colorSelected;
    }

    // select a material color from palette based on coordinate
    int getMaterialColor(int x, int y){
        // No bounds check: x must be 0..18 and y 0..9, for example (2, 3) gives entry 59.
        return COLOR_LIST_FULL[y * PALETTE_COLUMN + x];
    }

    // select from list based on color's list index
    int getMaterialColor(int index){
        return COLOR_LIST_FULL[index];
    }

    /**
     * Returns the table length, one past the largest index that getMaterialColor(int) accepts.
     */
    int getMaximumSerialIndexNumber(){
        return COLOR_LIST_FULL.length;
    }

    String getColorSelectedName(){
        return colorSelectedName;
    }

    String getColorSelectedHexName(){
        return colorSelectedHexName;
    }

    void d(String msg){
        Log.d("MCW", "[PALETTEHELPER] " + msg);
    }
}
