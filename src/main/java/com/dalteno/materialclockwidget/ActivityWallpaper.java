/*
 * Runs an editor screen for a five-layer wallpaper whose settings live in SharedPreferences as two
 * parallel key sets: the applied keys and a working copy whose keys end in "_temp". A fresh start
 * copies the applied keys into the working copy. Every control then writes only to the working
 * copy and calls updateUI or updateLayerPropertiesSection to redraw the preview and controls from
 * it. saveConfiguration copies the working copy back over the applied keys, then shows an
 * interstitial ad if one is loaded and closes once it is dismissed, or closes at once otherwise.
 * Failed ad loads are retried through a Handler, and leaving with unsaved edits asks for
 * confirmation first.
 */
package com.dalteno.materialclockwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

/**
 * Holds the view references, the helpers that draw the palettes and the preview, and a few flags
 * shared between the listeners. currentLayer chooses which of the five layers the per-layer
 * controls read and write.
 */
public class ActivityWallpaper extends AppCompatActivity {

    CheckableImageView checkableImageViewWallpaperTexture0;
    CheckableImageView checkableImageViewWallpaperTexture1;
    CheckableImageView checkableImageViewWallpaperTexture2;
    CheckableImageView checkableImageViewWallpaperTexture3;
    CheckableImageView checkableImageViewWallpaperTexture4;
    CheckableImageView checkableImageViewWallpaperLayerShape0;
    CheckableImageView checkableImageViewWallpaperLayerShape1;
    CheckableImageView checkableImageViewWallpaperLayerShape2;
    CheckableImageView checkableImageViewWallpaperLayerShape3;
    CheckableImageView checkableImageViewWallpaperLayerShape4;
    /**
     * Layer tabs 0 to 4: a tap selects the layer, and a long press flips that layer's visibility
     * without selecting it.
     */
    CheckableTextView checkableTextViewWallpaperLayer0;
    CheckableTextView checkableTextViewWallpaperLayer1;
    CheckableTextView checkableTextViewWallpaperLayer2;
    CheckableTextView checkableTextViewWallpaperLayer3;
    CheckableTextView checkableTextViewWallpaperLayer4;
    Context context;
    /**
     * Source of the random colour set that the generate-colours button hands to wallpaperMaker.
     */
    ColorLibraryHelper colorLibraryHelper;
    ConstraintLayout maskWallpaper;
    /**
     * Shared icon placed on the tab of every hidden layer. It is loaded in onCreate before the
     * first updateUI; loading it later would pass null to the tabs on that first draw, and no icon
     * would show.
     */
    Drawable drawableVisibilityOff;
    ImageView imageViewWallpaperBackgroundColorPalette, imageViewWallpaperColorBackgroundSwatch;
    ImageView imageViewWallpaperPreviewDummy, imageViewWallpaperLayerColorPalette, imageViewWallpaperLayerColorSwatch;
    ImageView imageViewWallpaperPreview;
    LinearLayout containerLayerSize;
    /**
     * Each helper owns the palette bitmap for its ImageView and reports a picked colour through
     * its listener. They are created after the touch listeners are attached but before updateUI,
     * which calls into both.
     */
    PaletteHelper paletteHelperWallpaperBackground, paletteHelperWallpaperLayer;
    Resources resources;
    SeekBar seekBarWallpaperLayerPosition, seekBarWallpaperLayerRotation, seekBarWallpaperLayerSize;
    SharedPreferences pref;
    SwitchCompat switchCompatWallpaperLayerVisible;
    TextView textViewWallpaperColorBackgroundName, textViewWallpaperLayerColorName;
    TextView textViewWallpaperLayerPosition, textViewWallpaperLayerRotation, textViewWallpaperLayerSize;
    Button buttonWallpaperSaveAndApply, buttonWallpaperGenerateColors, buttonWallpaperGenerateLayers;
    /**
     * Builds the preview bitmap and the random colours and layers. It is created near the end of
     * onCreate, before the first updateUI, which needs it for the preview.
     */
    WallpaperMaker wallpaperMaker;
    UIHelper uiHelper = new UIHelper();

    /**
     * adLoadAttemptCount counts the retries scheduled by reloadAd and is never reset, so an
     * activity instance makes at most three retries. currentLayer is 0 to 4 and indexes the
     * five-element arrays in updateLayerPropertiesSection. targetScreen stays -1 until a save
     * button sets it to 0 (tap) or 1 (long press), and only closeActivity writes it out.
     */
    int adLoadAttemptCount = 0, currentLayer = 0, targetScreen = -1;

    /**
     * actionByUser is cleared while the code refreshes the controls itself, so the switch handler
     * can tell those updates from user taps. changesHaveBeenMade marks unsaved edits, survives
     * recreation through the instance-state bundle, and decides whether back asks for
     * confirmation.
     */
    boolean actionByUser = true, changesHaveBeenMade = false;

