/*
 * Builds random layered geometric wallpapers and renders them to bitmaps. makeRandomWallpaper
 * writes five layer descriptions (shape, position, rotation, size, visibility), five layer colors,
 * a background color and a texture index into one SharedPreferences file. It uses a "_temp" key
 * suffix for previews and plain keys when save is true. makeWallpaperPreview and
 * makeWallpaperFinal read the matching key set, falling back to fixed defaults, and pass parallel
 * arrays to drawWallpaper. drawWallpaper reuses the shared paints and matrices, resetting their
 * shader, mask filter and transforms on each call.
 */
package com.dalteno.materialclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

/**
 * Holds the preferences handle, reusable paints and matrices, and one Random shared by every
 * generation call.
 */
public class WallpaperMaker {
    // 5 Shapes: Half plane (0), Stripe (1), Apex (2), Circle (3), Wave (4)
    private final int[] TEXTURE_LIST = { R.drawable.full_blank, R.drawable.wallpaper_texture1, R.drawable.wallpaper_texture2,
                                         R.drawable.wallpaper_texture3, R.drawable.wallpaper_texture4 };
    /**
     * Indexed in parallel with TEXTURE_LIST, and used at preview resolution. Index 0 is a blank
     * entry; drawWallpaper skips texture drawing when the index is 0, so only indices 1 to 4 are
     * decoded.
     */
    private final int[] TEXTURE_LIST_THUMBNAIL = { R.drawable.ic_blank, R.drawable.wallpaper_texture_thumbnail1,
                                                   R.drawable.wallpaper_texture_thumbnail2, R.drawable.wallpaper_texture_thumbnail3,
                                                   R.drawable.wallpaper_texture_thumbnail4 };
    private final Resources resources; private final SharedPreferences pref;
    /**
     * The same Paint and Matrix objects are mutated by every drawWallpaper call rather than
     * created per draw.
     */
    private final Paint paintPath, paintPathShadow, paintShine, paintTexture; private final Matrix matrix, matrixShadow;
    private final Random random = new Random();

    WallpaperMaker(Context context) {
        resources = context.getResources();
        // Every key read or written by this class lives in this one private preferences file.
        pref = context.getSharedPreferences("material_clock_widget_v1.0", Context.MODE_PRIVATE);
        paintPath = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Shadow alpha is 112 of 255, so the blurred shadow is a little under half opaque.
        paintPathShadow = new Paint(Paint.ANTI_ALIAS_FLAG); paintPathShadow.setAlpha(128 - 16);
        paintShine = new Paint(Paint.ANTI_ALIAS_FLAG); paintShine.setAlpha(128);
        // Shine and texture both blend at half alpha with OVERLAY, so they lighten or darken the
        // layers beneath instead of covering them.
        paintShine.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        paintTexture = new Paint(Paint.ANTI_ALIAS_FLAG); paintTexture.setAlpha(128);
        paintTexture.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        matrix = new Matrix(); matrixShadow = new Matrix(); }

