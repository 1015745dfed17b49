/*
 * Generates random clock-widget designs into SharedPreferences and renders a clock face bitmap
 * from those stored settings. The make methods write layer, shape and color keys, either under
 * plain names or with a "_temp" suffix. The public drawClock reads the same key set, samples the
 * current time and passes every value to the private drawClock. That method composites base
 * shadow, base, cropped color bands, texture, markers, needles, shine and an optional date line
 * onto one bitmap. The same boolean picks both the key suffix and the scale, and paints, matrix,
 * calendar and output bitmap are fields reused by every call.
 */
package com.dalteno.materialclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class ClockDrawHelper {
	
	/**
	 * Dimensions of the full-size clock face; drawClock uses them as they are for the main key set
	 * and halves them for the preview, matching drawables decoded at half resolution.
	 */
	final int BASE_WIDTH = 600;
	final int BASE_HEIGHT = 600;
	final int BASE_LENGTH = 600;
	/**
	 * Extra height added below the face when the date is shown, so a full-size bitmap is 600 by
	 * 750 and a preview is 300 by 375.
	 */
	final int DATE_HEIGHT = 150;
	
	final int CLOCK_MIDDLE_X = BASE_WIDTH / 2;
	final int CLOCK_MIDDLE_Y = BASE_HEIGHT / 2;
	
	/**
	 * Needle drawables are 120 by 600 and rotate around their centre, so the half-height of 300
	 * equals the face radius.
	 */
	final int NEEDLE_WIDTH = 120;
	final int NEEDLE_HEIGHT = BASE_LENGTH;
	final int NEEDLE_WIDTH_HALF = NEEDLE_WIDTH / 2;
	final int NEEDLE_HEIGHT_HALF = BASE_LENGTH / 2;
	
	final int BASE_SHADOW_SHIFT = 10;
	final int MARKERS_SHADOW_SHIFT = 10;
	final int NEEDLE_SHADOW_SHIFT = 10;
	final int DATE_SHADOW_SHIFT = 10;
	
	final int DATE_BLUR_RADIUS = 6;
	final int DATE_SHADOW_OPACITY = 64;
	/**
	 * Baseline of the date text: with the 600 px face and the 150 px date band below it, the text
	 * sits 100 px into that band.
	 */
	final int DATE_POS_Y = 700;
	final int DATE_INITIAL_FONT_SIZE = 60;
	
	
	/**
	 * Length of each color band; at full size 850 exceeds the 600 px square's diagonal of about
	 * 849, so a band rotated by any multiple of 45 degrees still spans the face.
	 */
	final int PATH_LENGTH = 850;
	final int PATH_LENGTH_HALF = PATH_LENGTH / 2;
	final int SHADOW_BLUR_RADIUS = 40;
	final int SHADOW_DISTANCE_Y = 10;
	
	private final Context context;
	private final Resources resources;
	private final SharedPreferences pref;
	
	private final Calendar calendar;
	private final BitmapFactory.Options opt;
	private final Paint paintAntiAliased;
	private final Paint paintRecolor;
	private final Paint paintCrop;
	private final Paint paintPath;
	private final Paint paintPathShadow;
	private final Paint paintShine;
	private final Paint paintOverlay;
	private final Paint paintDate;
	private final Paint paintDateShadow;
	private final Matrix matrix;
	private final Rect rect;
	
	/**
	 * Output bitmap, kept between calls and only reallocated when the needed height changes.
	 */
	private Bitmap bitmapClock;
	/**
	 * Alpha mask of the decoded base shape, set during a draw when baseShape is not 0 and then
	 * used to crop the color bands, texture and shine.
	 */
	private Bitmap baseLayerBitmap = null;
	
	/**
	 * Height of bitmapClock; -1 forces allocation on the first draw.
	 */
	private int oldHeight = -1;
	
	private final Random random = new Random();
	
	ClockDrawHelper(Context context){
		this.context = context;
		
		resources = context.getResources();
		pref = context.getSharedPreferences("material_clock_widget_v1.0", Context.MODE_PRIVATE);
		
		calendar = Calendar.getInstance();
		opt = new BitmapFactory.Options();
		// Decoded drawables must be mutable because each one is wrapped in a Canvas and recolored
		// in place, and a Canvas cannot be built on an immutable bitmap.
		opt.inMutable = true;
		
		paintAntiAliased = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		
		paintRecolor = new Paint(Paint.ANTI_ALIAS_FLAG);
		// SRC_IN keeps the destination's alpha and replaces its color, so filling a rect over a
		// decoded drawable turns it into a one-color silhouette of that drawable.
		paintRecolor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		
		paintCrop = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps destination pixels only where the source is opaque; drawing the base bitmap
		// with it crops a layer to the base shape.
		paintCrop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		paintPath = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		paintPathShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Default black at alpha 64, blurred on each draw, gives each color band a soft
		// translucent shadow.
		paintPathShadow.setAlpha(64);
		
		paintShine = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		paintOverlay = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintOverlay.setAlpha(128);
		// Texture and shine are blended onto the face with OVERLAY at half opacity.
		paintOverlay.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
		
		paintDate = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintDate.setTextAlign(Paint.Align.CENTER);
		
		paintDateShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The shadow paint mirrors the date paint's alignment, and its typeface is copied again
		// whenever a draw sets a new date font.
		paintDateShadow.setTextAlign(paintDate.getTextAlign());
		paintDateShadow.setTypeface(paintDate.getTypeface());
		
		matrix = new Matrix();
		rect = new Rect();
	}
	
	/**
	 * Writes layer entries for indices 0 to 4 (visible, position 0..5, rotation). One pattern,
	 * layerPattern, is drawn once per call and shapes every layer after the first.
	 */
	void makeRandomClockLayers(boolean saveToMainPreferenceFile){
		// Values of the previous layer; -1 marks the first pass, which only seeds them and writes
		// nothing.
		int previousLayerPos = -1;
		int previousLayerRot = -1;
		
		// Pattern 0 places each band at random; 1 keeps the position and steps rotation by rotDir;
		// 2 moves one position down while stepping rotation; 3 does the same but flips rotDir each
		// step, so rotations zigzag; 4 moves down with unchanged rotation, giving parallel bands.
		int layerPattern = random.nextInt(5);
		
		boolean layerVisible = true;
		boolean randomLayers = true;
		
		int layerPos = -1;
		int layerRot = 1;
		
		// Rotation step of plus or minus 1 or 2, in 45 degree units. Rotations are never wrapped,
		// so they may drop below 0 or pass 7; drawClock multiplies by 45, so 9 gives 405 degrees,
		// the same as 45.
		int rotDir = random.nextInt(2) + 1;
		rotDir *= random.nextBoolean() ? 1 : -1;
		
		final String KEY_SUFFIX = saveToMainPreferenceFile ? "" : "_temp";
		
		// Six passes run: the first only draws a random seed position and rotation, and each later
		// pass writes one layer at index i, so the loop ends once indices 0 to 4 are written.
		int i = 0;
		while(true){
			// True only on the first two passes; the values drawn on the second pass are replaced
			// by the pattern below, so for patterns 1 to 4 layer 0 derives from the first pass's
			// seed.
			if(randomLayers){
				layerPos = random.nextInt(6);
				layerRot = random.nextInt(8);
				randomLayers = false;
			}

			if(previousLayerPos > -1){
				switch(layerPattern){
					case 0:
						layerPos = random.nextInt(6);
						layerRot = random.nextInt(8);
					break;
					
					case 1:
						layerPos = previousLayerPos;
						layerRot = previousLayerRot + rotDir;
					break;

					case 2:
						layerPos = previousLayerPos - 1;
						layerRot = previousLayerRot + rotDir;
						// Stepping below position 0 wraps to 5 and hides this layer; nothing sets
						// layerVisible back to true, so every later layer is written hidden too.
						if(layerPos < 0){
							layerPos += 6;
							layerVisible = false;
						}
					break;
					
					case 3:
						layerPos = previousLayerPos - 1;
						layerRot = previousLayerRot + rotDir;
						rotDir *= -1;
						if(layerPos < 0){
							layerPos += 6;
							layerVisible = false;
						}
					break;
					
					case 4:
						layerPos = previousLayerPos - 1;
						layerRot = previousLayerRot;
						if(layerPos < 0){
							layerPos += 6;
							layerVisible = false;
						}
					break;
				}
			}else{
				randomLayers = true;
			}
			
			// Each layer's three keys go in one apply, which updates the in-memory preferences at
			// once, so a following drawClock reads them.
			if(!randomLayers){
				pref.edit()
					.putBoolean("clock_base_layer_" + i + "_visible" + KEY_SUFFIX, layerVisible)
					.putInt("clock_base_layer_" + i + "_position" + KEY_SUFFIX, layerPos)
					.putInt("clock_base_layer_" + i + "_rotation" + KEY_SUFFIX, layerRot)
				.apply();
				i++;
			}
			
			// A visible layer may hide all later ones with chance 1 in (12 - i), rising from 1 in
			// 12 on the seed pass to 1 in 7 after index 4. Because the seed pass can already hide,
			// layer 0 itself may be written hidden.
			if(layerVisible){
				if(random.nextInt(12 - i) == 0){
					layerVisible = false;
				}
			}
			
			if(i >= 5){
				break;
			}
			
			previousLayerPos = layerPos;
			previousLayerRot = layerRot;
		}
	}
	
	/**
	 * Randomizes the layers, then the base shape, texture, markers and needle, turning every
	 * shadow on. Base shape is 0 (none) with chance 1 in 10 and otherwise 1 to 4; texture 0 to 4
	 * and markers and needle 0 to 9 match the lengths of the drawable tables in drawClock.
	 */
	void makeRandomClockDesign(boolean saveToMainPreferenceFile){
		makeRandomClockLayers(saveToMainPreferenceFile);
	
		final String KEY_SUFFIX = saveToMainPreferenceFile ? "" : "_temp";
		
		pref.edit()
			.putInt("clock_base_shape" + KEY_SUFFIX,  random.nextInt(10) > 0 ? random.nextInt(4) + 1 : 0)
			.putInt("clock_base_texture" + KEY_SUFFIX, random.nextInt(5))
			.putBoolean("clock_base_shadow" + KEY_SUFFIX, true)
			
			.putInt("clock_markers_shape" + KEY_SUFFIX, random.nextInt(10))
			.putBoolean("clock_markers_shadow" + KEY_SUFFIX, true)
			
			.putInt("clock_needle_shape" + KEY_SUFFIX, random.nextInt(10))
			.putBoolean("clock_needle_shadow" + KEY_SUFFIX, true)
			
			.putBoolean("clock_date_shadow" + KEY_SUFFIX, true)
		.apply();
	}
	
	/**
	 * Copies a color set into the chosen key set; colorSet.colors must hold at least five entries,
	 * one for each layer index 0 to 4.
	 */
	void makeRandomClockColors(CompleteColorSet colorSet, boolean saveToMainPreferenceFile){
		final String KEY_SUFFIX = saveToMainPreferenceFile ? "" : "_temp";
			
			for(int i = 0; i < 5; i++){
				pref.edit().putInt("clock_base_layer_" + i + "_color" + KEY_SUFFIX, colorSet.colors[i]).apply();
			}
			
			pref.edit()
			.putInt("clock_base_background_color" + KEY_SUFFIX, colorSet.backgroundColor)
			.putInt("clock_markers_color" + KEY_SUFFIX, colorSet.markersColor)
			.putInt("clock_needle_color" + KEY_SUFFIX, colorSet.needleColor)
			.putInt("clock_date_color" + KEY_SUFFIX, colorSet.dateColor)
		.apply();
	}
	
	/**
	 * Writes a full random design plus the given colors under the key set chosen by the flag.
	 */
	void makeRandomClock(CompleteColorSet colorSet, boolean saveToMainPreferenceFile){
		makeRandomClockDesign(saveToMainPreferenceFile);
		makeRandomClockColors(colorSet, saveToMainPreferenceFile);
	}
	
	/**
	 * Reads the stored design for the chosen key set and draws it at the current time. Keys never
	 * written fall back to the defaults here, for example a single visible orange band at position
	 * 5, rotation 2. The random generators never write the date visibility, order or format keys,
	 * so those keep stored values or these defaults.
	 */
	Bitmap drawClock(boolean saveToMainPreferenceFile){
		
		final String KEY_SUFFIX = saveToMainPreferenceFile ? "" : "_temp";
		
		calendar.setTime(new Date());
		// HOUR is the 12-hour field, 0 to 11, so noon and midnight both give 0.
		int hour = calendar.get(Calendar.HOUR);
		int minute = calendar.get(Calendar.MINUTE);
		
		int baseShape = pref.getInt("clock_base_shape" + KEY_SUFFIX, 1);
		
		boolean layerVisible[] = new boolean[4];
		layerVisible[0] = pref.getBoolean("clock_base_layer_0_visible" + KEY_SUFFIX, true);
		layerVisible[1] = pref.getBoolean("clock_base_layer_1_visible" + KEY_SUFFIX, false);
		layerVisible[2] = pref.getBoolean("clock_base_layer_2_visible" + KEY_SUFFIX, false);
		layerVisible[3] = pref.getBoolean("clock_base_layer_3_visible" + KEY_SUFFIX, false);
		
		int layerPosition[] = new int[4];
		layerPosition[0] = pref.getInt("clock_base_layer_0_position" + KEY_SUFFIX, 5);
		layerPosition[1] = pref.getInt("clock_base_layer_1_position" + KEY_SUFFIX, 0);
		layerPosition[2] = pref.getInt("clock_base_layer_2_position" + KEY_SUFFIX, 0);
		layerPosition[3] = pref.getInt("clock_base_layer_3_position" + KEY_SUFFIX, 0);
		
		int layerRotation[] = new int[4];
		layerRotation[0] = pref.getInt("clock_base_layer_0_rotation" + KEY_SUFFIX, 2);
		layerRotation[1] = pref.getInt("clock_base_layer_1_rotation" + KEY_SUFFIX, 0);
		layerRotation[2] = pref.getInt("clock_base_layer_2_rotation" + KEY_SUFFIX, 0);
		layerRotation[3] = pref.getInt("clock_base_layer_3_rotation" + KEY_SUFFIX, 0);
		
		final int DEFAULT_COLOR = 0xFFEF6C00;
		int layerColor[] = new int[4];
		layerColor[0] = pref.getInt("clock_base_layer_0_color" + KEY_SUFFIX, DEFAULT_COLOR);
		layerColor[1] = pref.getInt("clock_base_layer_1_color" + KEY_SUFFIX, DEFAULT_COLOR);
		layerColor[2] = pref.getInt("clock_base_layer_2_color" + KEY_SUFFIX, DEFAULT_COLOR);
		layerColor[3] = pref.getInt("clock_base_layer_3_color" + KEY_SUFFIX, DEFAULT_COLOR);
		
		int backgroundColor = pref.getInt("clock_base_background_color" + KEY_SUFFIX, 0xFF424242);
		int baseTexture = pref.getInt("clock_base_texture" + KEY_SUFFIX, 1);
		boolean baseShadow = pref.getBoolean("clock_base_shadow" + KEY_SUFFIX, true);
		
		int markersShape = pref.getInt("clock_markers_shape" + KEY_SUFFIX, 5);
		int markersColor = pref.getInt("clock_markers_color" + KEY_SUFFIX, 0xFFFFF590);
		boolean markersShadow = pref.getBoolean("clock_markers_shadow" + KEY_SUFFIX, true);
		
		int needleShape = pref.getInt("clock_needle_shape" + KEY_SUFFIX, 5);
		int needleColor = pref.getInt("clock_needle_color" + KEY_SUFFIX, 0xFFFFF9C4);
		boolean needleShadow = pref.getBoolean("clock_needle_shadow" + KEY_SUFFIX, true);
		
		boolean dateVisible = pref.getBoolean("clock_date_visible" + KEY_SUFFIX, true);
		int dateOrder = pref.getInt("clock_date_order" + KEY_SUFFIX, 0);
		boolean dateDayOfWeek = pref.getBoolean("clock_date_day_of_week" + KEY_SUFFIX, true);
		boolean dateYear = pref.getBoolean("clock_date_year" + KEY_SUFFIX, true);
		boolean dateShorten = pref.getBoolean("clock_date_shorten" + KEY_SUFFIX, false);
		int dateColor =  pref.getInt("clock_date_color" + KEY_SUFFIX, 0xFFFAFAFA);
		boolean dateShadow = pref.getBoolean("clock_date_shadow" + KEY_SUFFIX, true);
		
		return drawClock(saveToMainPreferenceFile, hour, minute,
				baseShape, layerVisible, layerPosition, layerRotation, layerColor, backgroundColor, baseTexture, baseShadow,
				markersShape, markersColor, markersShadow,
				needleShape, needleColor, needleShadow,
				dateVisible, dateOrder, dateDayOfWeek, dateYear, dateShorten, dateColor, dateShadow
		);
	}
	
	/**
	 * Composites the clock from bottom to top: base shadow, base, color bands with their shadows
	 * cropped to the base, texture, marker shadow and markers, hour and minute needles each over
	 * its shadow, shine, then the date. Shape and texture indices select entries from the drawable
	 * tables below; index 0 in the base, texture and markers tables means nothing is drawn, while
	 * the needle tables have no empty entry and needles are always drawn.
	 */
	private Bitmap drawClock(boolean saveToMainPreferenceFile, int hour, int minute,
			int baseShape, boolean layerVisible[], int layerPosition[], int layerRotation[], int layerColor[], int backgroundColor, int baseTexture, boolean baseShadow,
			int markersShape, int markersColor, boolean markersShadow,
			int needleShape, int needleColor, boolean needleShadow,
			boolean dateVisible, int dateOrder, boolean dateDayOfWeek, boolean dateYear, boolean dateShorten, int dateColor, boolean dateShadow
	){
		
		final int baseShadowsShape[] = new int[]{
			R.drawable.full_blank,
			R.drawable.base_circle_shadow,
			R.drawable.base_squircle_shadow,
			R.drawable.base_rounded_rectangle_shadow,
			R.drawable.base_square_shadow
		};
		
		final int baseShapes[] = new int[]{
			R.drawable.full_blank,
			R.drawable.base_circle,
			R.drawable.base_squircle,
			R.drawable.base_rounded_rectangle,
			R.drawable.base_square
		};
		
		final int baseTextures[] = new int[]{
			R.drawable.full_blank,
			R.drawable.base_texture1,
			R.drawable.base_texture2,
			R.drawable.base_texture3,
			R.drawable.base_texture4
		};
		
		final int longNeedles[] = new int[]{
			R.drawable.needle_rounded_long,
			R.drawable.needle_rounded_taper_long,
			R.drawable.needle_paddle_long,
			R.drawable.needle_floating_paddle_long,
			R.drawable.needle_straight_long,
			R.drawable.needle_taper_long,
			R.drawable.needle_needle_long,
			R.drawable.needle_needle_classic_long,
			R.drawable.needle_blade_long,
			R.drawable.needle_lollipop_long
		};
		
		final int longNeedlesShadow[] = new int[]{
			R.drawable.needle_rounded_long_shadow,
			R.drawable.needle_rounded_taper_long_shadow,
			R.drawable.needle_paddle_long_shadow,
			R.drawable.needle_floating_paddle_long_shadow,
			R.drawable.needle_straight_long_shadow,
			R.drawable.needle_taper_long_shadow,
			R.drawable.needle_needle_long_shadow,
			R.drawable.needle_needle_classic_long_shadow,
			R.drawable.needle_blade_long_shadow,
			R.drawable.needle_lollipop_long_shadow
		};
		
		final int shortNeedles[] = new int[]{
			R.drawable.needle_rounded_short,
			R.drawable.needle_rounded_taper_short,
			R.drawable.needle_paddle_short,
			R.drawable.needle_floating_paddle_short,
			R.drawable.needle_straight_short,
			R.drawable.needle_taper_short,
			R.drawable.needle_needle_short,
			R.drawable.needle_needle_classic_short,
			R.drawable.needle_blade_short,
			R.drawable.needle_lollipop_short
		};
		
		final int shortNeedlesShadow[] = new int[]{
			R.drawable.needle_rounded_short_shadow,
			R.drawable.needle_rounded_taper_short_shadow,
			R.drawable.needle_paddle_short_shadow,
			R.drawable.needle_floating_paddle_short_shadow,
			R.drawable.needle_straight_short_shadow,
			R.drawable.needle_taper_short_shadow,
			R.drawable.needle_needle_short_shadow,
			R.drawable.needle_needle_classic_short_shadow,
			R.drawable.needle_blade_short_shadow,
			R.drawable.needle_lollipop_short_shadow
		};
		
		final int markersShapes[] = new int[]{
			R.drawable.full_blank,
			R.drawable.markers_arabic_twelve,
			R.drawable.markers_arabic_four,
			R.drawable.markers_roman_twelve,
			R.drawable.markers_roman_four,
			R.drawable.markers_line_twelve,
			R.drawable.markers_line_four,
			R.drawable.markers_dot_twelve,
			R.drawable.markers_dot_four,
			R.drawable.markers_dot_one
		};
		
		final int markersShadows[] = new int[]{
			R.drawable.full_blank,
			R.drawable.markers_arabic_twelve_shadow,
			R.drawable.markers_arabic_four_shadow,
			R.drawable.markers_roman_twelve_shadow,
			R.drawable.markers_roman_four_shadow,
			R.drawable.markers_line_twelve_shadow,
			R.drawable.markers_line_four_shadow,
			R.drawable.markers_dot_twelve_shadow,
			R.drawable.markers_dot_four_shadow,
			R.drawable.markers_dot_one_shadow
		};
		
		final int FONTS[] = new int[]{
			R.font.roboto_regular,
			R.font.roboto_condensed_regular
		};
		
		// Pattern pairs indexed by dateStyle, 0 short and 1 long. In "''yy" the doubled quote is
		// SimpleDateFormat's literal apostrophe, so the short year prints as an apostrophe
		// followed by two digits.
		final String DATE_DEFAULT_DAY_OF_WEEK[] = new String[]{
			"EEE",
			"EEEE"
		};
		
		final String DATE_DEFAULT_DAY[] = new String[]{
			"d",
			"dd"
		};
		
		final String DATE_DEFAULT_MONTH[] = new String[]{
			"MMM",
			"MMMM"
		};
		
		final String DATE_DEFAULT_YEAR[] = new String[]{
			"''yy",
			"yyyy"
		};
		
		int bWidth, bHeight;
		int pathLength, pathLengthHalf, pathSegmentLength;
		int clockMiddleX, clockMiddleY;
		
		int needleHeight, needleWidthHalf, needleHeightHalf;
		int needleWidth;
		
		int dateHeight;
		int dateInitialFontSize;
		int dateBlurRadius, dateShadowLayerDy;
		int datePosY;
		
		int baseShadowShift;
		int markersShadowShift;
		int needleShadowShift;
		
		int shadowBlurRadius, shadowDistanceY;
		
		// The flag picks the scale as well as the key set: full size with drawables decoded at
		// 1:1, or every length halved with inSampleSize 2 so decoded drawables match, for example
		// width 300 and path length 425 with a half of 212.
		if(saveToMainPreferenceFile){
			opt.inSampleSize = 1;
			
			bWidth = BASE_WIDTH;
			bHeight = BASE_HEIGHT;
			
			pathLength = PATH_LENGTH;
			pathLengthHalf = PATH_LENGTH_HALF;
			
			shadowBlurRadius = SHADOW_BLUR_RADIUS;
			shadowDistanceY = SHADOW_DISTANCE_Y;
			
			baseShadowShift = BASE_SHADOW_SHIFT;
			markersShadowShift = MARKERS_SHADOW_SHIFT;
			needleShadowShift = NEEDLE_SHADOW_SHIFT;
			
			clockMiddleX = CLOCK_MIDDLE_X;
			clockMiddleY = CLOCK_MIDDLE_Y;
			
			needleWidth = NEEDLE_WIDTH;
			needleHeight = NEEDLE_HEIGHT;
			needleWidthHalf = NEEDLE_WIDTH_HALF;
			needleHeightHalf = NEEDLE_HEIGHT_HALF;
			
			dateInitialFontSize = DATE_INITIAL_FONT_SIZE;
			dateBlurRadius = DATE_BLUR_RADIUS;
			dateHeight = DATE_HEIGHT;
			dateShadowLayerDy = DATE_SHADOW_SHIFT;
			datePosY = DATE_POS_Y;
		}else{
			opt.inSampleSize = 2;
			
			bWidth = BASE_WIDTH / 2;
			bHeight = BASE_HEIGHT / 2;
			
			pathLength = PATH_LENGTH / 2;
			pathLengthHalf = PATH_LENGTH / 4;
			
			shadowBlurRadius = SHADOW_BLUR_RADIUS / 2;
			shadowDistanceY = SHADOW_DISTANCE_Y / 2;
			
			baseShadowShift = BASE_SHADOW_SHIFT / 2;
			markersShadowShift = MARKERS_SHADOW_SHIFT / 2;
			needleShadowShift = NEEDLE_SHADOW_SHIFT / 2;
			
			clockMiddleX = CLOCK_MIDDLE_X / 2;
			clockMiddleY = CLOCK_MIDDLE_Y / 2;
			
			needleWidth = NEEDLE_WIDTH / 2;
			needleHeight = NEEDLE_HEIGHT / 2;
			needleWidthHalf = NEEDLE_WIDTH_HALF / 2;
			needleHeightHalf = NEEDLE_HEIGHT_HALF / 2;
			
			dateInitialFontSize = DATE_INITIAL_FONT_SIZE / 2;
			dateBlurRadius = DATE_BLUR_RADIUS / 2;
			dateHeight = DATE_HEIGHT / 2;
			dateShadowLayerDy = DATE_SHADOW_SHIFT / 2;
			datePosY = DATE_POS_Y / 2;
		}
		
		// Offset applied to the color layer paths to get their shadows
		Matrix shadowMatrix = new Matrix();
		// Set on every draw because the blur radius depends on the scale: 40 px at full size, 20
		// px in preview.
		paintPathShadow.setMaskFilter(new BlurMaskFilter(shadowBlurRadius, BlurMaskFilter.Blur.NORMAL));
		shadowMatrix.reset();
		shadowMatrix.postTranslate(0, shadowDistanceY);
		
		// Each layer band is a sixth of the base width
		pathSegmentLength = bWidth / 6;
		
		Path pathBase = new Path();
		pathBase.lineTo(-pathLengthHalf, 0);
		pathBase.lineTo(-pathLengthHalf, -pathLength);
		pathBase.lineTo(+pathLengthHalf, -pathLength);
		pathBase.lineTo(+pathLengthHalf, 0);
		pathBase.close();
		
		// A horizontal band centred on the origin, pathLength wide and two segments thick, for
		// example 850 by 200 at full size.
		Path pathLayer = new Path();
		pathLayer.moveTo(-pathLengthHalf, -pathSegmentLength);
		pathLayer.lineTo(+pathLengthHalf, -pathSegmentLength);
		pathLayer.lineTo(+pathLengthHalf, +pathSegmentLength);
		pathLayer.lineTo(-pathLengthHalf, +pathSegmentLength);
		pathLayer.close();
		
		int totalHeight = bHeight + (dateVisible ? dateHeight : 0);
		// Heights are 600 or 750 at full size and 300 or 375 in preview, so switching scale always
		// changes the height and reallocates, keeping the width in step as well.
		if(totalHeight != oldHeight){
			bitmapClock = Bitmap.createBitmap(bWidth, totalHeight, Bitmap.Config.ARGB_8888);
			oldHeight = totalHeight;
		}
		Canvas canvasClock = new Canvas(bitmapClock);
		// Clears the previous frame; the bitmap returned earlier is this same object, and the next
		// call with the same height redraws it.
		bitmapClock.eraseColor(Color.TRANSPARENT);
		
		Bitmap shape = null;
		Canvas canvasShape;
		
		// Each element follows one recipe: decode the drawable, fill it through SRC_IN with a
		// single color so only its shape survives, then draw it onto the clock; shadows use
		// darkerColor and are shifted down.
		if(baseShadow && baseShape != 0){
			shape = BitmapFactory.decodeResource(resources, baseShadowsShape[baseShape], opt);
			canvasShape = new Canvas(shape);
			
			paintRecolor.setColor(darkerColor(backgroundColor));
			canvasShape.drawRect(0, 0, bWidth, bHeight, paintRecolor);
			
			canvasClock.drawBitmap(shape, 0, baseShadowShift, null);
		}
		
		if(baseShape != 0){
			shape = BitmapFactory.decodeResource(resources, baseShapes[baseShape], opt);
			canvasShape = new Canvas(shape);
			
			paintRecolor.setColor(backgroundColor);
			canvasShape.drawRect(0, 0, bWidth, bHeight, paintRecolor);
			
			canvasClock.drawBitmap(shape, 0, 0, null);
			
			// Kept as the crop mask for bands, texture and shine; every later use sits under
			// baseShape != 0, so it always holds this draw's base.
			baseLayerBitmap = shape;
		}
		
		// Draw Color Layers
		Bitmap colorLayers = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888);
		Canvas canvasLayers = new Canvas(colorLayers);
		int offsetPathLayer;
		if(baseShape != 0){
			// Later bands are painted over earlier ones, and each is preceded by its blurred
			// shadow, which darkens the bands beneath it.
			for(int i = 0; i < 4; i++){
				if(layerVisible[i]){
					// Position 0 to 5 maps to an offset of (position - 3) segments, -300 to +200
					// px at full size. For the default layer 0, position 5 and rotation 2: offset
					// +200, turned 90 degrees clockwise to x -200, then moved to the centre,
					// giving a vertical band over x 0 to 200.
					offsetPathLayer = layerPosition[i];
					offsetPathLayer -= 3;
					offsetPathLayer *= pathSegmentLength;
					
					// The order matters: the offset comes first so the rotation swings the band
					// around the clock centre, and only then is the result moved to the centre.
					matrix.reset();
					matrix.postTranslate(0,  offsetPathLayer);
					matrix.postRotate(45 * layerRotation[i]);
					matrix.postTranslate(clockMiddleX, clockMiddleY);
					
					Path layer = new Path(pathLayer);
					layer.transform(matrix);
					
					Path shadow = new Path(layer);
					shadow.transform(shadowMatrix);
					canvasLayers.drawPath(shadow, paintPathShadow);
					
					paintPath.setColor(layerColor[i]);
					canvasLayers.drawPath(layer, paintPath);
				}
			}
			
			// Crops all bands and their shadows to the base outline before they reach the clock.
			canvasLayers.drawBitmap(baseLayerBitmap, 0, 0, paintCrop);
			canvasClock.drawBitmap(colorLayers, 0, 0, null);
		}
		
		// Draw Texture
		if(baseShape != 0){
			if(baseTexture != 0){
				shape = BitmapFactory.decodeResource(resources, baseTextures[baseTexture], opt);
				canvasShape = new Canvas(shape);
				
				// The texture is cropped to the base shape, then overlay-blended at half opacity.
				if(baseLayerBitmap != null){
					canvasShape.drawBitmap(baseLayerBitmap, 0, 0, paintCrop);
					canvasClock.drawBitmap(shape, 0, 0, paintOverlay);
				}
			}
		}
		
		
		// Draw Markers Shadow
		if(markersShadow && markersShape != 0){
			shape = BitmapFactory.decodeResource(resources,  markersShadows[markersShape], opt);
			canvasShape = new Canvas(shape);
			
			// With a base, marker shadows take a darkened background color; without one they
			// darken the markers' own color.
			int markersShadowColor = baseShape != 0 ? backgroundColor : markersColor;
			paintRecolor.setColor(darkerColor(markersShadowColor));
			canvasShape.drawRect(0, 0, bWidth, bHeight, paintRecolor);
			
			canvasClock.drawBitmap(shape, 0, markersShadowShift, null);
		}
		
		// Draw Markers
		if(markersShape != 0){
			shape = BitmapFactory.decodeResource(resources, markersShapes[markersShape], opt);
			canvasShape = new Canvas(shape);
			paintRecolor.setColor(markersColor);
			canvasShape.drawRect(0, 0, bWidth, bHeight, paintRecolor);
			
			canvasClock.drawBitmap(shape, 0, 0, null);
		}
		
		// Draw Needles
		final int needleShadowColor = darkerColor(baseShape != 0 ? backgroundColor : needleColor);
		
		matrix.reset();
		// Moves the needle bitmap's centre to the origin, rotates it, then places it at the clock
		// centre pushed down by the shadow shift. The shadow is drawn there, and the same matrix
		// moved back up draws the needle. The hour angle is 30 degrees per hour plus half a degree
		// per minute, so 3:30 gives 105 degrees.
		matrix.postTranslate(-needleWidthHalf, -needleHeightHalf);
		matrix.postRotate(hour * 30 + minute * 0.50f);
		matrix.postTranslate(clockMiddleX, clockMiddleY + needleShadowShift);
		
		if(needleShadow){
			shape = BitmapFactory.decodeResource(resources, shortNeedlesShadow[needleShape], opt);
			canvasShape = new Canvas(shape);
			paintRecolor.setColor(needleShadowColor);
			// The recolor fills the whole needle bitmap, which is 60 by 300 at preview scale.
			canvasShape.drawRect(0, 0, needleWidth, needleHeight, paintRecolor);
			canvasClock.drawBitmap(shape, matrix, paintAntiAliased);
		}
		
		shape = BitmapFactory.decodeResource(resources, shortNeedles[needleShape], opt);
		canvasShape = new Canvas(shape);
		
		paintRecolor.setColor(needleColor);
		canvasShape.drawRect(0, 0, needleWidth, needleHeight, paintRecolor);
		
		matrix.postTranslate(0, -needleShadowShift);
		canvasClock.drawBitmap(shape, matrix, paintAntiAliased);
		
		matrix.reset();
		matrix.postTranslate(-needleWidthHalf, -needleHeightHalf);
		// The minute needle turns 6 degrees per minute, so 30 minutes gives 180 degrees.
		matrix.postRotate(minute * 6);
		matrix.postTranslate(clockMiddleX, clockMiddleY + needleShadowShift);
		
		if(needleShadow){
			shape = BitmapFactory.decodeResource(resources, longNeedlesShadow[needleShape], opt);
			canvasShape = new Canvas(shape);
			paintRecolor.setColor(needleShadowColor);
			canvasShape.drawRect(0, 0, needleWidth, needleHeight, paintRecolor);
			
			canvasClock.drawBitmap(shape, matrix, paintAntiAliased);
		}
		shape = BitmapFactory.decodeResource(resources, longNeedles[needleShape], opt);
		canvasShape = new Canvas(shape);
		
		paintRecolor.setColor(needleColor);
		canvasShape.drawRect(0, 0, needleWidth, needleHeight, paintRecolor);
		
		matrix.postTranslate(0, -needleShadowShift);
		canvasClock.drawBitmap(shape, matrix, paintAntiAliased);
		
		// Draw Shine
		if(baseShape != 0){
			// Vertical gradient from opaque white at the top of the face to translucent gray at
			// its bottom, cropped to the base and overlay-blended, so the top of the base lightens
			// more than the bottom.
			paintShine.setShader(new LinearGradient(0,  0, 0, bHeight, new int[]{0xFFFFFFFF, 0x80606060 }, new float[]{0 , 1}, Shader.TileMode.CLAMP));
			Bitmap shine = Bitmap.createBitmap(bWidth, totalHeight, Bitmap.Config.ARGB_8888);
			Canvas canvasShine = new Canvas(shine);
			
			if(baseLayerBitmap != null){
				canvasShine.drawRect(0, 0, bWidth, bHeight, paintShine);
				canvasShine.drawBitmap(baseLayerBitmap, 0,  0, paintCrop);
				canvasClock.drawBitmap(shine, 0, 0, paintOverlay);
			}
		}
		
		// Draw Date
		if(dateVisible){
			// dateShorten picks style 0, the short patterns with the condensed font; otherwise
			// style 1 gives full names with the regular font.
			int dateStyle = dateShorten ? 0 : 1;
			paintDate.setTypeface(ResourcesCompat.getFont(context, FONTS[dateStyle]));
			paintDateShadow.setTypeface(paintDate.getTypeface());
			
			paintDateShadow.setShadowLayer(dateBlurRadius, 0, dateShadowLayerDy, darkerColor(dateColor));
			
			String datePattern = "";
			datePattern += dateDayOfWeek ? DATE_DEFAULT_DAY_OF_WEEK[dateStyle] + ", " : "";
			String day = DATE_DEFAULT_DAY[dateStyle];
			String month = DATE_DEFAULT_MONTH[dateStyle];
			String year = dateYear ? DATE_DEFAULT_YEAR[dateStyle] : "";
			
			// With style 1, weekday and year on and order 0, the pattern is "EEEE, dd MMMM yyyy".
			// The trim below removes only the end space an empty year leaves, at the end for
			// orders 0 and 1 or at the start for order 2 without a weekday.
			switch(dateOrder){
				case 1:
					datePattern += month + " " + day + " " + year;
				break;
				
				case 2:
					datePattern += year + " " + month + " " + day;
				break;
				
				default:
					datePattern += day + " " + month + " " + year;
			}
			datePattern = datePattern.trim();
			
			Locale locale;
			// getLocales exists from API 24 on; older versions read the single locale field.
			if(Build.VERSION.SDK_INT >= 24){
				locale = context.getResources().getConfiguration().getLocales().get(0);
			}else{
				locale = context.getResources().getConfiguration().locale;
			}
			
			String dateText = new SimpleDateFormat(datePattern, locale).format(new Date());
			
			// Shrinks the font one pixel at a time from 60 (30 in preview) until the text is no
			// wider than the face minus the blur on both sides, 588 px at full size; the paint
			// keeps the last size set, which is the one that fit.
			int fontSize = dateInitialFontSize;
			do{
				paintDate.setTextSize(fontSize);
				paintDate.getTextBounds(dateText, 0, dateText.length(), rect);
				fontSize--;
			}while(rect.width() > bWidth - (dateBlurRadius * 2));
			
			// The shadow is drawn first at the same anchor, using the fitted size, a darkened
			// color at alpha 64 and a blurred shadow layer offset down by 10 (5 in preview).
			if(dateShadow){
				paintDateShadow.setColor(darkerColor(dateColor));
				paintDateShadow.setAlpha(DATE_SHADOW_OPACITY);
				paintDateShadow.setTextSize(paintDate.getTextSize());
				canvasClock.drawText(dateText, clockMiddleX, datePosY, paintDateShadow);
			}
			
			paintDate.setColor(dateColor);
			// The text is centred on the clock's middle x because both paints align CENTER, and
			// datePosY is its baseline.
			canvasClock.drawText(dateText, clockMiddleX, datePosY, paintDate);
		}
		
		return bitmapClock;
	}
	
	
	/**
	 * Quarters each RGB channel and forces full opacity, so 0xFFEF6C00 becomes 0xFF3B1B00; the
	 * recolored drawables keep their own alpha, which still shapes each shadow.
	 */
	int darkerColor(int color){
		return Color.rgb(Color.red(color) >> 2, Color.green(color) >> 2, Color.blue(color) >> 2);
	}
	
	/**
	 * Debug log helper under the MCW tag.
	 */
	void d(String message){
		Log.d("MCW", "[CLOCKDRAWHELPER] " + message);
	}
}