    /**
     * Set to null when the activity is leaving so the retry runnable stops loading ads.
     * saveConfiguration calls it directly, so it must still be non-null when a save button is
     * pressed.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Wires every control to write into the "_temp" preference keys, seeds those keys from the
     * applied ones on a fresh start, builds the helpers, and then draws the whole UI once.
     * Listeners only run after this method returns, so they may refer to helpers assigned further
     * down. The final updateUI, however, needs every helper and view already assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adjusts the window flags before the layout is set.
        setFullscreen();
        setContentView(R.layout.activity_wallpaper);

        // The interstitial is requested at once so it can load during the editing session. The
        // listener below ties its lifecycle to closing the activity.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                logMessage("interstitialAd is loaded into memory.");
            }

            @Override
            public void onAdOpened() {
                // The mask view is made visible only here. It stays up, because the activity
                // finishes when the ad closes.
                maskWallpaper.setVisibility(View.VISIBLE);
                logMessage("interstitialAd is opened.");
            }

            @Override
            public void onAdClosed() {
                logMessage("interstitialAd closed");
                // Closing the ad completes a save: saveConfiguration has already written the
                // applied keys and only defers the finish to this point.
                closeActivity();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                logMessage("interstitialAd failed to load.");
                logMessage(loadAdError.toString());
                // Schedules a delayed retry. reloadAd caps the number of retries and does nothing
                // after a confirmed discard.
                reloadAd();
            }
        });
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        context = getApplicationContext();
        resources = context.getResources();
        // Applied and temp wallpaper settings all live in this one preferences file.
        pref = context.getSharedPreferences("material_clock_widget_v1.0", Context.MODE_PRIVATE);

        maskWallpaper = findViewById(R.id.maskWallpaper);

        buttonWallpaperSaveAndApply = findViewById(R.id.buttonWallpaperSave);
        // A tap saves with target screen 0.
        buttonWallpaperSaveAndApply.setOnClickListener(v -> {
            targetScreen = 0;
            saveConfiguration();
        });

        // The long press that saves with target screen 1 exists only on API 24 and above. On older
        // devices targetScreen can only become 0.
        if (Build.VERSION.SDK_INT >= 24) {
            buttonWallpaperSaveAndApply.setOnLongClickListener(v -> {
                targetScreen = 1;
                saveConfiguration();
                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire and save a second time.
                return true;
            });
        }

        // When auto-apply is off the button only saves, so its label switches to the plain save
        // string; otherwise the label from the layout is kept.
        boolean isWallpaperShouldAutoApply = pref.getBoolean("wallpaper_auto_apply", false);
        if (!isWallpaperShouldAutoApply) buttonWallpaperSaveAndApply.setText(R.string.generic_save);

        // Restores the unsaved-edits flag after recreation. The edited values themselves survive
        // because they sit in the temp preference keys.
        if (savedInstanceState != null) changesHaveBeenMade = savedInstanceState.getBoolean("changes_have_been_made");

        // Wallpaper preview
        imageViewWallpaperPreview = findViewById(R.id.imageViewWallpaperPreview);
        imageViewWallpaperPreviewDummy = findViewById(R.id.imageViewClockPreviewDummy);

        // Layer 0
        checkableTextViewWallpaperLayer0 = findViewById(R.id.checkableTextViewWallpaperLayer0);
        // Selecting a layer only changes which layer the controls show, so it does not set
        // changesHaveBeenMade. It is persisted so the same layer is selected when the screen opens
        // again.
        checkableTextViewWallpaperLayer0.setOnClickListener(v -> {
            currentLayer = 0;
            pref.edit().putInt("wallpaper_current_layer", currentLayer).apply();
            // Only the layer section is redrawn, because no wallpaper value changed and the
            // preview stays the same.
            updateLayerPropertiesSection();
        });
        // The default of true matches the defaults used for layers 0 to 3 elsewhere. Without that,
        // a missing key would toggle from a different state than the one shown.
        checkableTextViewWallpaperLayer0.setOnLongClickListener(v -> {
            boolean currentState = pref.getBoolean("wallpaper_layer_0_visible_temp", true);
            pref.edit().putBoolean("wallpaper_layer_0_visible_temp", !currentState).apply();
            // Both redraws are needed: the tab icon and the switch come from the layer section,
            // and the preview shows the layer appearing or vanishing.
            updateLayerPropertiesSection();
            updateWallpaperPreview();

            changesHaveBeenMade = true;

            return true;
        });

        // Layer 1
        checkableTextViewWallpaperLayer1 = findViewById(R.id.checkableTextViewWallpaperLayer1);
        checkableTextViewWallpaperLayer1.setOnClickListener(v -> {
            currentLayer = 1;
            pref.edit().putInt("wallpaper_current_layer", currentLayer).apply();
            updateLayerPropertiesSection();
        });
        checkableTextViewWallpaperLayer1.setOnLongClickListener(v -> {
            boolean currentState = pref.getBoolean("wallpaper_layer_1_visible_temp", true);
            pref.edit().putBoolean("wallpaper_layer_1_visible_temp", !currentState).apply();
            updateLayerPropertiesSection();
            updateWallpaperPreview();

            changesHaveBeenMade = true;

            return true;
        });

        // Layer 2
        checkableTextViewWallpaperLayer2 = findViewById(R.id.checkableTextViewWallpaperLayer2);
        checkableTextViewWallpaperLayer2.setOnClickListener(v -> {
            currentLayer = 2;
            pref.edit().putInt("wallpaper_current_layer", currentLayer).apply();
            updateLayerPropertiesSection();
        });
        checkableTextViewWallpaperLayer2.setOnLongClickListener(v -> {
            boolean currentState = pref.getBoolean("wallpaper_layer_2_visible_temp", true);
            pref.edit().putBoolean("wallpaper_layer_2_visible_temp", !currentState).apply();
            updateLayerPropertiesSection();
            updateWallpaperPreview();

            changesHaveBeenMade = true;

            return true;
        });

        // Layer 3
        checkableTextViewWallpaperLayer3 = findViewById(R.id.checkableTextViewWallpaperLayer3);
        checkableTextViewWallpaperLayer3.setOnClickListener(v -> {
            currentLayer = 3;
            pref.edit().putInt("wallpaper_current_layer", currentLayer).apply();
            updateLayerPropertiesSection();
        });
        checkableTextViewWallpaperLayer3.setOnLongClickListener(v -> {
            boolean currentState = pref.getBoolean("wallpaper_layer_3_visible_temp", true);
            pref.edit().putBoolean("wallpaper_layer_3_visible_temp", !currentState).apply();
            updateLayerPropertiesSection();
            updateWallpaperPreview();

            changesHaveBeenMade = true;

            return true;
        });

        // Layer 4
        checkableTextViewWallpaperLayer4 = findViewById(R.id.checkableTextViewWallpaperLayer4);
        checkableTextViewWallpaperLayer4.setOnClickListener(v -> {
            currentLayer = 4;
            pref.edit().putInt("wallpaper_current_layer", currentLayer).apply();
            updateLayerPropertiesSection();
        });
        checkableTextViewWallpaperLayer4.setOnLongClickListener(v -> {
            // Layer 4 is the only layer hidden by default, so a missing key reads as false here.
            // This matches the seeding block and updateLayerPropertiesSection.
            boolean currentState = pref.getBoolean("wallpaper_layer_4_visible_temp", false);
            pref.edit().putBoolean("wallpaper_layer_4_visible_temp", !currentState).apply();
            updateLayerPropertiesSection();
            updateWallpaperPreview();

            changesHaveBeenMade = true;

            return true;
        });

        // Layer visibility switch
        switchCompatWallpaperLayerVisible = findViewById(R.id.switchCompatWallpaperLayerVisible);
        // Writes the switch state into the current layer's visibility key, then redraws.
        switchCompatWallpaperLayerVisible.setOnClickListener(v -> {
            if (actionByUser) {
                // With currentLayer 2, this writes wallpaper_layer_2_visible_temp.
                pref.edit().putBoolean("wallpaper_layer_" + currentLayer + "_visible_temp", switchCompatWallpaperLayerVisible.isChecked()).apply();
                updateWallpaperPreview();

                // The refresh runs with actionByUser cleared, so anything it triggers on the
                // switch is ignored; the flag is restored right after.
                actionByUser = false;
                updateLayerPropertiesSection();
                actionByUser = true;

                changesHaveBeenMade = true;
            }
        });

        // Shape card buttons
        checkableImageViewWallpaperLayerShape0 = findViewById(R.id.checkableImageViewWallpaperLayerShape0);
        // Shape cards store 0 to 4 for the current layer. updateUI then rechecks the cards and
        // enables the size slider only when the value is 3.
        checkableImageViewWallpaperLayerShape0.setOnClickListener(v -> {
            pref.edit().putInt("wallpaper_layer_" + currentLayer + "_shape_temp", 0).apply();
            updateUI();

            changesHaveBeenMade = true;
        });

        checkableImageViewWallpaperLayerShape1 = findViewById(R.id.checkableImageViewWallpaperLayerShape1);
        checkableImageViewWallpaperLayerShape1.setOnClickListener(v -> {
            pref.edit().putInt("wallpaper_layer_" + currentLayer + "_shape_temp", 1).apply();
            updateUI();

            changesHaveBeenMade = true;
        });

        checkableImageViewWallpaperLayerShape2 = findViewById(R.id.checkableImageViewWallpaperLayerShape2);
        checkableImageViewWallpaperLayerShape2.setOnClickListener(v -> {
            pref.edit().putInt("wallpaper_layer_" + currentLayer + "_shape_temp", 2).apply();
            updateUI();

            changesHaveBeenMade = true;
        });

        checkableImageViewWallpaperLayerShape3 = findViewById(R.id.checkableImageViewWallpaperLayerShape3);
        checkableImageViewWallpaperLayerShape3.setOnClickListener(v -> {
            pref.edit().putInt("wallpaper_layer_" + currentLayer + "_shape_temp", 3).apply();
            updateUI();

            changesHaveBeenMade = true;
        });

        checkableImageViewWallpaperLayerShape4 = findViewById(R.id.checkableImageViewWallpaperLayerShape4);
        checkableImageViewWallpaperLayerShape4.setOnClickListener(v -> {
            pref.edit().putInt("wallpaper_layer_" + currentLayer + "_shape_temp", 4).apply();
            updateUI();

            changesHaveBeenMade = true;
        });

        // Position slider
        textViewWallpaperLayerPosition = findViewById(R.id.textViewWallpaperLayerPosition);
        seekBarWallpaperLayerPosition = findViewById(R.id.seekBarWallpaperLayerPosition);
        seekBarWallpaperLayerPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser skips the callbacks caused by setProgress in
                // updateLayerPropertiesSection. Without it, switching layers would write a value
                // back and mark the screen as changed.
                if (fromUser) {
                    // The raw progress is stored; the label shown is progress minus 4, so progress
                    // 1 reads -3.
                    pref.edit().putInt("wallpaper_layer_" + currentLayer + "_position_temp", progress).apply();
                    updateUI();

                    changesHaveBeenMade = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Rotation slider
        textViewWallpaperLayerRotation = findViewById(R.id.textViewWallpaperLayerRotation);
        seekBarWallpaperLayerRotation = findViewById(R.id.seekBarWallpaperLayerRotation);
        seekBarWallpaperLayerRotation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Stored as a step count; each step is 45 degrees in the label, so progress 2
                    // reads 90°.
                    pref.edit().putInt("wallpaper_layer_" + currentLayer + "_rotation_temp", progress).apply();
                    updateUI();

                    changesHaveBeenMade = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Size slider
        containerLayerSize = findViewById(R.id.containerLayerSize);
        textViewWallpaperLayerSize = findViewById(R.id.textViewWallpaperLayerSize);
        seekBarWallpaperLayerSize = findViewById(R.id.seekBarWallpaperLayerSize);
        seekBarWallpaperLayerSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Reachable only while the slider is enabled, which
                    // updateLayerPropertiesSection allows for shape 3 only. The stored value is
                    // zero-based, so the label adds 1.
                    pref.edit().putInt("wallpaper_layer_" + currentLayer + "_size_temp", progress).apply();
                    updateUI();

                    changesHaveBeenMade = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Color
        textViewWallpaperLayerColorName = findViewById(R.id.textViewWallpaperLayerColorName);

        imageViewWallpaperLayerColorSwatch = findViewById(R.id.imageViewWallpaperLayerColorSwatch);

        imageViewWallpaperLayerColorPalette = findViewById(R.id.imageViewWallpaperLayerColorPalette);
        // The whole touch stream goes to the layer palette helper, which reports picks through the
        // listener set further down. Returning true keeps the move and up events of the gesture
        // coming.
        imageViewWallpaperLayerColorPalette.setOnTouchListener((v, event) -> {
            paletteHelperWallpaperLayer.imageViewTouched(event);
            return true;
        });

        textViewWallpaperColorBackgroundName = findViewById(R.id.textViewWallpaperBackgroundColorName);

        imageViewWallpaperColorBackgroundSwatch = findViewById(R.id.imageViewWallpaperBackgroundColorSwatch);

        imageViewWallpaperBackgroundColorPalette = findViewById(R.id.imageViewWallpaperBackgroundColorPalette);
        // Same arrangement for the background palette; its picks go to the single background
        // colour key instead of a per-layer key.
        imageViewWallpaperBackgroundColorPalette.setOnTouchListener((v, event) -> {
            paletteHelperWallpaperBackground.imageViewTouched(event);
            return true;
        });

        // Generate wallpaper
        buttonWallpaperGenerateColors = findViewById(R.id.buttonWallpaerGenerateColors);
        // The random colour set from colorLibraryHelper goes to wallpaperMaker, and updateUI then
        // redraws everything from the preferences.
        buttonWallpaperGenerateColors.setOnClickListener(v -> {
            wallpaperMaker.makeRandomWallpaperColors(colorLibraryHelper.generateRandomColorSet(), false);
            updateUI();

            changesHaveBeenMade = true;
        });

        buttonWallpaperGenerateLayers = findViewById(R.id.buttonWallpaperGenerateLayers);
        // Random layers come from wallpaperMaker, and the full redraw refreshes the preview and
        // every control for the current layer.
        buttonWallpaperGenerateLayers.setOnClickListener(v -> {
            wallpaperMaker.makeRandomWallpaperLayers(false);
            updateUI();

            changesHaveBeenMade = true;
        });

        // Texture cards
        checkableImageViewWallpaperTexture0 = findViewById(R.id.checkableImageViewWallpaperTexture0);
        // Texture is a single value from 0 to 4 shared by the whole wallpaper, not stored per
        // layer.
        checkableImageViewWallpaperTexture0.setOnClickListener(v -> {
            pref.edit().putInt("wallpaper_texture_temp", 0).apply();
            updateUI();

            changesHaveBeenMade = true;
        });

        checkableImageViewWallpaperTexture1 = findViewById(R.id.checkableImageViewWallpaperTexture1);
        checkableImageViewWallpaperTexture1.setOnClickListener(v -> {
            pref.edit().putInt("wallpaper_texture_temp", 1).apply();
            updateUI();

            changesHaveBeenMade = true;
        });

        checkableImageViewWallpaperTexture2 = findViewById(R.id.checkableImageViewWallpaperTexture2);
        checkableImageViewWallpaperTexture2.setOnClickListener(v -> {
            pref.edit().putInt("wallpaper_texture_temp", 2).apply();
            updateUI();

            changesHaveBeenMade = true;
        });

        checkableImageViewWallpaperTexture3 = findViewById(R.id.checkableImageViewWallpaperTexture3);
        checkableImageViewWallpaperTexture3.setOnClickListener(v -> {
            pref.edit().putInt("wallpaper_texture_temp", 3).apply();
            updateUI();

            changesHaveBeenMade = true;
        });

        checkableImageViewWallpaperTexture4 = findViewById(R.id.checkableImageViewWallpaperTexture4);
        checkableImageViewWallpaperTexture4.setOnClickListener(v -> {
            pref.edit().putInt("wallpaper_texture_temp", 4).apply();
            updateUI();

            changesHaveBeenMade = true;
        });

        // The applied values are copied into the temp keys only on a fresh start. After recreation
        // the temp keys already hold the edits in progress and must not be overwritten. A
        // discarded session is also undone here, because its leftover temp values are replaced the
        // next time the screen opens fresh.
        if (savedInstanceState == null) {
            // Fresh start: copy the saved wallpaper configuration into the temp keys

            // Retrieve the previously applied configuration
            boolean isLayer0Visible = pref.getBoolean("wallpaper_layer_0_visible", true);
            boolean isLayer1Visible = pref.getBoolean("wallpaper_layer_1_visible", true);
            boolean isLayer2Visible = pref.getBoolean("wallpaper_layer_2_visible", true);
            boolean isLayer3Visible = pref.getBoolean("wallpaper_layer_3_visible", true);
            boolean isLayer4Visible = pref.getBoolean("wallpaper_layer_4_visible", false);
            int layer0Shape = pref.getInt("wallpaper_layer_0_shape", 1);
            int layer1Shape = pref.getInt("wallpaper_layer_1_shape", 1);
            int layer2Shape = pref.getInt("wallpaper_layer_2_shape", 1);
            int layer3Shape = pref.getInt("wallpaper_layer_3_shape", 1);
            int layer4Shape = pref.getInt("wallpaper_layer_4_shape", 1);
            int layer0Position = pref.getInt("wallpaper_layer_0_position", 2);
            int layer1Position = pref.getInt("wallpaper_layer_1_position", 1);
            int layer2Position = pref.getInt("wallpaper_layer_2_position", 1);
            int layer3Position = pref.getInt("wallpaper_layer_3_position", 0);
            int layer4Position = pref.getInt("wallpaper_layer_4_position", 0);
            int layer0Rotation = pref.getInt("wallpaper_layer_0_rotation", 4);
            int layer1Rotation = pref.getInt("wallpaper_layer_1_rotation", 3);
            int layer2Rotation = pref.getInt("wallpaper_layer_2_rotation", 4);
            int layer3Rotation = pref.getInt("wallpaper_layer_3_rotation", 3);
            int layer4Rotation = pref.getInt("wallpaper_layer_4_rotation", 0);
            int layer0Size = pref.getInt("wallpaper_layer_0_size", 0);
            int layer1Size = pref.getInt("wallpaper_layer_1_size", 0);
            int layer2Size = pref.getInt("wallpaper_layer_2_size", 0);
            int layer3Size = pref.getInt("wallpaper_layer_3_size", 0);
            int layer4Size = pref.getInt("wallpaper_layer_4_size", 0);
            int layer0Color = pref.getInt("wallpaper_layer_0_color", 0xFF424242);
            int layer1Color = pref.getInt("wallpaper_layer_1_color", 0xFFEF6C00);
            int layer2Color = pref.getInt("wallpaper_layer_2_color", 0xFF616161);
            int layer3Color = pref.getInt("wallpaper_layer_3_color", 0xFFF57C00);
            int layer4Color = pref.getInt("wallpaper_layer_4_color", 0xFF757575);
            int backgroundColor = pref.getInt("wallpaper_background_color", 0xFF212121);
            int texture = pref.getInt("wallpaper_texture", 3);

            // Apply to temp version
            pref.edit()
                    .putBoolean("wallpaper_layer_0_visible_temp", isLayer0Visible)
                    .putBoolean("wallpaper_layer_1_visible_temp", isLayer1Visible)
                    .putBoolean("wallpaper_layer_2_visible_temp", isLayer2Visible)
                    .putBoolean("wallpaper_layer_3_visible_temp", isLayer3Visible)
                    .putBoolean("wallpaper_layer_4_visible_temp", isLayer4Visible)
                    .putInt("wallpaper_layer_0_shape_temp", layer0Shape)
                    .putInt("wallpaper_layer_1_shape_temp", layer1Shape)
                    .putInt("wallpaper_layer_2_shape_temp", layer2Shape)
                    .putInt("wallpaper_layer_3_shape_temp", layer3Shape)
                    .putInt("wallpaper_layer_4_shape_temp", layer4Shape)
                    .putInt("wallpaper_layer_0_position_temp", layer0Position)
                    .putInt("wallpaper_layer_1_position_temp", layer1Position)
                    .putInt("wallpaper_layer_2_position_temp", layer2Position)
                    .putInt("wallpaper_layer_3_position_temp", layer3Position)
                    .putInt("wallpaper_layer_4_position_temp", layer4Position)
                    .putInt("wallpaper_layer_0_rotation_temp", layer0Rotation)
                    .putInt("wallpaper_layer_1_rotation_temp", layer1Rotation)
                    .putInt("wallpaper_layer_2_rotation_temp", layer2Rotation)
                    .putInt("wallpaper_layer_3_rotation_temp", layer3Rotation)
                    .putInt("wallpaper_layer_4_rotation_temp", layer4Rotation)
                    .putInt("wallpaper_layer_0_size_temp", layer0Size)
                    .putInt("wallpaper_layer_1_size_temp", layer1Size)
                    .putInt("wallpaper_layer_2_size_temp", layer2Size)
                    .putInt("wallpaper_layer_3_size_temp", layer3Size)
                    .putInt("wallpaper_layer_4_size_temp", layer4Size)
                    .putInt("wallpaper_layer_0_color_temp", layer0Color)
                    .putInt("wallpaper_layer_1_color_temp", layer1Color)
                    .putInt("wallpaper_layer_2_color_temp", layer2Color)
                    .putInt("wallpaper_layer_3_color_temp", layer3Color)
                    .putInt("wallpaper_layer_4_color_temp", layer4Color)
                    .putInt("wallpaper_background_color_temp", backgroundColor)
                    .putInt("wallpaper_texture_temp", texture)
                    .apply();
        }

        // Loaded before the palette helpers and the first updateUI, which assigns it to the tabs
        // of hidden layers.
        drawableVisibilityOff = ContextCompat.getDrawable(context, R.drawable.ic_visibility_off_24px);

        // PaletteHelper
        paletteHelperWallpaperLayer = new PaletteHelper(context, imageViewWallpaperLayerColorPalette);
        // Each pick is written for whichever layer is current when the listener runs, so choosing
        // a layer first and then a colour targets that layer.
        paletteHelperWallpaperLayer.setPaletteHelperListener(() -> {
            pref.edit().putInt("wallpaper_layer_" + currentLayer + "_color_temp", paletteHelperWallpaperLayer.getColorSelected()).apply();
            updateUI();

            changesHaveBeenMade = true;
        });

        // Background picks write the single background key and redraw everything, including the
        // preview.
        paletteHelperWallpaperBackground = new PaletteHelper(context, imageViewWallpaperBackgroundColorPalette);
        paletteHelperWallpaperBackground.setPaletteHelperListener(() -> {
            pref.edit().putInt("wallpaper_background_color_temp", paletteHelperWallpaperBackground.getColorSelected()).apply();
            updateUI();

            changesHaveBeenMade = true;
        });

        // Restores the last selected layer. The value must be within 0 to 4, as the listeners
        // above store it, because updateLayerPropertiesSection indexes five-element arrays with
        // it.
        currentLayer = pref.getInt("wallpaper_current_layer", 0);

        colorLibraryHelper = new ColorLibraryHelper();
        wallpaperMaker = new WallpaperMaker(context);

        // First full draw; by this point every helper and view that updateUI uses has been
        // assigned.
        updateUI();
    }

    /**
     * Schedules one more ad load 90 seconds away, after cancelling any retry already pending, so
     * repeated failures never queue more than one load. The count starts at 0, so failures one to
     * three each schedule a retry and the fourth only logs. Counting the first request in
     * onCreate, that makes four loads in all.
     */
    void reloadAd() {
        // A confirmed discard drops the handler; a load that fails after it is not retried.
        if (adLoadHandler == null) return;
        adLoadHandler.removeCallbacks(runnableAdLoad);
        if (adLoadAttemptCount < 3) {
            adLoadAttemptCount++;
            adLoadHandler.postDelayed(runnableAdLoad, 90 * 1000);
        } else {
            logMessage("no longer tries to load ad.");
        }
    }

