/*
 * Lets the user edit the clock widget's look (base shape, four base layers, background, texture,
 * markers, needle and date) while watching a live preview. Each control writes its value into a
 * `_temp` key of one SharedPreferences file and then calls updateUI or updateClockPreview, which
 * read those temp keys back to redraw the preview and re-sync the controls. On a fresh start
 * onCreate seeds the temp keys from the committed keys. saveConfiguration copies them back, then
 * shows an interstitial ad if one is loaded, or finishes with RESULT_OK. Pressing back with edits
 * asks for confirmation and finishes without touching the committed keys.
 */
package com.dalteno.materialclockwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.widget.RadioButton;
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
 * Every control is kept as a field because updateUI and updateLayerPropertiesSection reach all of
 * them long after onCreate looked them up. Neither method may run before onCreate has assigned the
 * views, the palette helpers, drawableVisibilityOff and clockPreviewUpdateHelper.
 */
public class ActivityClock extends AppCompatActivity {

    /**
     * The application context, not the activity. It backs the preferences, resources, drawables,
     * palette helpers and ClockDrawHelper. Only the preview helper is given the activity itself.
     */
    Context context;
    Resources resources;
    /**
     * One private preferences file holds both the committed widget settings and their `_temp`
     * twins that this screen edits. All reads and writes in the class go through it, so the temp
     * keys double as the editor's working state.
     */
    SharedPreferences pref;
    /**
     * Tints the freshly loaded swatch drawables for the color rows in updateUI and
     * updateLayerPropertiesSection.
     */
    UIHelper uiHelper = new UIHelper();

    /**
     * Shown at the right end of a layer tab whose temp visibility is false. It is loaded once in
     * onCreate, before the first updateUI needs it.
     */
    Drawable drawableVisibilityOff;

    /**
     * Made visible when the interstitial opens, so it covers the editor while the ad is on screen.
     * Nothing here hides it again, because closing the ad finishes the activity.
     */
    ConstraintLayout maskClock;
    /**
     * Source of the random color set that the generate-colors button hands to clockDrawHelper.
     */
    ColorLibraryHelper colorLibraryHelper;

    // Interstitial ad variables
    private InterstitialAd mInterstitialAd;
    /**
     * Counts the retry loads scheduled by reloadAd. It is never reset, so one screen makes at most
     * three retries on top of the first load started in onCreate.
     */
    int adLoadAttemptCount = 0;

    // preview
    ImageView imageViewClockPreview, imageViewClockPreviewDummy;
    /**
     * Redraws the preview images on request; updateClockPreview is the only caller shown here
     * besides onDestroy's stop.
     */
    ClockPreviewUpdateHelper clockPreviewUpdateHelper;
    /**
     * Used only by the two generate buttons; it is built with the application context.
     */
    ClockDrawHelper clockDrawHelper;

    // preference
    Button buttonClockSave;

    // base
    CheckableImageView checkableImageViewClockBaseShapeShape0, checkableImageViewClockBaseShapeShape1;
    CheckableImageView checkableImageViewClockBaseShapeShape2, checkableImageViewClockBaseShapeShape3;
    CheckableImageView checkableImageViewClockBaseShapeShape4;
    SwitchCompat switchClockBaseShadow;
    CheckableTextView checkableTextViewClockLayer0, checkableTextViewClockLayer1, checkableTextViewClockLayer2, checkableTextViewClockLayer3;
    SwitchCompat switchCompatClockLayerVisible;
    TextView textViewClockLayerPosition;
    SeekBar seekBarClockLayerPosition;
    TextView textViewClockLayerRotation;
    SeekBar seekBarClockLayerRotation;
    TextView textViewClockBaseLayerColorName;
    ImageView imageViewClockBaseLayerColorSwatch, imageViewClockBaseLayerColorPalette;
    /**
     * Each color row pairs a PaletteHelper with its palette ImageView. The helper turns touches
     * into a selected color, and its listener writes that color to the row's temp key.
     */
    PaletteHelper paletteHelperClockBaseLayer;
    TextView textViewClockBaseBackgroundColorName;
    ImageView imageViewClockBaseBackgroundColorSwatch, imageViewClockBaseBackgroundColorPalette;
    Button buttonClockGenerateColors, buttonClockGenerateLayers;
    PaletteHelper paletteHelperClockBaseBackground;
    CheckableImageView checkableImageViewClockBaseTexture0, checkableImageViewClockBaseTexture1;
    CheckableImageView checkableImageViewClockBaseTexture2, checkableImageViewClockBaseTexture3, checkableImageViewClockBaseTexture4;

    // markers
    CheckableImageView checkableImageViewClockMarkersShape0, checkableImageViewClockMarkersShape1, checkableImageViewClockMarkersShape2;
    CheckableImageView checkableImageViewClockMarkersShape3, checkableImageViewClockMarkersShape4, checkableImageViewClockMarkersShape5;
    CheckableImageView checkableImageViewClockMarkersShape6, checkableImageViewClockMarkersShape7;
    TextView textViewClockMarkersColorName;
    ImageView imageViewClockMarkersColorSwatch, imageViewClockMarkersColorPalette;
    CheckableImageView checkableImageViewClockMarkersShape8, checkableImageViewClockMarkersShape9;
    SwitchCompat switchClockMarkersShadow;
    PaletteHelper paletteHelperClockMarkers;

    // needle
    CheckableImageView checkableImageViewClockNeedleShape0, checkableImageViewClockNeedleShape1, checkableImageViewClockNeedleShape2;
    CheckableImageView checkableImageViewClockNeedleShape3, checkableImageViewClockNeedleShape4, checkableImageViewClockNeedleShape5;
    CheckableImageView checkableImageViewClockNeedleShape6, checkableImageViewClockNeedleShape7, checkableImageViewClockNeedleShape8;
    CheckableImageView checkableImageViewClockNeedleShape9;
    SwitchCompat switchClockNeedleShadow;
    TextView textViewClockNeedleColorName;
    ImageView imageViewClockNeedleColorSwatch, imageViewClockNeedleColorPalette;
    PaletteHelper paletteHelperClockNeedle;

    // date
    SwitchCompat switchClockDateVisible;
    /**
     * The three date-order radio buttons map to clock_date_order_temp values 0 (DMY), 1 (MDY) and
     * 2 (YMD), both in their handlers and in updateUI.
     */
    RadioButton radioButtonClockDateOrderDMY;
    SwitchCompat switchClockDateDayOfWeek;
    SwitchCompat switchClockDateYear;
    SwitchCompat switchClockDateShorten;
    SwitchCompat switchClockDateShadow;
    RadioButton radioButtonClockDateOrderMDY;
    RadioButton radioButtonClockDateOrderYMD;
    TextView textViewClockDateColorName;
    ImageView imageViewClockDateColorSwatch, imageViewClockDateColorPalette;
    PaletteHelper paletteHelperClockDate;


    /**
     * Index 0 to 3 of the base layer that the properties section edits. It indexes the
     * four-element arrays in updateLayerPropertiesSection and is built into per-layer key names
     * such as clock_base_layer_2_position_temp, so it has to stay in that range. It is also
     * persisted under clock_current_layer, a committed key.
     */
    int currentLayer = 0;

    // general
    boolean actionByUser = true, changesHaveBeenMade = false;

    // ad loading handler
    private Handler adLoadHandler = new Handler();
    /**
     * The delayed retry posted by reloadAd. The null check matters because closeActivity and
     * onBackPressed drop mInterstitialAd while a retry may still be queued.
     */
    Runnable runnableAdLoad = new Runnable() {
        @Override
        public void run() {
            if (mInterstitialAd != null) {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the window flags and system UI visibility are in place
        // when the layout is first inflated and laid out.
        setFullscreen();
        setContentView(R.layout.activity_clock);

        // interstitial ad setup
        mInterstitialAd = new InterstitialAd(this);
        // This listener drives the end of the save flow. A failed load schedules a delayed retry,
        // opening the ad raises the mask over the editor, and closing the ad finishes the activity
        // the same way a save without an ad does.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                d("interstitialAd is loaded into memory.");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                d("interstitialAd failed to load.");
                // The load error's string form is logged for diagnosis before the retry is
                // scheduled.
                d(errorCode.toString());
                // Each failure, including the failure of a retry, comes back here, which is how
                // the retry count in reloadAd advances.
                reloadAd();
            }

            @Override
            public void onAdOpened() {
                maskClock.setVisibility(View.VISIBLE);
                d("interstitialAd is opened.");
            }

            @Override
            public void onAdClosed() {
                d("interstitialAd closed");
                // The activity only ends here after an ad was shown from saveConfiguration, so it
                // ends with RESULT_OK as well.
                closeActivity();
            }
        });
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Loading starts before the editor is set up, so an ad may be ready by the time Save is
        // pressed. Failures go through reloadAd.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // context & resources & preferences
        context = getApplicationContext();
        resources = context.getResources();
        // MODE_PRIVATE keeps the file to this app. Committed and temp keys share it, and
        // clock_current_layer lives here too.
        pref = context.getSharedPreferences("material_clock_widget_v1.0", Context.MODE_PRIVATE);

