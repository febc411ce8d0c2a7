package com.quavefen.rnaitdefaulter;

import android.content.Context;

public class AppHelper
{
    /** The string resource of the application label, 0 when the label is not a resource. */
    public static int getAppNameResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /** The app name from the given string resource, or the application label when it is 0. */
    public static String getAppName(Context context, int nameResId)
    {
        if (nameResId != 0) {
            return context.getString(nameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The screen orientation (Configuration.ORIENTATION_*). */
    public static int getDisplayMode(Context context)
    {
        return context.getResources().getConfiguration().orientation;
    }
}