    /**
     * A Handler built without arguments binds to the looper of the thread constructing the
     * activity. Field initializers run before onCreate, so this exists before any failure
     * callback, even though it is declared after reloadAd.
     */
    private Handler adLoadHandler = new Handler();
    Runnable runnableAdLoad = new Runnable() {
        @Override
        public void run() {
            // The null check keeps a retry queued before closeActivity or a back press from
            // loading an ad into an activity that is finishing.
            if (mInterstitialAd != null) mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    };

    /**
     * Builds a whole new preview bitmap through wallpaperMaker on each call. It runs after every
     * visibility toggle and from updateUI.
     */
    void updateWallpaperPreview() {
        Bitmap bitmap = wallpaperMaker.makeWallpaperPreview();
        imageViewWallpaperPreview.setImageBitmap(bitmap);
    }

    /**
     * Reads the temp values of all five layers, with the same defaults as the seeding block, then
     * sets the controls for currentLayer only. These cover the tabs, the visibility icons and
     * switch, the shape cards, the three sliders with their labels, and the colour swatch and
     * palette. It leaves actionByUser alone; callers that need the switch guarded clear it around
     * the call.
     */
    void updateLayerPropertiesSection() {
        // Get temporary data
        boolean[] isLayerVisible = {
                pref.getBoolean("wallpaper_layer_0_visible_temp", true),
                pref.getBoolean("wallpaper_layer_1_visible_temp", true),
                pref.getBoolean("wallpaper_layer_2_visible_temp", true),
                pref.getBoolean("wallpaper_layer_3_visible_temp", true),
                pref.getBoolean("wallpaper_layer_4_visible_temp", false)
        };
        int[] layerShape = {
                pref.getInt("wallpaper_layer_0_shape_temp", 1),
                pref.getInt("wallpaper_layer_1_shape_temp", 1),
                pref.getInt("wallpaper_layer_2_shape_temp", 1),
                pref.getInt("wallpaper_layer_3_shape_temp", 1),
                pref.getInt("wallpaper_layer_4_shape_temp", 1)
        };
        int[] layerPosition = {
                pref.getInt("wallpaper_layer_0_position_temp", 2),
                pref.getInt("wallpaper_layer_1_position_temp", 1),
                pref.getInt("wallpaper_layer_2_position_temp", 1),
                pref.getInt("wallpaper_layer_3_position_temp", 0),
                pref.getInt("wallpaper_layer_4_position_temp", 0)
        };
        int[] layerRotation = {
                pref.getInt("wallpaper_layer_0_rotation_temp", 4),
                pref.getInt("wallpaper_layer_1_rotation_temp", 3),
                pref.getInt("wallpaper_layer_2_rotation_temp", 4),
                pref.getInt("wallpaper_layer_3_rotation_temp", 3),
                pref.getInt("wallpaper_layer_4_rotation_temp", 0)
        };
        int[] layerSize = {
                pref.getInt("wallpaper_layer_0_size_temp", 0),
                pref.getInt("wallpaper_layer_1_size_temp", 0),
                pref.getInt("wallpaper_layer_2_size_temp", 0),
                pref.getInt("wallpaper_layer_3_size_temp", 0),
                pref.getInt("wallpaper_layer_4_size_temp", 0)
        };
        int[] layerColor = {
                pref.getInt("wallpaper_layer_0_color_temp", 0xFF424242),
                pref.getInt("wallpaper_layer_1_color_temp", 0xFFEF6C00),
                pref.getInt("wallpaper_layer_2_color_temp", 0xFF616161),
                pref.getInt("wallpaper_layer_3_color_temp", 0xFFF57C00),
                pref.getInt("wallpaper_layer_4_color_temp", 0xFF757575)
        };

        // Exactly one tab ends up checked, since currentLayer holds a single index.
        checkableTextViewWallpaperLayer0.setChecked(currentLayer == 0);
        checkableTextViewWallpaperLayer1.setChecked(currentLayer == 1);
        checkableTextViewWallpaperLayer2.setChecked(currentLayer == 2);
        checkableTextViewWallpaperLayer3.setChecked(currentLayer == 3);
        checkableTextViewWallpaperLayer4.setChecked(currentLayer == 4);

        // A hidden layer gets the off icon in the right-hand slot of its tab. A visible layer gets
        // null there, which removes any icon set before.
        checkableTextViewWallpaperLayer0.setCompoundDrawablesWithIntrinsicBounds(null, null, isLayerVisible[0] ? null : drawableVisibilityOff, null);
        checkableTextViewWallpaperLayer1.setCompoundDrawablesWithIntrinsicBounds(null, null, isLayerVisible[1] ? null : drawableVisibilityOff, null);
        checkableTextViewWallpaperLayer2.setCompoundDrawablesWithIntrinsicBounds(null, null, isLayerVisible[2] ? null : drawableVisibilityOff, null);
        checkableTextViewWallpaperLayer3.setCompoundDrawablesWithIntrinsicBounds(null, null, isLayerVisible[3] ? null : drawableVisibilityOff, null);
        checkableTextViewWallpaperLayer4.setCompoundDrawablesWithIntrinsicBounds(null, null, isLayerVisible[4] ? null : drawableVisibilityOff, null);

        // Reflects the current layer's visibility on the switch; the switch listener writes only
        // on a click, so this does not write back.
        switchCompatWallpaperLayerVisible.setChecked(isLayerVisible[currentLayer]);

        checkableImageViewWallpaperLayerShape0.setChecked(layerShape[currentLayer] == 0);
        checkableImageViewWallpaperLayerShape1.setChecked(layerShape[currentLayer] == 1);
        checkableImageViewWallpaperLayerShape2.setChecked(layerShape[currentLayer] == 2);
        checkableImageViewWallpaperLayerShape3.setChecked(layerShape[currentLayer] == 3);
        checkableImageViewWallpaperLayerShape4.setChecked(layerShape[currentLayer] == 4);

        // Size applies only to shape 3. For other shapes the row is disabled and dimmed to 25%
        // opacity, but the stored size is kept and still shown.
        if (layerShape[currentLayer] == 3) {
            containerLayerSize.setEnabled(true);
            seekBarWallpaperLayerSize.setEnabled(true);

            containerLayerSize.setAlpha(1);
        } else {
            containerLayerSize.setEnabled(false);
            seekBarWallpaperLayerSize.setEnabled(false);

            containerLayerSize.setAlpha(0.25f);
        }

        seekBarWallpaperLayerPosition.setProgress(layerPosition[currentLayer]);
        // The position label is centred on 4: progress 2 shows -2, progress 4 shows 0, and
        // progress 6 shows 2.
        textViewWallpaperLayerPosition.setText(String.valueOf(layerPosition[currentLayer] - 4));

        seekBarWallpaperLayerRotation.setProgress(layerRotation[currentLayer]);
        // Each rotation step is 45 degrees: progress 3 shows 135° and progress 4 shows 180°.
        textViewWallpaperLayerRotation.setText(layerRotation[currentLayer] * 45 + "°");

        seekBarWallpaperLayerSize.setProgress(layerSize[currentLayer]);
        // The size label is one-based: progress 0 shows 1 and progress 2 shows 3.
        textViewWallpaperLayerSize.setText(String.valueOf(layerSize[currentLayer] + 1));

        // A swatch drawable is fetched from resources on every refresh and tinted with the current
        // layer's colour.
        Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.color_swatch, null);
        drawable = uiHelper.setTint(drawable, layerColor[currentLayer]);
        imageViewWallpaperLayerColorSwatch.setImageDrawable(drawable);

        // The selected colour is set and the palette refreshed before the colour name and bitmap
        // are read back from the helper, so both reflect the layer now shown.
        paletteHelperWallpaperLayer.setColorSelected(layerColor[currentLayer]);
        paletteHelperWallpaperLayer.refreshPalette();
        textViewWallpaperLayerColorName.setText(paletteHelperWallpaperLayer.getColorSelectedName());
        imageViewWallpaperLayerColorPalette.setImageBitmap(paletteHelperWallpaperLayer.getPaletteBitmap());
    }

