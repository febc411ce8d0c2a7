/*
 * Starts the given intent as an activity from the given context, adding nothing.
 */
package com.quavefen.rnaitdefaulter;

import android.content.Context;
import android.content.Intent;

final class ActivityLauncher
{
    static void start(Context context, Intent intent)
    {
        context.startActivity(intent);
    }
}
