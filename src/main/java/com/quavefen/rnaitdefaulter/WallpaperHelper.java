package com.quavefen.rnaitdefaulter;

import android.content.Context;
import android.content.Intent;

/** Asks the device which apps can take a picture to set as wallpaper. */
final class WallpaperHelper
{
    /** True when an app takes a picture through "set as" (ACTION_ATTACH_DATA). */
    static boolean isSetAsSupported()
    {
        return isHandled(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    /** True when the device has a wallpaper picker to open instead. */
    static boolean hasWallpaperFallback()
    {
        return isHandled(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    static void openWallpaperFallback(Context context)
    {
        context.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    private static boolean isHandled(Intent intent)
    {
        return intent.resolveActivity(AppContext.get().getPackageManager()) != null;
    }
}
