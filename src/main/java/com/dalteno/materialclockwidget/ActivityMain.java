/*
 * Runs the app's main screen: a live preview of the saved clock plus buttons that open the clock
 * and wallpaper editors for a result, pin the widget, or save a random design. An editor's
 * RESULT_OK, or a click on a random button, follows the same path: onClockSaved raises the shared
 * widget flag in Constants and redraws the preview, and onWallpaperSaved sets the wallpaper only
 * while the auto-apply switch is on. The preview helper is started in onResume and stopped in
 * onPause. onCreate also stores this activity in Constants so the pin callback can toast through
 * it.
 */
package com.dalteno.materialclockwidget;

import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.io.IOException;

/**
 * Main screen: a preview of the saved clock, the two editors, the wallpaper, pinning the widget
 * and random designs.
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * Request codes that onActivityResult uses to tell which editor returned; the two values must
     * differ.
     */
    static final int REQUEST_EDIT_CLOCK = 1;
    static final int REQUEST_EDIT_WALLPAPER = 2;

    SharedPreferences pref;
    ColorLibraryHelper colorLibraryHelper;
    ClockPreviewUpdateHelper clockPreviewUpdateHelper;
    SwitchCompat switchMainWallpaperAutoApply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // ClockWidgetPinnedReceiver shows its toast through this reference.
        Constants.activityMainReference = this;

        // The editors and the tests open the preferences file by this same name, so the auto-apply
        // and target-screen keys read here are the ones they write.
        pref = getSharedPreferences("material_clock_widget_v1.0", Context.MODE_PRIVATE);
        colorLibraryHelper = new ColorLibraryHelper();

        // Mode 1 draws the saved keys. The main screen has no dummy view.
        ImageView imageViewMainClockPreview = findViewById(R.id.imageViewMainClockPreview);
        clockPreviewUpdateHelper = new ClockPreviewUpdateHelper(this, imageViewMainClockPreview, null, 1, "MAIN");

        findViewById(R.id.buttonMainEditClock).setOnClickListener(v ->
                startActivityForResult(new Intent(this, ActivityClock.class), REQUEST_EDIT_CLOCK));
        findViewById(R.id.buttonMainEditWallpaper).setOnClickListener(v ->
                startActivityForResult(new Intent(this, ActivityWallpaper.class), REQUEST_EDIT_WALLPAPER));
        findViewById(R.id.buttonMainAddWidget).setOnClickListener(v -> requestPinWidget());
        findViewById(R.id.buttonMainRandomClock).setOnClickListener(v -> {
            // The random set is passed with true, and the tests then find saved keys such as
            // clock_base_shape, so it is stored as an editor save would be; onClockSaved then
            // refreshes exactly as after an editor result.
            new ClockDrawHelper(this).makeRandomClock(colorLibraryHelper.generateRandomColorSet(), true);
            onClockSaved();
        });
        findViewById(R.id.buttonMainRandomWallpaper).setOnClickListener(v -> {
            // Same path for the wallpaper; onWallpaperSaved applies the new design only if
            // auto-apply is on.
            new WallpaperMaker(this).makeRandomWallpaper(colorLibraryHelper.generateRandomColorSet(), true);
            onWallpaperSaved();
        });

        // ActivityWallpaper reads this key to label its save button.
        switchMainWallpaperAutoApply = findViewById(R.id.switchMainWallpaperAutoApply);
        // A missing key reads as false, so a fresh install never changes the wallpaper until the
        // switch is turned on.
        switchMainWallpaperAutoApply.setChecked(pref.getBoolean("wallpaper_auto_apply", false));
        switchMainWallpaperAutoApply.setOnCheckedChangeListener((view, isChecked) ->
                pref.edit().putBoolean("wallpaper_auto_apply", isChecked).apply());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with stop in onPause.
        clockPreviewUpdateHelper.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        clockPreviewUpdateHelper.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A discarded editor finishes with RESULT_CANCELED, so neither the widget flag nor the
        // wallpaper changes.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_EDIT_CLOCK) onClockSaved();
        else if (requestCode == REQUEST_EDIT_WALLPAPER) onWallpaperSaved();
    }

    // The widget redraws on its next alarm, and the preview at once.
    void onClockSaved() {
        // ClockWidgetReceiver clears this flag after one pass, so it forces just one redraw of
        // every instance.
        Constants.setUpdateClockWidgetLiveNow();
        clockPreviewUpdateHelper.updateNow();
    }

    // Sets the saved wallpaper on the screen the editor stored: 0 home, 1 lock (API 24 and up).
    void onWallpaperSaved() {
        // The wallpaper is applied only here, never in the editor, so turning off the switch
        // leaves saved designs unapplied.
        if (!pref.getBoolean("wallpaper_auto_apply", false)) return;
        Bitmap wallpaper = new WallpaperMaker(this).makeWallpaperFinal();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                // Any stored value other than 1, including the default 0 when the key is missing,
                // selects the home screen.
                int which = pref.getInt("wallpaper_target_screen", 0) == 1 ? WallpaperManager.FLAG_LOCK : WallpaperManager.FLAG_SYSTEM;
                // Passes a null crop hint and allows backup; the flag sets only the chosen screen,
                // so the other one keeps its wallpaper.
                wallpaperManager.setBitmap(wallpaper, null, true, which);
            } else {
                // Below API 24 there is no per-screen flag, so the stored target is ignored.
                wallpaperManager.setBitmap(wallpaper);
            }
        } catch (IOException e) {
            // A failed set is only logged; the user sees no message.
            d("wallpaper could not be set: " + e);
        }
    }

    // The launcher asks the user to place the widget, then broadcasts to ClockWidgetPinnedReceiver.
    void requestPinWidget() {
        // requestPinAppWidget exists from API 26 only; on older systems the button does nothing.
        if (Build.VERSION.SDK_INT < 26) return;
        AppWidgetManager appWidgetManager = getSystemService(AppWidgetManager.class);
        // Launchers that cannot pin also make the button a silent no-op.
        if (appWidgetManager == null || !appWidgetManager.isRequestPinAppWidgetSupported()) return;
        PendingIntent callback = PendingIntent.getBroadcast(this, 0, new Intent(this, ClockWidgetPinnedReceiver.class), 0);
        appWidgetManager.requestPinAppWidget(new ComponentName(this, ClockWidgetProvider.class), null, callback);
    }

    /**
     * Called by the pin receiver through Constants.activityMainReference.
     */
    void toastMessage(int stringId) {
        Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
    }

    void d(String message) {
        // Every line carries the tag MCW and the prefix [MAIN].
        Log.d("MCW", "[MAIN] " + message);
    }

}