        // general
        maskClock = findViewById(R.id.maskClock);
        buttonClockSave = findViewById(R.id.buttonClockSave);
        // Save is the only path that copies the temp keys into the committed keys.
        buttonClockSave.setOnClickListener(v -> saveConfiguration());

        // if changes have been made, set that
        if (savedInstanceState != null) {
            // On recreation, for example after rotation, the temp keys already hold the edits in
            // preferences. Only the unsaved-changes flag has to come back from the bundle.
            changesHaveBeenMade = savedInstanceState.getBoolean("changes_have_been_made");
        }

        // preview
        imageViewClockPreview = findViewById(R.id.imageViewClockPreview);
        imageViewClockPreviewDummy = findViewById(R.id.imageViewClockPreviewDummy);

        // base
        checkableImageViewClockBaseShapeShape0 = findViewById(R.id.checkableImageViewClockBaseShape0);
        // Each of the five base-shape buttons stores its index, 0 to 4, in clock_base_shape_temp.
        // updateUI then checks only the matching button and redraws the preview.
        checkableImageViewClockBaseShapeShape0.setOnClickListener((view) -> {
            pref.edit().putInt("clock_base_shape_temp", 0).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockBaseShapeShape1 = findViewById(R.id.checkableImageViewClockBaseShape1);
        checkableImageViewClockBaseShapeShape1.setOnClickListener((view) -> {
            pref.edit().putInt("clock_base_shape_temp", 1).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockBaseShapeShape2 = findViewById(R.id.checkableImageViewClockBaseShape2);
        checkableImageViewClockBaseShapeShape2.setOnClickListener((view) -> {
            pref.edit().putInt("clock_base_shape_temp", 2).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockBaseShapeShape3 = findViewById(R.id.checkableImageViewClockBaseShape3);
        checkableImageViewClockBaseShapeShape3.setOnClickListener((view) -> {
            pref.edit().putInt("clock_base_shape_temp", 3).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockBaseShapeShape4 = findViewById(R.id.checkableImageViewClockBaseShape4);
        checkableImageViewClockBaseShapeShape4.setOnClickListener((view) -> {
            pref.edit().putInt("clock_base_shape_temp", 4).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableTextViewClockLayer0 = findViewById(R.id.checkableTextViewClockLayer0);
        // Tapping a layer tab only selects which layer the properties section edits. It stores the
        // choice in clock_current_layer and refreshes that section, without redrawing the preview
        // or flagging a change, because nothing that is drawn has changed.
        checkableTextViewClockLayer0.setOnClickListener((view) -> {
            currentLayer = 0;
            pref.edit().putInt("clock_current_layer", currentLayer).apply();
            updateLayerPropertiesSection();
        });
        // A long press flips that layer's temp visibility without selecting the layer. Layer 0
        // falls back to visible and layers 1 to 3 to hidden, the same defaults used everywhere
        // else in the class. Returning true consumes the long press, so the tab's click handler
        // does not also run.
        checkableTextViewClockLayer0.setOnLongClickListener(v -> {
            boolean currentValue = pref.getBoolean("clock_base_layer_0_visible_temp", true);
            pref.edit().putBoolean("clock_base_layer_0_visible_temp", !currentValue).apply();
            updateLayerPropertiesSection();
            updateClockPreview();
            changesHaveBeenMade = true;
            return true;
        });
        checkableTextViewClockLayer1 = findViewById(R.id.checkableTextViewClockLayer1);
        checkableTextViewClockLayer1.setOnClickListener((view) -> {
            currentLayer = 1;
            pref.edit().putInt("clock_current_layer", currentLayer).apply();
            updateLayerPropertiesSection();
        });
        checkableTextViewClockLayer1.setOnLongClickListener(v -> {
            boolean currentValue = pref.getBoolean("clock_base_layer_1_visible_temp", false);
            pref.edit().putBoolean("clock_base_layer_1_visible_temp", !currentValue).apply();
            updateLayerPropertiesSection();
            updateClockPreview();
            changesHaveBeenMade = true;
            return true;
        });
        checkableTextViewClockLayer2 = findViewById(R.id.checkableTextViewClockLayer2);
        checkableTextViewClockLayer2.setOnClickListener((view) -> {
            currentLayer = 2;
            pref.edit().putInt("clock_current_layer", currentLayer).apply();
            updateLayerPropertiesSection();
        });
        checkableTextViewClockLayer2.setOnLongClickListener(v -> {
            boolean currentValue = pref.getBoolean("clock_base_layer_2_visible_temp", false);
            pref.edit().putBoolean("clock_base_layer_2_visible_temp", !currentValue).apply();
            updateLayerPropertiesSection();
            updateClockPreview();
            changesHaveBeenMade = true;
            return true;
        });
        checkableTextViewClockLayer3 = findViewById(R.id.checkableTextViewClockLayer3);
        checkableTextViewClockLayer3.setOnClickListener((view) -> {
            currentLayer = 3;
            pref.edit().putInt("clock_current_layer", currentLayer).apply();
            updateLayerPropertiesSection();
        });
        checkableTextViewClockLayer3.setOnLongClickListener(v -> {
            boolean currentValue = pref.getBoolean("clock_base_layer_3_visible_temp", false);
            pref.edit().putBoolean("clock_base_layer_3_visible_temp", !currentValue).apply();
            updateLayerPropertiesSection();
            updateClockPreview();
            changesHaveBeenMade = true;
            return true;
        });
        switchCompatClockLayerVisible = findViewById(R.id.switchCompatClockLayerVisible);
        // Writes the switch's new state to the selected layer's visibility key. It then refreshes
        // the layer section with actionByUser false, so the section setting this same switch and
        // the tabs cannot feed back into a guarded handler.
        switchCompatClockLayerVisible.setOnClickListener((view) -> {
            if (actionByUser) {
                pref.edit().putBoolean("clock_base_layer_" + currentLayer + "_visible_temp", switchCompatClockLayerVisible.isChecked()).apply();
                updateClockPreview();
                actionByUser = false;
                updateLayerPropertiesSection();
                actionByUser = true;
                changesHaveBeenMade = true;
            }
        });
        textViewClockLayerPosition = findViewById(R.id.textViewClockLayerPosition);
        seekBarClockLayerPosition = findViewById(R.id.seekBarClockLayerPosition);
        // Only drags by the user are stored. updateLayerPropertiesSection calls setProgress
        // whenever another layer is selected, which reaches this listener with fromUser false and
        // must not copy the old position onto the newly selected layer.
        seekBarClockLayerPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("clock_base_layer_" + currentLayer + "_position_temp", progress).apply();
                    updateUI();
                    changesHaveBeenMade = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        textViewClockLayerRotation = findViewById(R.id.textViewClockLayerRotation);
        seekBarClockLayerRotation = findViewById(R.id.seekBarClockLayerRotation);
        // Stores the raw rotation step under the selected layer. The fromUser test has the same
        // reason as for the position bar, and updateUI refreshes the degree label.
        seekBarClockLayerRotation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("clock_base_layer_" + currentLayer + "_rotation_temp", progress).apply();
                    updateUI();
                    changesHaveBeenMade = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        textViewClockBaseLayerColorName = findViewById(R.id.textViewClockBaseLayerColorName);
        imageViewClockBaseLayerColorSwatch = findViewById(R.id.imageViewClockBaseLayerColorSwatch);
        imageViewClockBaseLayerColorPalette = findViewById(R.id.imageViewClockBaseLayerColorPalette);
        // Touch events go straight to the palette helper. The lambda reads the field at touch
        // time, so it uses the helper assigned further down in onCreate. Returning true keeps the
        // rest of the gesture coming to this listener.
        imageViewClockBaseLayerColorPalette.setOnTouchListener((v, event) -> {
            paletteHelperClockBaseLayer.imageViewTouched(event);
            return true;
        });
        textViewClockBaseBackgroundColorName = findViewById(R.id.textViewClockBaseBackgroundColorName);
        imageViewClockBaseBackgroundColorSwatch = findViewById(R.id.imageViewClockBaseBackgroundColorSwatch);
        imageViewClockBaseBackgroundColorPalette = findViewById(R.id.imageViewClockBaseBackgroundColorPalette);
        imageViewClockBaseBackgroundColorPalette.setOnTouchListener((v, event) -> {
            paletteHelperClockBaseBackground.imageViewTouched(event);
            return true;
        });
        buttonClockGenerateColors = findViewById(R.id.buttonClockGenerateColors);
        // Hands a fresh random color set to clockDrawHelper. updateUI then re-reads every temp
        // key, so the swatches, palettes and preview show whatever is stored afterwards.
        buttonClockGenerateColors.setOnClickListener((view) -> {
            clockDrawHelper.makeRandomClockColors(colorLibraryHelper.generateRandomColorSet(), false);
            updateUI();
            changesHaveBeenMade = true;
        });
        buttonClockGenerateLayers = findViewById(R.id.buttonClockGenerateLayers);
        buttonClockGenerateLayers.setOnClickListener((view) -> {
            // Same pattern as the color generator, but for the layer setup. updateUI re-reads all
            // layer keys, so the tabs and properties of the current layer follow the stored
            // result.
            clockDrawHelper.makeRandomClockLayers(false);
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockBaseTexture0 = findViewById(R.id.checkableImageViewClockBaseTexture0);
        // The five texture buttons store indexes 0 to 4 in clock_base_texture_temp. updateUI
        // checks the matching one, with 1 as the default.
        checkableImageViewClockBaseTexture0.setOnClickListener((view) -> {
            pref.edit().putInt("clock_base_texture_temp", 0).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockBaseTexture1 = findViewById(R.id.checkableImageViewClockBaseTexture1);
        checkableImageViewClockBaseTexture1.setOnClickListener((view) -> {
            pref.edit().putInt("clock_base_texture_temp", 1).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockBaseTexture2 = findViewById(R.id.checkableImageViewClockBaseTexture2);
        checkableImageViewClockBaseTexture2.setOnClickListener((view) -> {
            pref.edit().putInt("clock_base_texture_temp", 2).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockBaseTexture3 = findViewById(R.id.checkableImageViewClockBaseTexture3);
        checkableImageViewClockBaseTexture3.setOnClickListener((view) -> {
            pref.edit().putInt("clock_base_texture_temp", 3).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockBaseTexture4 = findViewById(R.id.checkableImageViewClockBaseTexture4);
        checkableImageViewClockBaseTexture4.setOnClickListener((view) -> {
            pref.edit().putInt("clock_base_texture_temp", 4).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        switchClockBaseShadow = findViewById(R.id.switchClockBaseShadow);
        // The switch has already toggled when the click arrives, so isChecked gives the new value
        // to store. The actionByUser guard follows the same convention as the other switches.
        switchClockBaseShadow.setOnClickListener((view) -> {
            if (actionByUser) {
                pref.edit().putBoolean("clock_base_shadow_temp", switchClockBaseShadow.isChecked()).apply();
                updateUI();
                changesHaveBeenMade = true;
            }
        });
        paletteHelperClockBaseLayer = new PaletteHelper(context, imageViewClockBaseLayerColorPalette);
        // The picked color is written to the temp color key of currentLayer as it is at pick time,
        // so it lands on whichever layer tab is active. updateUI then refreshes the swatch, name
        // and palette.
        paletteHelperClockBaseLayer.setPaletteHelperListener(() -> {
            pref.edit().putInt("clock_base_layer_" + currentLayer + "_color_temp", paletteHelperClockBaseLayer.getColorSelected()).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        paletteHelperClockBaseBackground = new PaletteHelper(context, imageViewClockBaseBackgroundColorPalette);
        // The background color is a single key, not per layer, so it does not depend on
        // currentLayer.
        paletteHelperClockBaseBackground.setPaletteHelperListener(() -> {
            pref.edit().putInt("clock_base_background_color_temp", paletteHelperClockBaseBackground.getColorSelected()).apply();
            updateUI();
            changesHaveBeenMade = true;
        });

        // markers
        checkableImageViewClockMarkersShape0 = findViewById(R.id.checkableImageViewClockMarkersShape0);
        // The ten marker-shape buttons store indexes 0 to 9 in clock_markers_shape_temp. The
        // default elsewhere is 5.
        checkableImageViewClockMarkersShape0.setOnClickListener((view) -> {
            pref.edit().putInt("clock_markers_shape_temp", 0).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockMarkersShape1 = findViewById(R.id.checkableImageViewClockMarkersShape1);
        checkableImageViewClockMarkersShape1.setOnClickListener((view) -> {
            pref.edit().putInt("clock_markers_shape_temp", 1).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockMarkersShape2 = findViewById(R.id.checkableImageViewClockMarkersShape2);
        checkableImageViewClockMarkersShape2.setOnClickListener((view) -> {
            pref.edit().putInt("clock_markers_shape_temp", 2).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockMarkersShape3 = findViewById(R.id.checkableImageViewClockMarkersShape3);
        checkableImageViewClockMarkersShape3.setOnClickListener((view) -> {
            pref.edit().putInt("clock_markers_shape_temp", 3).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockMarkersShape4 = findViewById(R.id.checkableImageViewClockMarkersShape4);
        checkableImageViewClockMarkersShape4.setOnClickListener((view) -> {
            pref.edit().putInt("clock_markers_shape_temp", 4).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockMarkersShape5 = findViewById(R.id.checkableImageViewClockMarkersShape5);
        checkableImageViewClockMarkersShape5.setOnClickListener((view) -> {
            pref.edit().putInt("clock_markers_shape_temp", 5).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockMarkersShape6 = findViewById(R.id.checkableImageViewClockMarkersShape6);
        checkableImageViewClockMarkersShape6.setOnClickListener((view) -> {
            pref.edit().putInt("clock_markers_shape_temp", 6).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockMarkersShape7 = findViewById(R.id.checkableImageViewClockMarkersShape7);
        checkableImageViewClockMarkersShape7.setOnClickListener((view) -> {
            pref.edit().putInt("clock_markers_shape_temp", 7).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockMarkersShape8 = findViewById(R.id.checkableImageViewClockMarkersShape8);
        checkableImageViewClockMarkersShape8.setOnClickListener((view) -> {
            pref.edit().putInt("clock_markers_shape_temp", 8).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockMarkersShape9 = findViewById(R.id.checkableImageViewClockMarkersShape9);
        checkableImageViewClockMarkersShape9.setOnClickListener((view) -> {
            pref.edit().putInt("clock_markers_shape_temp", 9).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        textViewClockMarkersColorName = findViewById(R.id.textViewClockMarkersColorName);
        imageViewClockMarkersColorSwatch = findViewById(R.id.imageViewClockMarkersColorSwatch);
        imageViewClockMarkersColorPalette = findViewById(R.id.imageViewClockMarkersColorPalette);
        imageViewClockMarkersColorPalette.setOnTouchListener((v, event) -> {
            paletteHelperClockMarkers.imageViewTouched(event);
            return true;
        });
        switchClockMarkersShadow = findViewById(R.id.switchClockMarkersShadow);
        // Stores the marker-shadow toggle. updateUI resyncs all controls afterwards, and the
        // preview is redrawn there.
        switchClockMarkersShadow.setOnClickListener((view) -> {
            if (actionByUser) {
                pref.edit().putBoolean("clock_markers_shadow_temp", switchClockMarkersShadow.isChecked()).apply();
                updateUI();
                changesHaveBeenMade = true;
            }
        });
        paletteHelperClockMarkers = new PaletteHelper(context, imageViewClockMarkersColorPalette);
        // The marker color goes to one key. updateUI refreshes the swatch, the name and the
        // palette bitmap along with the preview.
        paletteHelperClockMarkers.setPaletteHelperListener(() -> {
            pref.edit().putInt("clock_markers_color_temp", paletteHelperClockMarkers.getColorSelected()).apply();
            updateUI();
            changesHaveBeenMade = true;
        });

        // needle
        checkableImageViewClockNeedleShape0 = findViewById(R.id.checkableImageViewClockNeedleShape0);
        // The ten needle-shape buttons store indexes 0 to 9 in clock_needle_shape_temp. The
        // default elsewhere is 5.
        checkableImageViewClockNeedleShape0.setOnClickListener((view) -> {
            pref.edit().putInt("clock_needle_shape_temp", 0).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockNeedleShape1 = findViewById(R.id.checkableImageViewClockNeedleShape1);
        checkableImageViewClockNeedleShape1.setOnClickListener((view) -> {
            pref.edit().putInt("clock_needle_shape_temp", 1).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockNeedleShape2 = findViewById(R.id.checkableImageViewClockNeedleShape2);
        checkableImageViewClockNeedleShape2.setOnClickListener((view) -> {
            pref.edit().putInt("clock_needle_shape_temp", 2).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockNeedleShape3 = findViewById(R.id.checkableImageViewClockNeedleShape3);
        checkableImageViewClockNeedleShape3.setOnClickListener((view) -> {
            pref.edit().putInt("clock_needle_shape_temp", 3).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockNeedleShape4 = findViewById(R.id.checkableImageViewClockNeedleShape4);
        checkableImageViewClockNeedleShape4.setOnClickListener((view) -> {
            pref.edit().putInt("clock_needle_shape_temp", 4).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockNeedleShape5 = findViewById(R.id.checkableImageViewClockNeedleShape5);
        checkableImageViewClockNeedleShape5.setOnClickListener((view) -> {
            pref.edit().putInt("clock_needle_shape_temp", 5).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockNeedleShape6 = findViewById(R.id.checkableImageViewClockNeedleShape6);
        checkableImageViewClockNeedleShape6.setOnClickListener((view) -> {
            pref.edit().putInt("clock_needle_shape_temp", 6).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockNeedleShape7 = findViewById(R.id.checkableImageViewClockNeedleShape7);
        checkableImageViewClockNeedleShape7.setOnClickListener((view) -> {
            pref.edit().putInt("clock_needle_shape_temp", 7).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockNeedleShape8 = findViewById(R.id.checkableImageViewClockNeedleShape8);
        checkableImageViewClockNeedleShape8.setOnClickListener((view) -> {
            pref.edit().putInt("clock_needle_shape_temp", 8).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        checkableImageViewClockNeedleShape9 = findViewById(R.id.checkableImageViewClockNeedleShape9);
        checkableImageViewClockNeedleShape9.setOnClickListener((view) -> {
            pref.edit().putInt("clock_needle_shape_temp", 9).apply();
            updateUI();
            changesHaveBeenMade = true;
        });
        switchClockNeedleShadow = findViewById(R.id.switchClockNeedleShadow);
        switchClockNeedleShadow.setOnClickListener((view) -> {
            if (actionByUser) {
                pref.edit().putBoolean("clock_needle_shadow_temp", switchClockNeedleShadow.isChecked()).apply();
                updateUI();
                changesHaveBeenMade = true;
            }
        });
        textViewClockNeedleColorName = findViewById(R.id.textViewNeedleColorName);
        imageViewClockNeedleColorSwatch = findViewById(R.id.imageViewClockNeedleColorSwatch);
        imageViewClockNeedleColorPalette = findViewById(R.id.imageViewClockNeedleColorPalette);
        imageViewClockNeedleColorPalette.setOnTouchListener((view, event) -> {
            paletteHelperClockNeedle.imageViewTouched(event);
            return true;
        });
        paletteHelperClockNeedle = new PaletteHelper(context, imageViewClockNeedleColorPalette);
        // The needle color is written, then updateUI refreshes the swatch, the color name and the
        // preview.
        paletteHelperClockNeedle.setPaletteHelperListener(() -> {
            pref.edit().putInt("clock_needle_color_temp", paletteHelperClockNeedle.getColorSelected()).apply();
            updateUI();
            changesHaveBeenMade = true;
        });

        // date
        switchClockDateVisible = findViewById(R.id.switchClockDateVisible);
        // The date switches call only updateClockPreview: the switch already shows its own new
        // state, and no other control depends on it. The date color handler below needs updateUI,
        // because its swatch and name change.
        switchClockDateVisible.setOnClickListener((view) -> {
            if (actionByUser) {
                pref.edit().putBoolean("clock_date_visible_temp", switchClockDateVisible.isChecked()).apply();
                updateClockPreview();
                changesHaveBeenMade = true;
            }
        });
        radioButtonClockDateOrderDMY = findViewById(R.id.radioButtonClockDateOrderDMY);
        // Radio buttons report through OnCheckedChangeListener, which also fires when updateUI
        // calls setChecked and when a button turns unchecked. The isChecked test keeps only the
        // newly selected button, and actionByUser filters out updateUI's own calls.
        radioButtonClockDateOrderDMY.setOnCheckedChangeListener((view, isChecked) -> {
            if (isChecked && actionByUser) {
                pref.edit().putInt("clock_date_order_temp", 0).apply();
                updateClockPreview();
                changesHaveBeenMade = true;
            }
        });
        radioButtonClockDateOrderMDY = findViewById(R.id.radioButtonClockDateOrderMDY);
        radioButtonClockDateOrderMDY.setOnCheckedChangeListener((view, isChecked) -> {
            if (isChecked && actionByUser) {
                pref.edit().putInt("clock_date_order_temp", 1).apply();
                updateClockPreview();
                changesHaveBeenMade = true;
            }
        });
        radioButtonClockDateOrderYMD = findViewById(R.id.radioButtonClockDateOrderYMD);
        radioButtonClockDateOrderYMD.setOnCheckedChangeListener((view, isChecked) -> {
            if (isChecked && actionByUser) {
                pref.edit().putInt("clock_date_order_temp", 2).apply();
                updateClockPreview();
                changesHaveBeenMade = true;
            }
        });
        textViewClockDateColorName = findViewById(R.id.textViewClockDateColorName);
        imageViewClockDateColorSwatch = findViewById(R.id.imageViewClockDateColorSwatch);
        imageViewClockDateColorPalette = findViewById(R.id.imageViewClockDateColorPalette);
        imageViewClockDateColorPalette.setOnTouchListener((v, event) -> {
            paletteHelperClockDate.imageViewTouched(event);
            return true;
        });
        switchClockDateDayOfWeek = findViewById(R.id.switchClockDateDayOfWeek);
        switchClockDateDayOfWeek.setOnClickListener((view) -> {
            if (actionByUser) {
                pref.edit().putBoolean("clock_date_day_of_week_temp", switchClockDateDayOfWeek.isChecked()).apply();
                updateClockPreview();
                changesHaveBeenMade = true;
            }
        });
        switchClockDateYear = findViewById(R.id.switchClockDateYear);
        switchClockDateYear.setOnClickListener((view) -> {
            if (actionByUser) {
                pref.edit().putBoolean("clock_date_year_temp", switchClockDateYear.isChecked()).apply();
                updateClockPreview();
                changesHaveBeenMade = true;
            }
        });
        switchClockDateShorten = findViewById(R.id.switchClockDateShorten);
        switchClockDateShorten.setOnClickListener((view) -> {
            if (actionByUser) {
                pref.edit().putBoolean("clock_date_shorten_temp", switchClockDateShorten.isChecked()).apply();
                updateClockPreview();
                changesHaveBeenMade = true;
            }
        });
        switchClockDateShadow = findViewById(R.id.switchClockDateShadow);
        switchClockDateShadow.setOnClickListener((view) -> {
            if (actionByUser) {
                pref.edit().putBoolean("clock_date_shadow_temp", switchClockDateShadow.isChecked()).apply();
                updateClockPreview();
                changesHaveBeenMade = true;
            }
        });
        paletteHelperClockDate = new PaletteHelper(context, imageViewClockDateColorPalette);
        // The date color uses updateUI rather than just the preview, because the date swatch,
        // color name and palette must follow the new color.
        paletteHelperClockDate.setPaletteHelperListener(() -> {
            pref.edit().putInt("clock_date_color_temp", paletteHelperClockDate.getColorSelected()).apply();
            updateUI();
            changesHaveBeenMade = true;
        });

        // default settings
        if (savedInstanceState == null) {
            boolean isBaseLayer0Visible = pref.getBoolean("clock_base_layer_0_visible", true);
            boolean isBaseLayer1Visible = pref.getBoolean("clock_base_layer_1_visible", false);
            boolean isBaseLayer2Visible = pref.getBoolean("clock_base_layer_2_visible", false);
            boolean isBaseLayer3Visible = pref.getBoolean("clock_base_layer_3_visible", false);
            boolean isBaseShadowEnabled = pref.getBoolean("clock_base_shadow", true);
            boolean isMarkersShadowEnabled = pref.getBoolean("clock_markers_shadow", true);
            boolean isNeedleShadowEnabled = pref.getBoolean("clock_needle_shadow", true);
            boolean isDateVisible = pref.getBoolean("clock_date_visible", true);
            boolean isDateDayOfWeekVisible = pref.getBoolean("clock_date_day_of_week", true);
            boolean isDateYearVisible = pref.getBoolean("clock_date_year", true);
            boolean isDateShortenEnabled = pref.getBoolean("clock_date_shorten", false);
            boolean isDateShadowEnabled = pref.getBoolean("clock_date_shadow", true);
            int baseShapeInt = pref.getInt("clock_base_shape", 1);
            int baseLayer0PositionInt = pref.getInt("clock_base_layer_0_position", 5);
            int baseLayer1PositionInt = pref.getInt("clock_base_layer_1_position", 0);
            int baseLayer2PositionInt = pref.getInt("clock_base_layer_2_position", 0);
            int baseLayer3PositionInt = pref.getInt("clock_base_layer_3_position", 0);
            int baseLayer0RotationInt = pref.getInt("clock_base_layer_0_rotation", 2);
            int baseLayer1RotationInt = pref.getInt("clock_base_layer_1_rotation", 0);
            int baseLayer2RotationInt = pref.getInt("clock_base_layer_2_rotation", 0);
            int baseLayer3RotationInt = pref.getInt("clock_base_layer_3_rotation", 0);
            int baseLayer0ColorInt = pref.getInt("clock_base_layer_0_color", 0xFFEF6C00);
            int baseLayer1ColorInt = pref.getInt("clock_base_layer_1_color", 0xFFEF6C00);
            int baseLayer2ColorInt = pref.getInt("clock_base_layer_2_color", 0xFFEF6C00);
            int baseLayer3ColorInt = pref.getInt("clock_base_layer_3_color", 0xFFEF6C00);
            int baseBackgroundColorInt = pref.getInt("clock_base_background_color", 0xFF424242);
            int baseTextureInt = pref.getInt("clock_base_texture", 1);
            int markersShapeInt = pref.getInt("clock_markers_shape", 5);
            int markersColorInt = pref.getInt("clock_markers_color", 0xFFFFF590);
            int needleShapeInt = pref.getInt("clock_needle_shape", 5);
            int needleColorInt = pref.getInt("clock_needle_color", 0xFFFFF9C4);
            int dateOrderInt = pref.getInt("clock_date_order", 0);
            int dateColorInt = pref.getInt("clock_date_color", 0xFFFAFAFA);
            // All temp keys go out in one editor and a single apply. apply updates the in-memory
            // values at once and writes to disk in the background, so the reads in the first
            // updateUI below already see them.
            pref.edit().putInt("clock_base_shape_temp", baseShapeInt)
                    .putBoolean("clock_base_layer_0_visible_temp", isBaseLayer0Visible)
                    .putBoolean("clock_base_layer_1_visible_temp", isBaseLayer1Visible)
                    .putBoolean("clock_base_layer_2_visible_temp", isBaseLayer2Visible)
                    .putBoolean("clock_base_layer_3_visible_temp", isBaseLayer3Visible)
                    .putInt("clock_base_layer_0_position_temp", baseLayer0PositionInt)
                    .putInt("clock_base_layer_1_position_temp", baseLayer1PositionInt)
                    .putInt("clock_base_layer_2_position_temp", baseLayer2PositionInt)
                    .putInt("clock_base_layer_3_position_temp", baseLayer3PositionInt)
                    .putInt("clock_base_layer_0_rotation_temp", baseLayer0RotationInt)
                    .putInt("clock_base_layer_1_rotation_temp", baseLayer1RotationInt)
                    .putInt("clock_base_layer_2_rotation_temp", baseLayer2RotationInt)
                    .putInt("clock_base_layer_3_rotation_temp", baseLayer3RotationInt)
                    .putInt("clock_base_layer_0_color_temp", baseLayer0ColorInt)
                    .putInt("clock_base_layer_1_color_temp", baseLayer1ColorInt)
                    .putInt("clock_base_layer_2_color_temp", baseLayer2ColorInt)
                    .putInt("clock_base_layer_3_color_temp", baseLayer3ColorInt)
                    .putInt("clock_base_background_color_temp", baseBackgroundColorInt)
                    .putInt("clock_base_texture_temp", baseTextureInt)
                    .putBoolean("clock_base_shadow_temp", isBaseShadowEnabled)
                    .putInt("clock_markers_shape_temp", markersShapeInt)
                    .putInt("clock_markers_color_temp", markersColorInt)
                    .putBoolean("clock_markers_shadow_temp", isMarkersShadowEnabled)
                    .putInt("clock_needle_shape_temp", needleShapeInt)
                    .putInt("clock_needle_color_temp", needleColorInt)
                    .putBoolean("clock_needle_shadow_temp", isNeedleShadowEnabled)
                    .putBoolean("clock_date_visible_temp", isDateVisible)
                    .putInt("clock_date_order_temp", dateOrderInt)
                    .putInt("clock_date_color_temp", dateColorInt)
                    .putBoolean("clock_date_day_of_week_temp", isDateDayOfWeekVisible)
                    .putBoolean("clock_date_year_temp", isDateYearVisible)
                    .putBoolean("clock_date_shorten_temp", isDateShortenEnabled)
                    .putBoolean("clock_date_shadow_temp", isDateShadowEnabled)
                    .apply();
        }

        // prep vars
        drawableVisibilityOff = ContextCompat.getDrawable(context, R.drawable.ic_visibility_off_24px);
        colorLibraryHelper = new ColorLibraryHelper();
        // Restores the last selected layer tab, which is kept under its own key whether or not the
        // configuration was ever saved.
        currentLayer = pref.getInt("clock_current_layer", 0);

        clockDrawHelper = new ClockDrawHelper(context);
        // Both helpers must exist before updateUI, whose first step redraws the preview through
        // clockPreviewUpdateHelper.
        clockPreviewUpdateHelper = new ClockPreviewUpdateHelper(ActivityClock.this, imageViewClockPreview, imageViewClockPreviewDummy, 0, "BASE");

        // The first sync of every control to the temp keys, which also draws the first preview.
        // From here on the guarded listeners respond to the user.
        updateUI();

    }

    /**
     * Schedules the next ad load 90000 ms (90 seconds) out, replacing any pending one. The count
     * goes from 0 to 1, 2 and 3 on the first three failures; the fourth failure finds it at 3 and
     * only logs. That makes at most four loads, counting the one in onCreate.
     */
    void reloadAd() {
        // A confirmed discard drops the handler; a load that fails after it is not retried.
        if (adLoadHandler == null) return;
        // Dropping any pending run first keeps at most one retry queued, even if failures arrive
        // close together.
        adLoadHandler.removeCallbacks(runnableAdLoad);
        if (adLoadAttemptCount < 3) {
            adLoadAttemptCount++;
            adLoadHandler.postDelayed(runnableAdLoad, 90000);
        } else {
            d("no longer tries to load ad.");
        }
    }

    /**
     * Asks the preview helper to redraw now. Every editing path reaches it either directly or
     * through updateUI.
     */
    void updateClockPreview() {
        clockPreviewUpdateHelper.updateNow();
    }

    /**
     * Re-syncs the layer tabs and the controls of the layer picked by currentLayer from the temp
     * keys. All four layers are read so that each tab can show or hide its hidden icon. The
     * switch, seek bars, labels, swatch and palette show the selected layer only. The fallback
     * values here must match those used in onCreate and saveConfiguration.
     */
    void updateLayerPropertiesSection() {
        boolean[] layerVisibles = new boolean[]{
                pref.getBoolean("clock_base_layer_0_visible_temp", true),
                pref.getBoolean("clock_base_layer_1_visible_temp", false),
                pref.getBoolean("clock_base_layer_2_visible_temp", false),
                pref.getBoolean("clock_base_layer_3_visible_temp", false)
        };

        int[] layerPositions = new int[]{
                pref.getInt("clock_base_layer_0_position_temp", 5),
                pref.getInt("clock_base_layer_1_position_temp", 0),
                pref.getInt("clock_base_layer_2_position_temp", 0),
                pref.getInt("clock_base_layer_3_position_temp", 0)
        };

        int[] layerRotations = new int[]{
                pref.getInt("clock_base_layer_0_rotation_temp", 2),
                pref.getInt("clock_base_layer_1_rotation_temp", 0),
                pref.getInt("clock_base_layer_2_rotation_temp", 0),
                pref.getInt("clock_base_layer_3_rotation_temp", 0)
        };

        int[] layerColors = new int[]{
                pref.getInt("clock_base_layer_0_color_temp", 0xFFEF6C00),
                pref.getInt("clock_base_layer_1_color_temp", 0xFFEF6C00),
                pref.getInt("clock_base_layer_2_color_temp", 0xFFEF6C00),
                pref.getInt("clock_base_layer_3_color_temp", 0xFFEF6C00)
        };

        // Exactly one tab ends up checked for any currentLayer from 0 to 3.
        checkableTextViewClockLayer0.setChecked(currentLayer == 0);
        checkableTextViewClockLayer1.setChecked(currentLayer == 1);
        checkableTextViewClockLayer2.setChecked(currentLayer == 2);
        checkableTextViewClockLayer3.setChecked(currentLayer == 3);

        // Passing null as the end drawable removes the icon, so only layers whose temp visibility
        // is false carry it.
        checkableTextViewClockLayer0.setCompoundDrawablesWithIntrinsicBounds(null, null, layerVisibles[0]? null : drawableVisibilityOff, null);
        checkableTextViewClockLayer1.setCompoundDrawablesWithIntrinsicBounds(null, null, layerVisibles[1]? null : drawableVisibilityOff, null);
        checkableTextViewClockLayer2.setCompoundDrawablesWithIntrinsicBounds(null, null, layerVisibles[2]? null : drawableVisibilityOff, null);
        checkableTextViewClockLayer3.setCompoundDrawablesWithIntrinsicBounds(null, null, layerVisibles[3]? null : drawableVisibilityOff, null);

        switchCompatClockLayerVisible.setChecked(layerVisibles[currentLayer]);

        seekBarClockLayerPosition.setProgress(layerPositions[currentLayer]);
        // The label shows the stored progress shifted down by 3. Progress 5, the layer-0 default,
        // reads "2", and progress 0 reads "-3".
        textViewClockLayerPosition.setText(String.valueOf(layerPositions[currentLayer] - 3));

        // each rotation step is 45 degrees
        seekBarClockLayerRotation.setProgress(layerRotations[currentLayer]);
        // Step 2, the layer-0 default, reads "90°", and step 0 reads "0°".
        textViewClockLayerRotation.setText(layerRotations[currentLayer] * 45 + "°");

        // A swatch drawable is fetched and tinted with the layer's color. The palette helper is
        // then given the same color before refreshPalette rebuilds the bitmap shown below, and the
        // color name is read back from it.
        Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.color_swatch, null);
        drawable = uiHelper.setTint(drawable, layerColors[currentLayer]);
        imageViewClockBaseLayerColorSwatch.setImageDrawable(drawable);
        paletteHelperClockBaseLayer.setColorSelected(layerColors[currentLayer]);
        paletteHelperClockBaseLayer.refreshPalette();
        textViewClockBaseLayerColorName.setText(paletteHelperClockBaseLayer.getColorSelectedName());
        imageViewClockBaseLayerColorPalette.setImageBitmap(paletteHelperClockBaseLayer.getPaletteBitmap());

    }

    /**
     * Re-syncs the preview and every control from the temp keys, section by section. actionByUser
     * stays false for the whole body, so the setChecked calls here, and the change listeners they
     * trigger, neither write back nor flag a change. It turns true again only on the last line.
     */
    void updateUI() {
        actionByUser = false;
        // The preview is redrawn first, before the controls, from the same temp keys.
        updateClockPreview();

        // base
        int clockBaseShapeInt = pref.getInt("clock_base_shape_temp", 1);
        // Exactly one of the five base-shape buttons is checked. A stored value outside 0 to 4
        // would leave all of them unchecked.
        checkableImageViewClockBaseShapeShape0.setChecked(clockBaseShapeInt == 0);
        checkableImageViewClockBaseShapeShape1.setChecked(clockBaseShapeInt == 1);
        checkableImageViewClockBaseShapeShape2.setChecked(clockBaseShapeInt == 2);
        checkableImageViewClockBaseShapeShape3.setChecked(clockBaseShapeInt == 3);
        checkableImageViewClockBaseShapeShape4.setChecked(clockBaseShapeInt == 4);

        // The layer tabs and layer controls are refreshed with actionByUser still false.
        updateLayerPropertiesSection();

        // The background color row follows the same swatch, palette and name sequence as the layer
        // color row, keyed on the single background key.
        int backgroundColorInt = pref.getInt("clock_base_background_color_temp", 0xFF424242);
        Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.color_swatch, null);
        drawable = uiHelper.setTint(drawable, backgroundColorInt);
        imageViewClockBaseBackgroundColorSwatch.setImageDrawable(drawable);
        paletteHelperClockBaseBackground.setColorSelected(backgroundColorInt);
        paletteHelperClockBaseBackground.refreshPalette();
        textViewClockBaseBackgroundColorName.setText(paletteHelperClockBaseBackground.getColorSelectedName());
        imageViewClockBaseBackgroundColorPalette.setImageBitmap(paletteHelperClockBaseBackground.getPaletteBitmap());

        // Texture indexes 0 to 4 map one to one onto the five texture buttons, and the default is
        // 1.
        int textureInt = pref.getInt("clock_base_texture_temp", 1);
        checkableImageViewClockBaseTexture0.setChecked(textureInt == 0);
        checkableImageViewClockBaseTexture1.setChecked(textureInt == 1);
        checkableImageViewClockBaseTexture2.setChecked(textureInt == 2);
        checkableImageViewClockBaseTexture3.setChecked(textureInt == 3);
        checkableImageViewClockBaseTexture4.setChecked(textureInt == 4);

        boolean clockBaseShadowBool = pref.getBoolean("clock_base_shadow_temp", true);
        switchClockBaseShadow.setChecked(clockBaseShadowBool);

        // markers
        int clockMarkersShapeInt = pref.getInt("clock_markers_shape_temp", 5);
        // The ten marker buttons map onto indexes 0 to 9, and the default is 5.
        checkableImageViewClockMarkersShape0.setChecked(clockMarkersShapeInt == 0);
        checkableImageViewClockMarkersShape1.setChecked(clockMarkersShapeInt == 1);
        checkableImageViewClockMarkersShape2.setChecked(clockMarkersShapeInt == 2);
        checkableImageViewClockMarkersShape3.setChecked(clockMarkersShapeInt == 3);
        checkableImageViewClockMarkersShape4.setChecked(clockMarkersShapeInt == 4);
        checkableImageViewClockMarkersShape5.setChecked(clockMarkersShapeInt == 5);
        checkableImageViewClockMarkersShape6.setChecked(clockMarkersShapeInt == 6);
        checkableImageViewClockMarkersShape7.setChecked(clockMarkersShapeInt == 7);
        checkableImageViewClockMarkersShape8.setChecked(clockMarkersShapeInt == 8);
        checkableImageViewClockMarkersShape9.setChecked(clockMarkersShapeInt == 9);

        int clockMarkersColorInt = pref.getInt("clock_markers_color_temp", 0xFFFFF590);
        drawable = ResourcesCompat.getDrawable(resources, R.drawable.color_swatch, null);
        drawable = uiHelper.setTint(drawable, clockMarkersColorInt);
        imageViewClockMarkersColorSwatch.setImageDrawable(drawable);
        paletteHelperClockMarkers.setColorSelected(clockMarkersColorInt);
        paletteHelperClockMarkers.refreshPalette();
        textViewClockMarkersColorName.setText(paletteHelperClockMarkers.getColorSelectedName());
        imageViewClockMarkersColorPalette.setImageBitmap(paletteHelperClockMarkers.getPaletteBitmap());

        boolean isMarkersShadowEnabled = pref.getBoolean("clock_markers_shadow_temp", true);
        switchClockMarkersShadow.setChecked(isMarkersShadowEnabled);

        // needle
        int clockNeedleShapeInt = pref.getInt("clock_needle_shape_temp", 5);
        // The ten needle buttons map onto indexes 0 to 9, and the default is 5.
        checkableImageViewClockNeedleShape0.setChecked(clockNeedleShapeInt == 0);
        checkableImageViewClockNeedleShape1.setChecked(clockNeedleShapeInt == 1);
        checkableImageViewClockNeedleShape2.setChecked(clockNeedleShapeInt == 2);
        checkableImageViewClockNeedleShape3.setChecked(clockNeedleShapeInt == 3);
        checkableImageViewClockNeedleShape4.setChecked(clockNeedleShapeInt == 4);
        checkableImageViewClockNeedleShape5.setChecked(clockNeedleShapeInt == 5);
        checkableImageViewClockNeedleShape6.setChecked(clockNeedleShapeInt == 6);
        checkableImageViewClockNeedleShape7.setChecked(clockNeedleShapeInt == 7);
        checkableImageViewClockNeedleShape8.setChecked(clockNeedleShapeInt == 8);
        checkableImageViewClockNeedleShape9.setChecked(clockNeedleShapeInt == 9);

        boolean isNeedleShadowEnabled = pref.getBoolean("clock_needle_shadow_temp", true);
        switchClockNeedleShadow.setChecked(isNeedleShadowEnabled);

        int clockNeedleColorInt = pref.getInt("clock_needle_color_temp", 0xFFFFF9C4);
        drawable = ResourcesCompat.getDrawable(resources, R.drawable.color_swatch, null);
        drawable = uiHelper.setTint(drawable, clockNeedleColorInt);
        imageViewClockNeedleColorSwatch.setImageDrawable(drawable);
        paletteHelperClockNeedle.setColorSelected(clockNeedleColorInt);
        paletteHelperClockNeedle.refreshPalette();
        textViewClockNeedleColorName.setText(paletteHelperClockNeedle.getColorSelectedName());
        imageViewClockNeedleColorPalette.setImageBitmap(paletteHelperClockNeedle.getPaletteBitmap());

        // date
        boolean isDateVisible = pref.getBoolean("clock_date_visible_temp", true);
        switchClockDateVisible.setChecked(isDateVisible);

        // Order 0, 1 or 2 checks DMY, MDY or YMD. Because actionByUser is false, the change
        // listeners these calls fire do not store anything.
        int dateOrderInt = pref.getInt("clock_date_order_temp", 0);
        radioButtonClockDateOrderDMY.setChecked(dateOrderInt == 0);
        radioButtonClockDateOrderMDY.setChecked(dateOrderInt == 1);
        radioButtonClockDateOrderYMD.setChecked(dateOrderInt == 2);

        // The date color row uses the same swatch, palette and name sequence, with 0xFFFAFAFA as
        // the fallback.
        int clockDateColorInt = pref.getInt("clock_date_color_temp", 0xFFFAFAFA);
        drawable = ResourcesCompat.getDrawable(resources, R.drawable.color_swatch, null);
        drawable = uiHelper.setTint(drawable, clockDateColorInt);
        imageViewClockDateColorSwatch.setImageDrawable(drawable);
        paletteHelperClockDate.setColorSelected(clockDateColorInt);
        paletteHelperClockDate.refreshPalette();
        textViewClockDateColorName.setText(paletteHelperClockDate.getColorSelectedName());
        imageViewClockDateColorPalette.setImageBitmap(paletteHelperClockDate.getPaletteBitmap());

        boolean isDateDayOfWeekVisible = pref.getBoolean("clock_date_day_of_week_temp", true);
        switchClockDateDayOfWeek.setChecked(isDateDayOfWeekVisible);

        boolean isDateYearVisible = pref.getBoolean("clock_date_year_temp", true);
        switchClockDateYear.setChecked(isDateYearVisible);

        boolean isDateShortenEnabled = pref.getBoolean("clock_date_shorten_temp", false);
        switchClockDateShorten.setChecked(isDateShortenEnabled);

        boolean isDateShadowEnabled = pref.getBoolean("clock_date_shadow_temp", true);
        switchClockDateShadow.setChecked(isDateShadowEnabled);

        // Only from here on do the guarded handlers treat widget events as user edits again.
        actionByUser = true;
    }

    /**
     * Copies every temp key to its committed key in one apply, using the same defaults as the rest
     * of the class, so the committed settings change only here. clock_current_layer is not part of
     * the copy. The flow then ends by showing an interstitial that is already loaded, whose
     * onAdClosed calls closeActivity, or by closing at once.
     */
    void saveConfiguration() {
        boolean isBaseLayer0Visible = pref.getBoolean("clock_base_layer_0_visible_temp", true);
        boolean isBaseLayer1Visible = pref.getBoolean("clock_base_layer_1_visible_temp", false);
        boolean isBaseLayer2Visible = pref.getBoolean("clock_base_layer_2_visible_temp", false);
        boolean isBaseLayer3Visible = pref.getBoolean("clock_base_layer_3_visible_temp", false);
        boolean isBaseShadowEnabled = pref.getBoolean("clock_base_shadow_temp", true);
        boolean isMarkersShadowEnabled = pref.getBoolean("clock_markers_shadow_temp", true);
        boolean isNeedleShadowEnabled = pref.getBoolean("clock_needle_shadow_temp", true);
        boolean isDateVisible = pref.getBoolean("clock_date_visible_temp", true);
        boolean isDateDayOfWeekVisible = pref.getBoolean("clock_date_day_of_week_temp", true);
        boolean isDateYearVisible = pref.getBoolean("clock_date_year_temp", true);
        boolean isDateShortenEnabled = pref.getBoolean("clock_date_shorten_temp", false);
        boolean isDateShadowEnabled = pref.getBoolean("clock_date_shadow_temp", true);
        int baseShapeInt = pref.getInt("clock_base_shape_temp", 1);
        int baseLayer0PositionInt = pref.getInt("clock_base_layer_0_position_temp", 5);
        int baseLayer1PositionInt = pref.getInt("clock_base_layer_1_position_temp", 0);
        int baseLayer2PositionInt = pref.getInt("clock_base_layer_2_position_temp", 0);
        int baseLayer3PositionInt = pref.getInt("clock_base_layer_3_position_temp", 0);
        int baseLayer0RotationInt = pref.getInt("clock_base_layer_0_rotation_temp", 2);
        int baseLayer1RotationInt = pref.getInt("clock_base_layer_1_rotation_temp", 0);
        int baseLayer2RotationInt = pref.getInt("clock_base_layer_2_rotation_temp", 0);
        int baseLayer3RotationInt = pref.getInt("clock_base_layer_3_rotation_temp", 0);
        int baseLayer0ColorInt = pref.getInt("clock_base_layer_0_color_temp", 0xFFEF6C00);
        int baseLayer1ColorInt = pref.getInt("clock_base_layer_1_color_temp", 0xFFEF6C00);
        int baseLayer2ColorInt = pref.getInt("clock_base_layer_2_color_temp", 0xFFEF6C00);
        int baseLayer3ColorInt = pref.getInt("clock_base_layer_3_color_temp", 0xFFEF6C00);
        int baseBackgroundColorInt = pref.getInt("clock_base_background_color_temp", 0xFF424242);
        int baseTextureInt = pref.getInt("clock_base_texture_temp", 1);
        int markersShapeInt = pref.getInt("clock_markers_shape_temp", 5);
        int markersColorInt = pref.getInt("clock_markers_color_temp", 0xFFFFF590);
        int needleShapeInt = pref.getInt("clock_needle_shape_temp", 5);
        int needleColorInt = pref.getInt("clock_needle_color_temp", 0xFFFFF9C4);
        int dateOrderInt = pref.getInt("clock_date_order_temp", 0);
        int dateColorInt = pref.getInt("clock_date_color_temp", 0xFFFAFAFA);
        pref.edit()
                .putInt("clock_base_shape", baseShapeInt)
                .putBoolean("clock_base_layer_0_visible", isBaseLayer0Visible)
                .putBoolean("clock_base_layer_1_visible", isBaseLayer1Visible)
                .putBoolean("clock_base_layer_2_visible", isBaseLayer2Visible)
                .putBoolean("clock_base_layer_3_visible", isBaseLayer3Visible)
                .putInt("clock_base_layer_0_position", baseLayer0PositionInt)
                .putInt("clock_base_layer_1_position", baseLayer1PositionInt)
                .putInt("clock_base_layer_2_position", baseLayer2PositionInt)
                .putInt("clock_base_layer_3_position", baseLayer3PositionInt)
                .putInt("clock_base_layer_0_rotation", baseLayer0RotationInt)
                .putInt("clock_base_layer_1_rotation", baseLayer1RotationInt)
                .putInt("clock_base_layer_2_rotation", baseLayer2RotationInt)
                .putInt("clock_base_layer_3_rotation", baseLayer3RotationInt)
                .putInt("clock_base_layer_0_color", baseLayer0ColorInt)
                .putInt("clock_base_layer_1_color", baseLayer1ColorInt)
                .putInt("clock_base_layer_2_color", baseLayer2ColorInt)
                .putInt("clock_base_layer_3_color", baseLayer3ColorInt)
                .putInt("clock_base_background_color", baseBackgroundColorInt)
                .putInt("clock_base_texture", baseTextureInt)
                .putBoolean("clock_base_shadow", isBaseShadowEnabled)
                .putInt("clock_markers_shape", markersShapeInt)
                .putInt("clock_markers_color", markersColorInt)
                .putBoolean("clock_markers_shadow", isMarkersShadowEnabled)
                .putInt("clock_needle_shape", needleShapeInt)
                .putInt("clock_needle_color", needleColorInt)
                .putBoolean("clock_needle_shadow", isNeedleShadowEnabled)
                .putBoolean("clock_date_visible", isDateVisible)
                .putInt("clock_date_order", dateOrderInt)
                .putBoolean("clock_date_day_of_week", isDateDayOfWeekVisible)
                .putBoolean("clock_date_year", isDateYearVisible)
                .putBoolean("clock_date_shorten", isDateShortenEnabled)
                .putInt("clock_date_color", dateColorInt)
                .putBoolean("clock_date_shadow", isDateShadowEnabled).apply();

        // Showing the ad defers the finish to onAdClosed. When nothing has loaded yet, including
        // after all retries have failed, the activity closes straight away.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            closeActivity();
        }
    }

    /**
     * Ends the save flow: RESULT_OK tells the caller that the save completed. Nulling
     * mInterstitialAd makes a still-queued runnableAdLoad skip its load.
     */
    void closeActivity() {
        // release mInterstitialAd
        mInterstitialAd = null;

        // set OK and finish
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Lets the editor extend under a see-through status bar. KitKat gets a translucent bar;
     * Lollipop and later get a transparent bar color, with layout behind it in both cases.
     */
    void setFullscreen() {
        // from KitKat up to L (lollipop), make the status bar translucent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // KitKat has no setStatusBarColor, so the translucent-status flag is the way to see
            // through the bar on those releases.
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }

        // from KitKat, lay out behind the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lets content run under the status bar
            // while the insets stay stable as system bars show and hide.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // from L (lollipop), automatically draw behind statusbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag is cleared because setStatusBarColor has no effect while it is
            // set. Color 0 is fully transparent ARGB, so the content shows through.
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(0);
        }
    }

    /**
     * Sets or clears the given bits in the window's flags and leaves the other bits unchanged.
     * With current flags 0b0101 and flags 0b0100, on keeps 0b0101 and off gives 0b0001. The
     * changed attributes take effect only once they are passed back through setAttributes.
     */
    public static void setWindowFlag(Activity activity, final int flags, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();

        if (on) {
            winParams.flags |= flags;
        } else {
            winParams.flags &= ~flags;
        }

        win.setAttributes(winParams);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("just_dummy", true);

        // Only the unsaved-changes flag needs the bundle. The edits themselves already sit in the
        // temp preference keys, which onCreate does not reseed when a bundle is present.
        outState.putBoolean("changes_have_been_made", changesHaveBeenMade);

        super.onSaveInstanceState(outState);
    }

    /**
     * After the framework teardown, clears the image drawables of the preview and the picker views
     * and drops the helper references. The preview helper is stopped before its field is nulled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // dereference imageViews and their bitmaps so they can be properly garbage collected
        imageViewClockPreview.setImageDrawable(null);
        imageViewClockPreviewDummy.setImageDrawable(null);
        imageViewClockMarkersColorSwatch.setImageDrawable(null);
        imageViewClockMarkersColorPalette.setImageDrawable(null);
        imageViewClockNeedleColorSwatch.setImageDrawable(null);
        imageViewClockNeedleColorPalette.setImageDrawable(null);
        imageViewClockDateColorSwatch.setImageDrawable(null);
        imageViewClockDateColorPalette.setImageDrawable(null);
        checkableImageViewClockBaseShapeShape0.setImageDrawable(null);
        checkableImageViewClockBaseShapeShape1.setImageDrawable(null);
        checkableImageViewClockBaseShapeShape2.setImageDrawable(null);
        checkableImageViewClockBaseShapeShape3.setImageDrawable(null);
        checkableImageViewClockBaseShapeShape4.setImageDrawable(null);
        checkableImageViewClockBaseTexture0.setImageDrawable(null);
        checkableImageViewClockBaseTexture1.setImageDrawable(null);
        checkableImageViewClockBaseTexture2.setImageDrawable(null);
        checkableImageViewClockBaseTexture3.setImageDrawable(null);
        checkableImageViewClockBaseTexture4.setImageDrawable(null);
        checkableImageViewClockMarkersShape0.setImageDrawable(null);
        checkableImageViewClockMarkersShape1.setImageDrawable(null);
        checkableImageViewClockMarkersShape2.setImageDrawable(null);
        checkableImageViewClockMarkersShape3.setImageDrawable(null);
        checkableImageViewClockMarkersShape4.setImageDrawable(null);
        checkableImageViewClockMarkersShape5.setImageDrawable(null);
        checkableImageViewClockMarkersShape6.setImageDrawable(null);
        checkableImageViewClockMarkersShape7.setImageDrawable(null);
        checkableImageViewClockMarkersShape8.setImageDrawable(null);
        checkableImageViewClockMarkersShape9.setImageDrawable(null);
        checkableImageViewClockNeedleShape0.setImageDrawable(null);
        checkableImageViewClockNeedleShape1.setImageDrawable(null);
        checkableImageViewClockNeedleShape2.setImageDrawable(null);
        checkableImageViewClockNeedleShape3.setImageDrawable(null);
        checkableImageViewClockNeedleShape4.setImageDrawable(null);
        checkableImageViewClockNeedleShape5.setImageDrawable(null);
        checkableImageViewClockNeedleShape6.setImageDrawable(null);
        checkableImageViewClockNeedleShape7.setImageDrawable(null);

        // dereference palette stuff and the imageViews
        paletteHelperClockBaseLayer = null;
        paletteHelperClockBaseBackground = null;
        paletteHelperClockMarkers = null;
        paletteHelperClockNeedle = null;
        paletteHelperClockDate = null;

        // stop the clockPreviewUpdateHelper, if it is not already
        clockPreviewUpdateHelper.stop();
        clockPreviewUpdateHelper = null;

        // other objects
        clockDrawHelper = null;
        uiHelper = null;
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits the user is asked before leaving. Confirming finishes without a
        // result and without copying the temp keys, so the committed settings stay as they were,
        // and the next fresh start reseeds the temp keys. Cancelling, or dismissing the cancelable
        // dialog, keeps the editor open.
        if (changesHaveBeenMade) {
            new AlertDialog.Builder(ActivityClock.this)
                    .setCancelable(true)
                    .setMessage(R.string.warning_quit_without_saving)
                    .setPositiveButton(R.string.generic_ok, (dialog, which) -> {
                        // dereference mInterstitialAd for good
                        mInterstitialAd = null;

                        // remove and dereference adLoadHandler
                        adLoadHandler.removeCallbacks(runnableAdLoad);
                        // Once the handler is null, a failure callback that still arrives makes
                        // reloadAd return early instead of posting again.
                        adLoadHandler = null;
                        finish();
                    })
                    .setNegativeButton(R.string.generic_cancel, (dialog, which) -> {
                        dialog.cancel();
                    })
                    .show();
        } else {
            // With no edits, the ad is dropped but the handler is kept, so a retry that is still
            // queued runs and finds mInterstitialAd null.
            mInterstitialAd = null;
            finish();
        }
    }

    /**
     * Debug log under the tag MCW with a "[CLOCK]" prefix, used here for the interstitial
     * lifecycle and the retry limit.
     */
    void d(String s) {
        Log.d("MCW", "[CLOCK] " + s);
    }
}