    /**
     * Produces exactly five stored layers, numbered 0 to 4. Consecutive layers of one shape form a
     * run whose parameters evolve according to config. Ending a run writes nothing for that
     * iteration, and the next iteration starts a fresh shape.
     */
    void makeRandomWallpaperLayers(boolean save) {
        boolean layerVisible = true; boolean rotateClockwise; boolean rotatePositive;
        // The prev values carry one layer's parameters into the next iteration. A prevShape of -1
        // makes the shape branches pick fresh random values.
        int shape = 0, position, rotation, size; int prevShape = -1, prevPosition = 0, prevRotation = 0, prevSize = 0;
        // apex is fixed for the whole call, so every apex layer gets rotations of the same parity:
        // all even (0, 90, 180, 270 degrees) or all odd.
        int apex = random.nextInt(2); int config = random.nextInt(5); int turning = random.nextInt(2) + 1;
        rotateClockwise = random.nextBoolean(); if (!rotateClockwise) turning *= -1;
        String keySuffix = "_temp"; if (save) keySuffix = ""; boolean newLayer = true;
        ArrayList<Integer> shapeNum = new ArrayList<>();

        // Rejection sampling: each of the five shape ids is included with probability one half,
        // and the draw repeats until one to three ids are chosen. For example, {2, 4} is accepted,
        // while {} or {0, 1, 3, 4} is retried.
        while (true) {
            shapeNum.clear();
            if (random.nextBoolean()) shapeNum.add(0);
            if (random.nextBoolean()) shapeNum.add(1);
            if (random.nextBoolean()) shapeNum.add(2);
            if (random.nextBoolean()) shapeNum.add(3);
            if (random.nextBoolean()) shapeNum.add(4);
            if (shapeNum.size() >=1 && shapeNum.size() <=3) break; }
        // Counts only layers actually written, so it doubles as the storage index.
        int currentLayer = 0;

        while (true) {
            // Starts from the previous layer's values so the config rules below can step them.
            position = prevPosition; rotation = prevRotation; size = prevSize;
            if (newLayer) {
                // A new run picks a shape from the chosen subset. It also picks config (0 to 4),
                // which selects how later layers of the run evolve, and turning, a rotation step
                // of ±1 or ±2 eighths of a turn.
                shape = shapeNum.get(random.nextInt(shapeNum.size())); config = random.nextInt(5);
                turning = random.nextInt(2) + 1;
                rotatePositive = random.nextBoolean(); if (!rotatePositive) turning *= -1;
                // Setting prevShape to -1 forces the branch below to randomize, even if the same
                // shape was just used.
                position = -1; rotation = -1; size = -1; prevShape = -1; }
            // 0 - Half plane; 1 - Stripe; 2 - Apex; 3 - Circle; 4 - Wave
            newLayer = false;
            // Half plane, position 0 to 3. A run continues with probability 2/3. Config 1 rotates;
            // config 2 shifts one position and rotates; config 3 does the same but flips the
            // turning direction each step, giving a zigzag; config 4 only shifts; config 0
            // re-randomizes. Shifting below position 0 hides this and all later layers, because
            // layerVisible is never set back to true.
            if (shape == 0) { // Half plane
                if (prevShape != 0) { position = random.nextInt(4); rotation = random.nextInt(8); size = 0; }
                else if (random.nextInt(3) > 0) {
                    if (config == 1) rotation += turning;
                    else if (config == 2) { position--; rotation += turning; if (position < 0) { layerVisible = false; }}
                    else if (config == 3) { position--; rotation += turning; turning *= -1; if (position < 0) { layerVisible = false; }}
                    else if (config == 4) { position--; if (position < 0) { layerVisible = false; }}
                    else { position = random.nextInt(4); rotation = random.nextInt(8); size = 0; }}
                else { newLayer = true; } }
            else if (shape == 1) { // Stripe
                // Stripe follows the same rules as the half plane, but with nine positions (0 to
                // 8).
                if (prevShape != 1) { position = random.nextInt(9); rotation = random.nextInt(8); size = 0; }
                else if (random.nextInt(3) > 0) {
                    if (config == 1) rotation += turning;
                    else if (config == 2) { position--; rotation += turning; if (position < 0) { layerVisible = false; }}
                    else if (config == 3) { position--; rotation += turning; turning *= -1; if (position < 0) { layerVisible = false; }}
                    else if (config == 4) { position--; if (position < 0) { layerVisible = false; }}
                    else { position = random.nextInt(9); rotation = random.nextInt(8); size = 0; }}
                else { newLayer = true; } }
            else if (shape == 2) { // Apex
                // Apex steps its position down by one each layer, re-randomizing when it reaches
                // 0. Rotation is 0, 2, 4 or 6 plus apex.
                if (prevShape != 2) { position = random.nextInt(6); rotation = random.nextInt(4) * 2 + apex; size = 0; }
                else if (random.nextInt(3) > 0) {
                    if (position > 0) { position--; }
                    else { position = random.nextInt(6); rotation = random.nextInt(4) * 2 + apex; size = 0;}}
                else { newLayer = true; } }
            else if (shape == 3) { // Circle
                // Circle, with position 0 to 2 and size 0 to 4. Config 0 re-randomizes; config 2
                // moves outward and shrinks; config 3 rotates around the canvas center; configs 1
                // and 4 only shrink. A run ends when size falls below 0.
                if (prevShape != 3) { position = random.nextInt(3); rotation = random.nextInt(8); size = random.nextInt(5); }
                else if (random.nextInt(3) > 0) {
                    if (config == 0) { position = random.nextInt(3); rotation = random.nextInt(8); size = random.nextInt(5); }
                    else if (config == 2) { position++; size--;
                        // Example: at size 0, config 2 gives size -1, so the run ends and nothing
                        // is written this iteration.
                        if (size < 0 || position > 8) { newLayer = true; } }
                    else if (config == 3) { rotation += turning;
                        if (rotation < 0) rotation += 8; else if (rotation > 7) rotation -= 8;
                        if (size < 0 || position > 8) { newLayer = true; } }
                    else { size--; if (size < 0) newLayer = true; }}
                else { newLayer = true; } }
            else { // Wave
                // Wave follows the same rules as the half plane, with positions 0 to 3.
                if (prevShape != 4) { position = random.nextInt(4); rotation = random.nextInt(8); size = 0; }
                else if (random.nextInt(3) > 0) {
                    if (config == 1) rotation += turning;
                    else if (config == 2) { position--; rotation += turning; if (position < 0) { layerVisible = false; }}
                    else if (config == 3) { position--; rotation += turning; turning *= -1; if (position < 0) { layerVisible = false; }}
                    else if (config == 4) { position--; if (position < 0) { layerVisible = false; }}
                    else { position = random.nextInt(4); rotation = random.nextInt(8); size = 0; }}
                else { newLayer = true; }}
            // Position is clamped to 0–8, and rotation is wrapped by one full turn. One wrap is
            // enough because stored rotations are 0–7 and turning is at most ±2. For example, 7 +
            // 2 = 9 becomes 1, and 0 − 2 becomes 6.
            if (position < 0) { position = 0; } else if (position > 8) { position = 8; }
            if (rotation < 0) { rotation += 8; } else if (rotation > 7) { rotation -= 8; }

            // A layer is written only while a run continues. apply() saves asynchronously, and a
            // later commit to the same keys overwrites it.
            if (!newLayer) {
                pref.edit().putBoolean("wallpaper_layer_" + currentLayer + "_visible" + keySuffix, layerVisible)
                        .putInt("wallpaper_layer_" + currentLayer + "_shape" + keySuffix, shape)
                        .putInt("wallpaper_layer_" + currentLayer + "_position" + keySuffix, position)
                        .putInt("wallpaper_layer_" + currentLayer + "_rotation" + keySuffix, rotation)
                        .putInt("wallpaper_layer_" + currentLayer + "_size" + keySuffix, size).apply();
                currentLayer++; }

            // While layers are still visible, each written layer hides all remaining ones with
            // chance 1/(15 − currentLayer). That is 1/14 after the first layer and 1/11 after the
            // fourth.
            if (layerVisible) if (random.nextInt(15 - currentLayer) == 0) layerVisible = false;
            // Stops after index 4, matching the five entries every reader expects.
            if (currentLayer >= 5) break;
            prevShape = shape; prevPosition = position; prevRotation = rotation; prevSize = size; }
        // The texture index is 0 to 4, matching both texture arrays; 0 means no texture.
        pref.edit().putInt("wallpaper_texture" + keySuffix, random.nextInt(5)).apply(); }

