package com.quavefen.rnaitdefaulter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out: it runs the services the app starts and binds, one
 * instance each, as Android would, and tells the simulated media player about any data source.
 */
public final class Host
{
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    public Host()
    {
        // A new process: no broadcast manager survives from an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source)
            {
                return new ShadowMediaPlayer.MediaInfo(180000, 10);
            }
        });
        Service audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type.getName());
        if (service == null)
        {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T)service;
    }

    /** Delivers every started service intent and runs all loopers until nothing is left to do. */
    public void run()
    {
        for (int quiet = 0; quiet < 3; )
        {
            quiet = step() ? 0 : quiet + 1;
        }
    }

    /** Runs as run() does until the condition holds, for at most ten seconds. */
    public void runUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            step();
        }
    }

    private boolean step()
    {
        boolean busy = false;
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            busy |= !shadowOf(looper).isIdle();
            shadowOf(looper).idle();
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            busy = true;
            try
            {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
        }
        if (!busy)
        {
            try
            {
                Thread.sleep(30);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        return busy;
    }
}
