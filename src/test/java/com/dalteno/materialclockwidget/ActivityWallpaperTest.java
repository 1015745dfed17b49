/*
 * Tests the wallpaper editor under Robolectric with native graphics: edits to the selected layer
 * write *_temp keys and change the preview pixels, save copies them to the saved keys, and a
 * discard writes nothing. It also checks that the size slider is tied to the circle shape and that
 * random layers stay in the value ranges the drawing code accepts.
 */
package com.dalteno.materialclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityWallpaperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = context.getSharedPreferences("material_clock_widget_v1.0", Context.MODE_PRIVATE);

    @Test
    public void editsChangeTempKeysAndPreviewAndSaveStoresThem() {
        ActivityWallpaper activity = Robolectric.buildActivity(ActivityWallpaper.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // without auto-apply the button is a plain save
        assertEquals(context.getString(R.string.generic_save), activity.buttonWallpaperSaveAndApply.getText().toString());
        // The preview is 300 pixels wide; (150, 150) is its centre.
        assertEquals(300, preview(activity).getWidth());
        int pixelBefore = preview(activity).getPixel(150, 150);

        activity.findViewById(R.id.checkableTextViewWallpaperLayer1).performClick();
        assertTrue(activity.checkableTextViewWallpaperLayer1.isChecked());
        // A long press toggles visibility without selecting layer 4, so the later edits still go
        // to layer 1.
        activity.findViewById(R.id.checkableTextViewWallpaperLayer4).performLongClick();
        assertTrue(pref.getBoolean("wallpaper_layer_4_visible_temp", false));

        activity.findViewById(R.id.checkableImageViewWallpaperLayerShape3).performClick();
        // The shape is written under the selected layer's index, here 1.
        assertEquals(3, pref.getInt("wallpaper_layer_1_shape_temp", -1));
        SeekBar size = activity.seekBarWallpaperLayerSize;
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 4, true);
        SeekBar position = activity.seekBarWallpaperLayerPosition;
        shadowOf(position).getOnSeekBarChangeListener().onProgressChanged(position, 4, true);
        SeekBar rotation = activity.seekBarWallpaperLayerRotation;
        shadowOf(rotation).getOnSeekBarChangeListener().onProgressChanged(rotation, 7, true);
        // Progress 7 gives 7 × 45 = 315°.
        assertEquals("315°", activity.textViewWallpaperLayerRotation.getText().toString());
        // Reuses the clock test's tap; the top-left swatch is Red 50, 0xffffebee.
        ActivityClockTest.tapPalette(activity.imageViewWallpaperLayerColorPalette, 20, 20);
        activity.findViewById(R.id.checkableImageViewWallpaperTexture0).performClick();
        // a centred circle of size 5 in Red 50, under the shine, now fills the middle of the preview
        assertTrue(pixelBefore != preview(activity).getPixel(150, 150));

        activity.findViewById(R.id.buttonWallpaperSave).performClick();
        assertEquals(3, pref.getInt("wallpaper_layer_1_shape", -1));
        assertEquals(4, pref.getInt("wallpaper_layer_1_size", -1));
        assertEquals(4, pref.getInt("wallpaper_layer_1_position", -1));
        assertEquals(7, pref.getInt("wallpaper_layer_1_rotation", -1));
        assertEquals(0xffffebee, pref.getInt("wallpaper_layer_1_color", 0));
        assertTrue(pref.getBoolean("wallpaper_layer_4_visible", false));
        assertEquals(0, pref.getInt("wallpaper_texture", -1));
        // A plain click stores target 0, the home screen; a long press stores 1, the lock screen.
        assertEquals(0, pref.getInt("wallpaper_target_screen", -1));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void discardedEditorOutlivesALateAdFailure() {
        ActivityWallpaper activity = Robolectric.buildActivity(ActivityWallpaper.class).setup().get();
        activity.findViewById(R.id.checkableImageViewWallpaperLayerShape3).performClick();
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the finish that the discard button posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // an ad load still in flight fails after the discard; its listener calls reloadAd
        activity.reloadAd();
        // The discard wrote no saved layer key, even after the late ad callback.
        assertFalse(pref.contains("wallpaper_layer_0_shape"));
    }

    @Test
    public void sizeIsEnabledOnlyForTheCircle() {
        ActivityWallpaper activity = Robolectric.buildActivity(ActivityWallpaper.class).setup().get();
        // Only shape 3, the circle, enables the size slider; other shapes fade its row to alpha
        // 0.25.
        for (int shape = 0; shape < 5; shape++) {
            activity.findViewById(getTileId(shape)).performClick();
            assertEquals(shape == 3, activity.seekBarWallpaperLayerSize.isEnabled());
            assertEquals(shape == 3 ? 1f : 0.25f, activity.containerLayerSize.getAlpha(), 0f);
        }
    }

    @Test
    public void randomLayersStayWithinTheRangesDrawWallpaperTakes() {
        WallpaperMaker wallpaperMaker = new WallpaperMaker(context);
        // 300 random runs cover the ranges well; clearing first keeps keys from an earlier run
        // from satisfying contains.
        for (int run = 0; run < 300; run++) {
            pref.edit().clear().commit();
            // With false the random layers are written only to the temp keys checked below.
            wallpaperMaker.makeRandomWallpaperLayers(false);
            for (int i = 0; i < 5; i++) {
                String layer = "wallpaper_layer_" + i;
                assertTrue(pref.contains(layer + "_visible_temp"));
                assertInRange(pref.getInt(layer + "_shape_temp", -1), 0, 4);
                assertInRange(pref.getInt(layer + "_position_temp", -1), 0, 8);
                assertInRange(pref.getInt(layer + "_rotation_temp", -1), 0, 7);
                assertInRange(pref.getInt(layer + "_size_temp", -1), 0, 4);
            }
            // Exactly five layers, 0 to 4, are written; there is no layer 5.
            assertFalse(pref.contains("wallpaper_layer_5_shape_temp"));
            assertInRange(pref.getInt("wallpaper_texture_temp", -1), 0, 4);
        }
    }

    static int getTileId(int shape) {
        // Index 0 to 4 maps to the five shape tiles; any other index throws.
        return new int[]{R.id.checkableImageViewWallpaperLayerShape0, R.id.checkableImageViewWallpaperLayerShape1,
                R.id.checkableImageViewWallpaperLayerShape2, R.id.checkableImageViewWallpaperLayerShape3,
                R.id.checkableImageViewWallpaperLayerShape4}[shape];
    }

    static void assertInRange(int value, int min, int max) {
        // The failure message shows the value and the allowed range, for example 9 outside 0..8.
        assertTrue(value + " outside " + min + ".." + max, value >= min && value <= max);
    }

    static android.graphics.Bitmap preview(ActivityWallpaper activity) {
        return ((BitmapDrawable) activity.imageViewWallpaperPreview.getDrawable()).getBitmap();
    }
}
