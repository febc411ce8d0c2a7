package com.quavefen.rnaitdefaulter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

final class NetworkSettings
{
    /**
     * True when the device has a connected active network.
     */
    static boolean isAvailable()
    {
        NetworkInfo info = ((ConnectivityManager)AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * True when the cache folder exists or can be made.
     */
    static boolean isCacheAvailable()
    {
        File dir = new File(AudioCacheMap.EMPTY.getDirectory());
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The stored "auto_download" setting, true when never set.
     */
    static boolean isAutoDownloadAllowed()
    {
        return AppContext.get().getSharedPreferences("NetworkSettings", Context.MODE_PRIVATE).getBoolean("auto_download", true);
    }
}
