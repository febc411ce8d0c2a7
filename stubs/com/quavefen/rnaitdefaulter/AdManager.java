package com.quavefen.rnaitdefaulter;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ads and leaves the ad
 * layouts empty.
 */
public class AdManager
{

    public static void loadContentAd(Context context, LinearLayout layout)
    {
    }

    public static void loadAd(Context context, LinearLayout layout)
    {
    }

    public static void resetAds()
    {
    }
}