    /**
     * Redraws everything from the temp keys: the preview, the current layer section, the
     * background colour controls, and the texture cards. actionByUser is false for the whole run
     * and is set back to true at the end.
     */
    void updateUI() {
        actionByUser = false;

        updateWallpaperPreview();

        updateLayerPropertiesSection();

        // Apply color changes
        int colorBackground = pref.getInt("wallpaper_background_color_temp", 0xFF212121);

        Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.color_swatch, null);
        drawable = uiHelper.setTint(drawable, colorBackground);
        imageViewWallpaperColorBackgroundSwatch.setImageDrawable(drawable);

        // Same order as for the layer palette: set, refresh, then read the name and bitmap.
        paletteHelperWallpaperBackground.setColorSelected(colorBackground);
        paletteHelperWallpaperBackground.refreshPalette();

        textViewWallpaperColorBackgroundName.setText(paletteHelperWallpaperBackground.getColorSelectedName());
        imageViewWallpaperBackgroundColorPalette.setImageBitmap(paletteHelperWallpaperBackground.getPaletteBitmap());

        // Texture related
        int currentTexture = pref.getInt("wallpaper_texture_temp", 3);
        checkableImageViewWallpaperTexture0.setChecked(currentTexture == 0);
        checkableImageViewWallpaperTexture1.setChecked(currentTexture == 1);
        checkableImageViewWallpaperTexture2.setChecked(currentTexture == 2);
        checkableImageViewWallpaperTexture3.setChecked(currentTexture == 3);
        checkableImageViewWallpaperTexture4.setChecked(currentTexture == 4);

