package com.quavefen.rnaitdefaulter;

import android.app.WallpaperManager;
import android.os.Build;

final class FeatureFlags
{
    /**
     * True when the device says this app may not set a wallpaper (no wallpaper support, or a
     * policy forbids it). Devices before API 24 cannot say, and are taken as allowing it.
     */
    static boolean isWallpaperDisabled()
    {
        WallpaperManager manager = WallpaperManager.getInstance(AppContext.get());
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !(manager.isWallpaperSupported() && manager.isSetWallpaperAllowed());
    }
}