    /**
     * Despite the name, this copies the given colors unchanged. colorSet.colors needs at least
     * five entries.
     */
    void makeRandomWallpaperColors(CompleteColorSet colorSet, boolean save) {
        String keySuffix = "_temp"; if (save) keySuffix = "";
        for (int i = 0; i < 5; i++) pref.edit().putInt("wallpaper_layer_" + i + "_color" + keySuffix, colorSet.colors[i]).apply();
        pref.edit().putInt("wallpaper_background_color" + keySuffix, colorSet.backgroundColor).apply(); }

    /**
     * Both halves get the same save flag, so layer and color keys share one suffix and are read
     * back together.
     */
    void makeRandomWallpaper(CompleteColorSet colorSet, boolean save) {
        makeRandomWallpaperLayers(save); makeRandomWallpaperColors(colorSet, save); }

    /**
     * Reads only "_temp" keys. If nothing was generated, the defaults give four visible stripes
     * over a dark background with texture 3.
     */
    Bitmap makeWallpaperPreview() {
        boolean[] layerVisible = { pref.getBoolean("wallpaper_layer_0_visible_temp", true), pref.getBoolean("wallpaper_layer_1_visible_temp", true),
                pref.getBoolean("wallpaper_layer_2_visible_temp", true), pref.getBoolean("wallpaper_layer_3_visible_temp", true),
                pref.getBoolean("wallpaper_layer_4_visible_temp", false) };
        int[] shape = { pref.getInt("wallpaper_layer_0_shape_temp", 1), pref.getInt("wallpaper_layer_1_shape_temp", 1),
                pref.getInt("wallpaper_layer_2_shape_temp", 1), pref.getInt("wallpaper_layer_3_shape_temp", 1),
                pref.getInt("wallpaper_layer_4_shape_temp", 1) };
        int[] position = { pref.getInt("wallpaper_layer_0_position_temp", 2), pref.getInt("wallpaper_layer_1_position_temp", 1),
                pref.getInt("wallpaper_layer_2_position_temp", 1), pref.getInt("wallpaper_layer_3_position_temp", 0),
                pref.getInt("wallpaper_layer_4_position_temp", 0)};
        int[] rotation = { pref.getInt("wallpaper_layer_0_rotation_temp", 4), pref.getInt("wallpaper_layer_1_rotation_temp", 3),
                pref.getInt("wallpaper_layer_2_rotation_temp", 4), pref.getInt("wallpaper_layer_3_rotation_temp", 3),
                pref.getInt("wallpaper_layer_4_rotation_temp", 0)};
        int[] size = { pref.getInt("wallpaper_layer_0_size_temp", 0), pref.getInt("wallpaper_layer_1_size_temp", 0),
                pref.getInt("wallpaper_layer_2_size_temp", 0), pref.getInt("wallpaper_layer_3_size_temp", 0),
                pref.getInt("wallpaper_layer_4_size_temp", 0)};
        int[] color = { pref.getInt("wallpaper_layer_0_color_temp", 0xff424242), pref.getInt("wallpaper_layer_1_color_temp", 0xffef6c00),
                pref.getInt("wallpaper_layer_2_color_temp", 0xff616161), pref.getInt("wallpaper_layer_3_color_temp", 0xfff57c00),
                pref.getInt("wallpaper_layer_4_color_temp", 0xff757575) };
        int backgroundColor = pref.getInt("wallpaper_background_color_temp", 0xff212121);
        int textureNumber = pref.getInt("wallpaper_texture_temp", 3);

        return drawWallpaper(false, layerVisible, shape, position, rotation, size, color, backgroundColor, textureNumber); }