        actionByUser = true;
    }

    /**
     * Copies all 32 temp values onto the applied keys in one editor. These are 5 visibilities,
     * five each of shape, position, rotation, size and colour, the background colour, and the
     * texture. apply() updates the in-memory preferences at once and writes to disk in the
     * background, so the applied values are readable as soon as this returns. The method then
     * finishes through the ad or directly.
     */
    void saveConfiguration() {
        // Apply temporary wallpaper data to persistent wallpaper data
        boolean isLayer0Visible = pref.getBoolean("wallpaper_layer_0_visible_temp", true);
        boolean isLayer1Visible = pref.getBoolean("wallpaper_layer_1_visible_temp", true);
        boolean isLayer2Visible = pref.getBoolean("wallpaper_layer_2_visible_temp", true);
        boolean isLayer3Visible = pref.getBoolean("wallpaper_layer_3_visible_temp", true);
        boolean isLayer4Visible = pref.getBoolean("wallpaper_layer_4_visible_temp", false);
        int layer0Shape = pref.getInt("wallpaper_layer_0_shape_temp", 1);
        int layer1Shape = pref.getInt("wallpaper_layer_1_shape_temp", 1);
        int layer2Shape = pref.getInt("wallpaper_layer_2_shape_temp", 1);
        int layer3Shape = pref.getInt("wallpaper_layer_3_shape_temp", 1);
        int layer4Shape = pref.getInt("wallpaper_layer_4_shape_temp", 1);
        int layer0Position = pref.getInt("wallpaper_layer_0_position_temp", 2);
        int layer1Position = pref.getInt("wallpaper_layer_1_position_temp", 1);
        int layer2Position = pref.getInt("wallpaper_layer_2_position_temp", 1);
        int layer3Position = pref.getInt("wallpaper_layer_3_position_temp", 0);
        int layer4Position = pref.getInt("wallpaper_layer_4_position_temp", 0);
        int layer0Rotation = pref.getInt("wallpaper_layer_0_rotation_temp", 4);
        int layer1Rotation = pref.getInt("wallpaper_layer_1_rotation_temp", 3);
        int layer2Rotation = pref.getInt("wallpaper_layer_2_rotation_temp", 4);
        int layer3Rotation = pref.getInt("wallpaper_layer_3_rotation_temp", 3);
        int layer4Rotation = pref.getInt("wallpaper_layer_4_rotation_temp", 0);
        int layer0Size = pref.getInt("wallpaper_layer_0_size_temp", 0);
        int layer1Size = pref.getInt("wallpaper_layer_1_size_temp", 0);
        int layer2Size = pref.getInt("wallpaper_layer_2_size_temp", 0);
        int layer3Size = pref.getInt("wallpaper_layer_3_size_temp", 0);
        int layer4Size = pref.getInt("wallpaper_layer_4_size_temp", 0);
        int layer0Color = pref.getInt("wallpaper_layer_0_color_temp", 0xFF424242);
        int layer1Color = pref.getInt("wallpaper_layer_1_color_temp", 0xFFEF6C00);
        int layer2Color = pref.getInt("wallpaper_layer_2_color_temp", 0xFF616161);
        int layer3Color = pref.getInt("wallpaper_layer_3_color_temp", 0xFFF57C00);
        int layer4Color = pref.getInt("wallpaper_layer_4_color_temp", 0xFF757575);
        int backgroundColor = pref.getInt("wallpaper_background_color_temp", 0xFF212121);
        int texture = pref.getInt("wallpaper_texture_temp", 3);

        pref.edit().putBoolean("wallpaper_layer_0_visible", isLayer0Visible)
                .putBoolean("wallpaper_layer_1_visible", isLayer1Visible)
                .putBoolean("wallpaper_layer_2_visible", isLayer2Visible)
                .putBoolean("wallpaper_layer_3_visible", isLayer3Visible)
                .putBoolean("wallpaper_layer_4_visible", isLayer4Visible)
                .putInt("wallpaper_layer_0_shape", layer0Shape)
                .putInt("wallpaper_layer_1_shape", layer1Shape)
                .putInt("wallpaper_layer_2_shape", layer2Shape)
                .putInt("wallpaper_layer_3_shape", layer3Shape)
                .putInt("wallpaper_layer_4_shape", layer4Shape)
                .putInt("wallpaper_layer_0_position", layer0Position)
                .putInt("wallpaper_layer_1_position", layer1Position)
                .putInt("wallpaper_layer_2_position", layer2Position)
                .putInt("wallpaper_layer_3_position", layer3Position)
                .putInt("wallpaper_layer_4_position", layer4Position)
                .putInt("wallpaper_layer_0_rotation", layer0Rotation)
                .putInt("wallpaper_layer_1_rotation", layer1Rotation)
                .putInt("wallpaper_layer_2_rotation", layer2Rotation)
                .putInt("wallpaper_layer_3_rotation", layer3Rotation)
                .putInt("wallpaper_layer_4_rotation", layer4Rotation)
                .putInt("wallpaper_layer_0_size", layer0Size)
                .putInt("wallpaper_layer_1_size", layer1Size)
                .putInt("wallpaper_layer_2_size", layer2Size)
                .putInt("wallpaper_layer_3_size", layer3Size)
                .putInt("wallpaper_layer_4_size", layer4Size)
                .putInt("wallpaper_layer_0_color", layer0Color)
                .putInt("wallpaper_layer_1_color", layer1Color)
                .putInt("wallpaper_layer_2_color", layer2Color)
                .putInt("wallpaper_layer_3_color", layer3Color)
                .putInt("wallpaper_layer_4_color", layer4Color)
                .putInt("wallpaper_background_color", backgroundColor)
                .putInt("wallpaper_texture", texture)
                .apply();

        // Show the interstitial if ready; otherwise close right away
        if (mInterstitialAd.isLoaded()) {
            // Showing the ad defers the close to onAdClosed, and the mask view goes up in
            // onAdOpened in the meantime.
            mInterstitialAd.show();
        } else {
            // No ad is ready, so the save completes at once.
            closeActivity();
        }
    }

    /**
     * Ends a save. It drops the ad so any pending retry does nothing, records the target the save
     * button chose (0, 1, or -1 if unset), and returns RESULT_OK. onBackPressed finishes without
     * calling this, so a discarded session leaves the stored target screen and the result
     * untouched.
     */
    void closeActivity() {
        mInterstitialAd = null;

        pref.edit().putInt("wallpaper_target_screen", targetScreen).apply();

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Lets the layout draw under the status bar. On API 19 and 20 this uses the translucent status
     * flag. On 19 and above it sets the stable fullscreen layout flags. On 21 and above it clears
     * the translucent flag and makes the bar colour transparent instead. Below 19 nothing changes.
     */
    void setFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(ActivityWallpaper.this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(ActivityWallpaper.this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Sets or clears bits in the window's layout flags and pushes the edited attributes back
     * through setAttributes. For example, flags 0b0110 with bits 0b0100 and on set to false gives
     * 0b0010; with on set to true, flags 0b0010 gives 0b0110.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &=~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Saves the unsaved-edits flag, which onCreate reads back. The edited values need no saving
     * here because they are already in the temp preference keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("just_dummy", true);
        outState.putBoolean("changes_have_been_made", changesHaveBeenMade);

        super.onSaveInstanceState(outState);
    }

    /**
     * Drops the references to the palette views, the palette helpers and the UI helper after the
     * framework teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        imageViewWallpaperLayerColorSwatch = null;
        imageViewWallpaperLayerColorPalette = null;
        imageViewWallpaperColorBackgroundSwatch = null;
        imageViewWallpaperBackgroundColorPalette = null;
        paletteHelperWallpaperLayer = null;
        paletteHelperWallpaperBackground = null;
        uiHelper = null;
    }

    /**
     * With edits pending, asks before discarding; without edits, leaves at once. Both paths finish
     * without setResult, and the temp keys stay as they are until the next fresh start reseeds
     * them.
     */
    @Override
    public void onBackPressed() {
        if (changesHaveBeenMade) {
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setMessage(R.string.warning_quit_without_saving)
                    .setPositiveButton(R.string.generic_ok, (dialog, id) -> {
                        // Confirmed discard: the ad is dropped and any queued retry cancelled. The
                        // handler is set to null so a later load failure makes reloadAd return
                        // early.
                        mInterstitialAd = null;

                        adLoadHandler.removeCallbacks(runnableAdLoad);
                        adLoadHandler = null;

                        finish();
                    })
                    .setNegativeButton(R.string.generic_cancel, (dialog, id) -> {
                        // Cancel only dismisses the dialog; the edits and changesHaveBeenMade stay
                        // as they were.
                        dialog.cancel();
                    })
                    .show();
        } else {
            // No edits: the ad is dropped so a queued retry skips its load, while the handler
            // itself is kept.
            mInterstitialAd = null;

            finish();
        }
    }

    /**
     * Debug-level log with a fixed tag and a prefix naming this screen, used by all the ad
     * messages above.
     */
    void logMessage(String message) {
        Log.d("MCW", "[WALLPAPER] " + message);
    }
}
