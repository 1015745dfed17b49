// Stand-in for the test host only: Robolectric 4.18.1's WallpaperManager shadow names this
// Android 16 class in its method signatures, and the SDK 35 android-all jar lacks it, so without
// it WallpaperManager can't load under Robolectric. Nothing calls it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