    /**
     * Same as the preview, but reads the unsuffixed keys written with save set to true, and
     * renders at full resolution.
     */
    Bitmap makeWallpaperFinal() {
        boolean[] layerVisible = { pref.getBoolean("wallpaper_layer_0_visible", true), pref.getBoolean("wallpaper_layer_1_visible", true),
                pref.getBoolean("wallpaper_layer_2_visible", true), pref.getBoolean("wallpaper_layer_3_visible", true),
                pref.getBoolean("wallpaper_layer_4_visible", false) };
        int[] shape = { pref.getInt("wallpaper_layer_0_shape", 1), pref.getInt("wallpaper_layer_1_shape", 1),
                pref.getInt("wallpaper_layer_2_shape", 1), pref.getInt("wallpaper_layer_3_shape", 1),
                pref.getInt("wallpaper_layer_4_shape", 1) };
        int[] position = { pref.getInt("wallpaper_layer_0_position", 2), pref.getInt("wallpaper_layer_1_position", 1),
                pref.getInt("wallpaper_layer_2_position", 1), pref.getInt("wallpaper_layer_3_position", 0),
                pref.getInt("wallpaper_layer_4_position", 0)};
        int[] rotation = { pref.getInt("wallpaper_layer_0_rotation", 4), pref.getInt("wallpaper_layer_1_rotation", 3),
                pref.getInt("wallpaper_layer_2_rotation", 4), pref.getInt("wallpaper_layer_3_rotation", 3),
                pref.getInt("wallpaper_layer_4_rotation", 0)};
        int[] size = { pref.getInt("wallpaper_layer_0_size", 0), pref.getInt("wallpaper_layer_1_size", 0),
                pref.getInt("wallpaper_layer_2_size", 0), pref.getInt("wallpaper_layer_3_size", 0),
                pref.getInt("wallpaper_layer_4_size", 0)};
        int[] color = { pref.getInt("wallpaper_layer_0_color", 0xff424242), pref.getInt("wallpaper_layer_1_color", 0xffef6c00),
                pref.getInt("wallpaper_layer_2_color", 0xff616161), pref.getInt("wallpaper_layer_3_color", 0xfff57c00),
                pref.getInt("wallpaper_layer_4_color", 0xff757575) };
        int backgroundColor = pref.getInt("wallpaper_background_color", 0xff212121);
        int textureNumber = pref.getInt("wallpaper_texture", 3);

        return drawWallpaper(true, layerVisible, shape, position, rotation, size, color, backgroundColor, textureNumber); }

