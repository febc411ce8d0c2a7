package android.app.wallpaper;

/**
 * Host fill-in: Robolectric's Android 15 jar lacks this class, which its WallpaperManager loads.
 * Nothing uses it.
 */
public final class WallpaperDescription
{
}
