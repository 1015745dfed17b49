/*
 * Tests the main screen end to end: each test starts ActivityMain, captures the intent it starts
 * for a result, builds the editor from that intent, presses save, and hands the editor's result
 * code back. The assertions then read the saved preferences, the static flag in Constants, the
 * shadow WallpaperManager and the preview bitmap.
 */
package com.dalteno.materialclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = context.getSharedPreferences("material_clock_widget_v1.0", Context.MODE_PRIVATE);

    @Before
    public void lowerFlag() {
        // The flag sits in a static field that a new activity does not reset, so each test lowers
        // it first.
        Constants.unsetUpdateClockWidgetLiveNow();
    }

    private ActivityMain start() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private int previewHeight(ActivityMain activity) {
        // Idles first so any pending preview redraw has run.
        shadowOf(Looper.getMainLooper()).idle();
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewMainClockPreview)).getDrawable()).getBitmap().getHeight();
    }

    @Test
    public void previewShowsTheSavedClockNotTheEditorsCopy() {
        // commit writes at once; the saved key hides the date while the temp key shows it, and the
        // expected 600 (rather than 750) proves the preview draws the saved key.
        pref.edit().putBoolean("clock_date_visible", false).putBoolean("clock_date_visible_temp", true).commit();
        assertEquals(600, previewHeight(start()));
    }

    @Test
    public void savedClockEditRaisesTheWidgetFlagAndRefreshesThePreview() {
        ActivityMain main = start();
        // 750 pixels tall: the default saved clock shows the date.
        assertEquals(750, previewHeight(main));
        main.findViewById(R.id.buttonMainEditClock).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityClock.class.getName(), request.intent.getComponent().getClassName());

        ActivityClock editor = Robolectric.buildActivity(ActivityClock.class, request.intent).setup().get();
        editor.findViewById(R.id.switchClockDateVisible).performClick();
        editor.findViewById(R.id.buttonClockSave).performClick();
        // Feeds the editor's result code into main's onActivityResult, as the system would.
        shadowOf(main).receiveResult(request.intent, shadowOf(editor).getResultCode(), null);

        assertTrue(Constants.isUpdateClockWidgetLiveNow());
        // The saved hidden date shrinks the preview from 750 to 600.
        assertEquals(600, previewHeight(main));
    }

    @Test
    public void savedWallpaperIsAppliedOnTheChosenScreenOnlyWithAutoApply() {
        ActivityMain main = start();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

        main.findViewById(R.id.buttonMainEditWallpaper).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ActivityWallpaper editor = Robolectric.buildActivity(ActivityWallpaper.class, request.intent).setup().get();
        editor.findViewById(R.id.buttonWallpaperSave).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(editor).getResultCode(), null);
        // Auto-apply is still off, so the save sets no wallpaper.
        assertNull(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM));

        // The switch listener writes wallpaper_auto_apply at once.
        main.findViewById(R.id.switchMainWallpaperAutoApply).performClick();
        assertTrue(pref.getBoolean("wallpaper_auto_apply", false));
        main.findViewById(R.id.buttonMainEditWallpaper).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        editor = Robolectric.buildActivity(ActivityWallpaper.class, request.intent).setup().get();
        // The editor reads the auto-apply key to label its button.
        assertEquals(context.getString(R.string.save_and_apply), editor.buttonWallpaperSaveAndApply.getText().toString());
        // a long press on save picks the lock screen
        editor.findViewById(R.id.buttonWallpaperSave).performLongClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(editor).getResultCode(), null);

        Bitmap lock = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_LOCK);
        // makeWallpaperFinal produces a 2000 by 2000 bitmap.
        assertEquals(2000, lock.getWidth());
        assertEquals(2000, lock.getHeight());
        // Only the lock screen was set; the home screen is untouched.
        assertNull(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void addWidgetPinsTheProviderAndTheCallbackShowsTheToast() {
        ActivityMain main = start();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Without this, requestPinWidget returns before asking.
        shadowOf(appWidgetManager).setRequestPinAppWidgetSupported(true);

        main.findViewById(R.id.buttonMainAddWidget).performClick();
        // Idling lets the shadow deliver the pin callback broadcast to ClockWidgetPinnedReceiver.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one instance of the provider exists after the pin.
        assertEquals(1, appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetProvider.class)).length);
        assertSame(main, Constants.activityMainReference);
        assertEquals(context.getString(R.string.message_auto_pinned_widget_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void randomButtonsSaveNewDesignsAsASaveWould() {
        ActivityMain main = start();
        main.findViewById(R.id.buttonMainRandomClock).performClick();
        assertTrue(pref.contains("clock_base_shape"));
        assertTrue(pref.contains("clock_needle_shadow"));
        // Random clocks write the clock_-prefixed key only.
        assertFalse(pref.contains("needle_shadow"));
        assertTrue(pref.contains("clock_date_color"));
        assertTrue(Constants.isUpdateClockWidgetLiveNow());

        main.findViewById(R.id.switchMainWallpaperAutoApply).performClick();
        // With auto-apply on and no stored target, the random wallpaper goes to the home screen.
        main.findViewById(R.id.buttonMainRandomWallpaper).performClick();
        assertTrue(pref.contains("wallpaper_layer_4_shape"));
        assertTrue(pref.contains("wallpaper_background_color"));
        Bitmap home = shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(2000, home.getWidth());
    }
}