    /**
     * One cell is a tenth of the canvas. A layer is shifted along its local y axis by cell ×
     * (position − 4), rotated by rotation × 45 degrees, then moved to the canvas center. For
     * example, at final size (cell 200), position 2 and rotation 3 give a shift of −400, a 135
     * degree turn, then centering at (1000, 1000).
     */
    private Bitmap drawWallpaper(boolean finalPix, boolean[] layerVisible, int[] shape, int[] position, int[] rotation, int[] size,
                                int[] color, int backgroundColor, int textureNumber) {
        int resolution; if (finalPix) resolution = 2000; else resolution = 300;
        // cell is 30 for the preview and 200 for the final image. The shadow blur radius is half a
        // cell.
        int resolutionHalf = resolution >> 1; int cell = (int)(resolution / 10f); int shadowSize = cell >> 1; int squareSize;
        // About the diagonal of the canvas, so shapes cover it at any rotation
        if (finalPix) squareSize = 2830; else squareSize = (int)(resolution * 1.415f);
        int squareSizeHalf = squareSize >> 1;

        // A new bitmap is created on every call and filled with the background before any layer is
        // drawn.
        Bitmap wallpaper = Bitmap.createBitmap(resolution, resolution, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wallpaper); Path path = new Path(), shadow = new Path();
        wallpaper.eraseColor(backgroundColor);
        // The shine gradient runs from white at the top to mid gray at the bottom. It is rebuilt
        // on each call because its height depends on the resolution.
        paintShine.setShader(new LinearGradient(0, 0, 0, resolution, new int[] { 0xffffffff, 0xff808080 },
                new float[] { 0, 1 }, Shader.TileMode.CLAMP));
        // The shadow offset is a fixed 10 pixels down at both resolutions, so it looks relatively
        // larger in the preview.
        matrixShadow.reset(); matrixShadow.postTranslate(0, 10);
        paintPathShadow.setMaskFilter(new BlurMaskFilter(shadowSize, BlurMaskFilter.Blur.NORMAL));

        // Half plane: a square-wide rectangle lying above the local x axis. Its lower edge passes
        // through the origin, so position and rotation move that dividing line.
        Path shape0 = new Path(); shape0.lineTo(-squareSizeHalf, 0);
        shape0.lineTo(-squareSizeHalf, -squareSize); shape0.lineTo(squareSizeHalf, -squareSize);
        shape0.lineTo(squareSizeHalf, 0); shape0.close();
        // Stripe: a band two cells tall, centered on the local origin.
        Path shape1 = new Path(); shape1.moveTo(-squareSizeHalf, -cell);
        shape1.lineTo(squareSizeHalf, -cell); shape1.lineTo(squareSizeHalf, cell); shape1.lineTo(-squareSizeHalf, cell);
        shape1.close();
        // Apex: the contour starts at the origin and rises at 45 degrees to each side, then fills
        // upward. The result is a pointed region whose tip sits at the origin.
        Path shape2 = new Path(); shape2.lineTo(-squareSizeHalf, -squareSizeHalf);
        shape2.lineTo(-squareSizeHalf, -squareSize); shape2.lineTo(squareSizeHalf, -squareSize);
        shape2.lineTo(squareSizeHalf, -squareSizeHalf); shape2.close();
        // Wave: twelve cubic segments of squareSize/12 span the square, peaking at ±0.3 step, with
        // control handles 0.4 step long. The region above the wave is filled. At final size, step
        // is about 236 px and the amplitude about 71 px.
        Path shape4 = new Path(); float step = squareSize / 12f; float zigHalf = step * 0.3f;
        float lerp = step * 0.4f; float x = -step * 6; shape4.moveTo(x, 0); float y; boolean down = true;
        // Each segment ends at the opposite height from the previous one. Its first control point
        // is mirrored, so adjacent segments join without a corner.
        for (int i = 1; i < 13; i++) { if (down) y = -zigHalf; else y = zigHalf; down = !down;
            float line = x + step * i;
            shape4.cubicTo(step * (i-1) + x + lerp, -y, line - lerp, y, line, y); }
        shape4.lineTo(squareSizeHalf, -squareSize); shape4.lineTo(-squareSizeHalf, -squareSize); shape4.close();

        // Layers are drawn in index order, so later layers and their shadows cover earlier ones.
        for (int i = 0; i < 5; i++) {
            if (layerVisible[i]) {
                matrix.reset();
                // Order matters: the shift happens before the rotation, so position moves the
                // shape along its rotated direction. The final translate centers it.
                matrix.postTranslate(0, cell * (position[i] - 4));
                matrix.postRotate(rotation[i] * 45); matrix.postTranslate(resolutionHalf, resolutionHalf);
                paintPath.setColor(color[i]);
                // The template is copied into path before transforming, so shape0 stays unchanged
                // for later layers. The shadow is drawn before the fill so it sits underneath.
                if (shape[i] == 0) { path.reset(); path.addPath(shape0); path.transform(matrix);
                    shadow.reset(); shadow.addPath(path); shadow.transform(matrixShadow);
                    canvas.drawPath(shadow, paintPathShadow); canvas.drawPath(path, paintPath); }
                else if (shape[i] == 1) { path.reset(); path.addPath(shape1); path.transform(matrix);
                    shadow.reset(); shadow.addPath(path); shadow.transform(matrixShadow);
                    canvas.drawPath(shadow, paintPathShadow); canvas.drawPath(path, paintPath); }
                else if (shape[i] == 2) { path.reset(); path.addPath(shape2); path.transform(matrix);
                    shadow.reset(); shadow.addPath(path); shadow.transform(matrixShadow);
                    canvas.drawPath(shadow, paintPathShadow); canvas.drawPath(path, paintPath); }
                else if (shape[i] == 3) { float[] center = new float[] { 0, 0 };
                    matrix.mapPoints(center, new float[] { 0, 0 });
                    canvas.drawCircle(center[0], center[1] + 10, cell * (size[i] + 1), paintPathShadow);
                    canvas.drawCircle(center[0], center[1], cell * (size[i] + 1), paintPath); }
                else if (shape[i] == 4) { path.reset(); path.addPath(shape4); path.transform(matrix);
                    shadow.reset(); shadow.addPath(path); shadow.transform(matrixShadow);
                    canvas.drawPath(shadow, paintPathShadow); canvas.drawPath(path, paintPath); }
            }
        }
        // The shine is applied once over the finished layers, not per layer.
        canvas.drawRect(0, 0, resolution, resolution, paintShine);
        // The texture is drawn unscaled at the top-left corner. textureNumber must be 0 to 4 to
        // index either array.
        if (textureNumber > 0) {
            Bitmap textureBitmap; if (finalPix) textureBitmap = BitmapFactory.decodeResource(resources, TEXTURE_LIST[textureNumber]);
            else textureBitmap = BitmapFactory.decodeResource(resources, TEXTURE_LIST_THUMBNAIL[textureNumber]);
            canvas.drawBitmap(textureBitmap, 0, 0, paintTexture); }

        return wallpaper; }

    /**
     * Debug logging helper with a fixed tag and prefix.
     */
    void d(String s) { Log.d("MCW", "[WPAPERMAKER] " + s); }
}
