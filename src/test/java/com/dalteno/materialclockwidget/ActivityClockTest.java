/*
 * Tests the clock editor under Robolectric, with native graphics so the preview bitmaps have real
 * sizes. Edits write only the *_temp keys and redraw the preview; save copies them to the saved
 * keys and finishes with RESULT_OK. Back with unsaved changes asks first, and discarding finishes
 * with RESULT_CANCELED without writing any saved key. tapPalette and previewHeight are also used
 * by the other editor tests.
 */
package com.dalteno.materialclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.core.graphics.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityClockTest {

    /**
     * Opened under the app's own file name so the test reads exactly what the activity writes;
     * Robolectric gives each test a fresh application, so it starts empty.
     */
    private final SharedPreferences pref = RuntimeEnvironment.getApplication()
            .getSharedPreferences("material_clock_widget_v1.0", Context.MODE_PRIVATE);

    @Test
    public void editsChangeTempKeysAndPreviewAndSaveStoresThem() {
        ActivityClock activity = Robolectric.buildActivity(ActivityClock.class).setup().get();
        // Runs posted work so the preview is drawn before it is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // a fresh start copies the saved defaults into the temp keys
        assertEquals(1, pref.getInt("clock_base_shape_temp", -1));
        // With the date shown the preview is 375 pixels tall; hiding the date later drops it to
        // 300.
        assertEquals(375, previewHeight(activity));

        activity.findViewById(R.id.checkableImageViewClockBaseShape3).performClick();
        assertEquals(3, pref.getInt("clock_base_shape_temp", -1));
        // The shape tiles act as one group: checking tile 3 unchecks tile 1, the default read just
        // above.
        assertTrue(activity.checkableImageViewClockBaseShapeShape3.isChecked());
        assertFalse(activity.checkableImageViewClockBaseShapeShape1.isChecked());

        activity.findViewById(R.id.checkableImageViewClockNeedleShape7).performClick();
        activity.findViewById(R.id.checkableImageViewClockMarkersShape2).performClick();
        activity.findViewById(R.id.checkableImageViewClockBaseTexture0).performClick();
        assertTrue(activity.checkableImageViewClockNeedleShape7.isChecked());
        assertFalse(activity.checkableImageViewClockNeedleShape5.isChecked());

        // a layer tab selects the layer the sliders edit; a long press toggles its visibility
        activity.findViewById(R.id.checkableTextViewClockLayer2).performClick();
        assertTrue(activity.checkableTextViewClockLayer2.isChecked());
        assertFalse(activity.checkableTextViewClockLayer0.isChecked());
        activity.findViewById(R.id.checkableTextViewClockLayer2).performLongClick();
        // The default false in getBoolean means this passes only if the long press wrote true.
        assertTrue(pref.getBoolean("clock_base_layer_2_visible_temp", false));
        SeekBar rotation = activity.findViewById(R.id.seekBarClockLayerRotation);
        // The listener is called directly with fromUser true, as a drag would; progress 6 is the
        // seventh rotation step.
        shadowOf(rotation).getOnSeekBarChangeListener().onProgressChanged(rotation, 6, true);
        assertEquals(6, pref.getInt("clock_base_layer_2_rotation_temp", -1));
        // Each step is 45°, so 6 × 45 = 270°.
        assertEquals("270°", activity.textViewClockLayerRotation.getText().toString());

        // a tap on the top-left swatch of the needle palette picks Red 50
        tapPalette(activity.imageViewClockNeedleColorPalette, 20, 20);
        // 0xffffebee is the colour the editor names Red 50.
        assertEquals(0xffffebee, pref.getInt("clock_needle_color_temp", 0));
        assertEquals("Red 50", activity.textViewClockNeedleColorName.getText().toString());

        activity.findViewById(R.id.radioButtonClockDateOrderYMD).performClick();
        // Year-month-day is stored as 2; the reopen test shows month-day-year as 1.
        assertEquals(2, pref.getInt("clock_date_order_temp", -1));
        activity.findViewById(R.id.switchClockDateVisible).performClick();
        assertFalse(pref.getBoolean("clock_date_visible_temp", true));
        // The preview shrinks from 375 to 300 pixels tall once the date is hidden.
        assertEquals(300, previewHeight(activity));

        activity.findViewById(R.id.buttonClockGenerateColors).performClick();
        int background = pref.getInt("clock_base_background_color_temp", 0);
        for (String key : new String[]{"clock_markers_color_temp", "clock_needle_color_temp", "clock_date_color_temp"}) {
            // 3.0 is the minimum contrast that ColorLibraryHelper enforces for the markers, needle
            // and date.
            assertTrue(ColorUtils.calculateContrast(pref.getInt(key, 0), background) >= 3.0);
        }

        activity.findViewById(R.id.buttonClockSave).performClick();
        assertEquals(3, pref.getInt("clock_base_shape", -1));
        assertEquals(7, pref.getInt("clock_needle_shape", -1));
        assertEquals(2, pref.getInt("clock_markers_shape", -1));
        assertEquals(0, pref.getInt("clock_base_texture", -1));
        assertTrue(pref.getBoolean("clock_base_layer_2_visible", false));
        assertEquals(6, pref.getInt("clock_base_layer_2_rotation", -1));
        assertEquals(2, pref.getInt("clock_date_order", -1));
        assertFalse(pref.getBoolean("clock_date_visible", true));
        // The two defaults differ (0 and 1), so a missing key makes this fail rather than match by
        // chance.
        assertEquals(pref.getInt("clock_date_color_temp", 0), pref.getInt("clock_date_color", 1));
        assertEquals(background, pref.getInt("clock_base_background_color", 0));
        assertTrue(activity.isFinishing());
        // RESULT_OK is what makes ActivityMain raise the widget flag.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void reopenShowsSavedDateOrderAndColour() {
        // Saved before the editor opens, so the test checks that a fresh start copies saved keys
        // into the temp keys.
        pref.edit().putInt("clock_date_order", 1).putInt("clock_date_color", 0xff2196f3).apply();

        ActivityClock activity = Robolectric.buildActivity(ActivityClock.class).setup().get();

        assertEquals(1, pref.getInt("clock_date_order_temp", -1));
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonClockDateOrderMDY)).isChecked());
        assertEquals(0xff2196f3, pref.getInt("clock_date_color_temp", 0));
        // The name shown is looked up from the colour value, here 0xff2196f3.
        assertEquals("Blue 500", activity.textViewClockDateColorName.getText().toString());
    }

    @Test
    public void backAsksOnlyWithUnsavedChangesAndNeverWritesSavedKeys() {
        ActivityClock unchanged = Robolectric.buildActivity(ActivityClock.class).setup().get();
        unchanged.onBackPressed();
        // With no edits, back finishes at once and shows no dialog.
        assertTrue(unchanged.isFinishing());

        ActivityController<ActivityClock> controller = Robolectric.buildActivity(ActivityClock.class).setup();
        ActivityClock activity = controller.get();
        activity.findViewById(R.id.checkableImageViewClockBaseShape0).performClick();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The pending change keeps the editor open until the dialog is answered.
        assertFalse(activity.isFinishing());

        // the flag survives a recreation, so back still asks
        controller.recreate();
        activity = controller.get();
        assertTrue(activity.changesHaveBeenMade);
        // The edited temp value also survives the recreation.
        assertEquals(0, pref.getInt("clock_base_shape_temp", -1));

        activity.onBackPressed();
        // The positive button discards; the main looper is idled so the finish runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // No saved key is ever written by a discard.
        assertFalse(pref.contains("clock_base_shape"));
        // an ad load still in flight fails after the discard; its listener calls reloadAd
        activity.reloadAd();
    }

    static int previewHeight(ActivityClock activity) {
        // The preview is a BitmapDrawable, so its bitmap height tells whether the date row was
        // drawn.
        return ((BitmapDrawable) activity.imageViewClockPreview.getDrawable()).getBitmap().getHeight();
    }

    // Taps the palette view at the point that shows the given palette pixel.
    static void tapPalette(ImageView palette, float x, float y) {
        float[] point = {x, y};
        // The image matrix maps bitmap pixels to view coordinates; mapPoints rewrites the array in
        // place.
        Matrix matrix = palette.getImageMatrix();
        matrix.mapPoints(point);
        long time = SystemClock.uptimeMillis();
        // A down and an up at one point with the same time form a tap that the palette's touch
        // listener handles.
        palette.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        palette.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, point[0], point[1], 0));
    }
}
