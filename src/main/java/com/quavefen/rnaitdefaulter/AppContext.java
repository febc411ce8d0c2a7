package com.quavefen.rnaitdefaulter;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context for the helpers that are called without one
 * (NetworkSettings, AudioCacheMap).
 */
public class AppContext extends Application
{
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
    }

    static Context get()
    {
        return context;
    }
}
