/*
 * Supplies the parts of Android's host that Robolectric leaves out. Tests drive the app through
 * it: run() and runUntil() call step(), which empties every looper's queue. step() then hands each
 * queued startService intent to one cached instance per service class. The constructor resets the
 * broadcast-manager singleton, sets what the simulated media player reports and binds
 * AudioService, so build a Host before using any of these. useLegacyMediaStore() and
 * ManagedDialogs replace Robolectric's MediaStore and dialog handling with in-memory and
 * real-Activity versions.
 */
package com.quavefen.rnaitdefaulter;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part that Robolectric leaves out: it runs the services the app starts and binds, one
 * instance each, as Android would, and tells the simulated media player about any data source.
 */
public final class Host
{
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service instances keyed by class name, each built on first request and then reused by both
     * started and bound access.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Shared by all services, so each onStartCommand delivered by step() gets a larger start id
     * than the one before, beginning at 1.
     */
    private int startId;

    public Host()
    {
        // A new process: no broadcast manager survives from an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source reports the same MediaInfo: a duration of 180000 ms (three minutes)
        // and a preparation delay of 10 ms, whatever the source.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source)
            {
                return new ShadowMediaPlayer.MediaInfo(180000, 10);
            }
        });
        // The binder handed to bindService comes from the same instance service() returns, so a
        // bound client and started intents reach one AudioService.
        Service audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type.getName());
        if (service == null)
        {
            // create() runs onCreate once; later calls for the same class skip it and return the
            // cached instance.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T)service;
    }

    /** Delivers every started service intent and runs all loopers until nothing is left to do. */
    public void run()
    {
        // Stops only after three quiet steps in a row, each of which sleeps 30 ms, so worker
        // threads get about 90 ms to post more work. For example busy, quiet, quiet, busy, quiet,
        // quiet, quiet ends after the seventh step.
        for (int quiet = 0; quiet < 3; )
        {
            quiet = step() ? 0 : quiet + 1;
        }
    }

    /** Runs as run() does until the condition holds, for at most ten seconds. */
    public void runUntil(BooleanSupplier condition)
    {
        // Deadline in wall-clock time; the condition is checked before each step, so a condition
        // that already holds returns without stepping.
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

    /**
     * Returns true when any looper had queued work or any started intent was delivered; that
     * result drives the quiet count in run().
     */
    private boolean step()
    {
        boolean busy = false;
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            // Idle state is read before idle() so it reflects work that was queued on entry, not
            // the empty queue left afterwards.
            busy |= !shadowOf(looper).isIdle();
            shadowOf(looper).idle();
        }
        Intent intent;
        // Drains the queue, including intents that the services started here add while it runs.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            busy = true;
            try
            {
                // An unknown class becomes an AssertionError below; a class that is not a Service
                // makes asSubclass throw ClassCastException.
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
                // Sleeps only when nothing ran, giving background threads time to post their
                // results to a looper.
                Thread.sleep(30);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
        return busy;
    }

    /**
     * Puts the MediaStore an app of targetSdk 28 has (legacy storage) in place of Robolectric's,
     * which refuses a file path (_data) as scoped storage does. Rows are kept per table URI and
     * found by a selection "column=?".
     */
    public void useLegacyMediaStore()
    {
        // Registered under MediaStore.AUTHORITY, so every MediaStore URI in the test reaches this
        // provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider()
        {
            // All tables share one list; each row carries its table URI in an extra "table"
            // column.
            private final List<ContentValues> rows = new ArrayList<>();
            private long lastId;

            @Override
            public boolean onCreate()
            {
                return true;
            }

            private List<ContentValues> find(Uri table, String selection, String[] args)
            {
                List<ContentValues> found = new ArrayList<>();
                for (ContentValues row : rows)
                {
                    String rowTable = row.getAsString("table");
                    // A row matches its table URI or that URI plus "/" and its _ID, which is the
                    // item URI insert() returns. A null selection matches every row. Otherwise the
                    // column is the text before "=", trimmed, compared to args[0]. For example,
                    // "_data = ?" with {"/x"} matches rows whose _data is "/x".
                    if ((rowTable.equals(table.toString()) || table.toString().equals(rowTable + "/" + row.get(MediaStore.MediaColumns._ID))) && (selection == null || args[0].equals(row.getAsString(selection.split("=")[0].trim()))))
                    {
                        found.add(row);
                    }
                }
                return found;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
            {
                // Rows come back in insertion order and the sort order is not applied; a requested
                // column never inserted comes back null.
                MatrixCursor cursor = new MatrixCursor(projection);
                for (ContentValues row : find(uri, selection, args))
                {
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    for (String column : projection)
                    {
                        builder.add(row.get(column));
                    }
                }
                return cursor;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values)
            {
                // Copies the values, so later changes by the caller do not reach the stored row.
                ContentValues row = new ContentValues(values);
                row.put("table", uri.toString());
                row.put(MediaStore.MediaColumns._ID, ++lastId);
                rows.add(row);
                // The first insert into a table URI u returns u/1, because ids count from 1 across
                // all tables.
                return ContentUris.withAppendedId(uri, lastId);
            }

            @Override
            public int delete(Uri uri, String selection, String[] args)
            {
                List<ContentValues> found = find(uri, selection, args);
                // Removes exactly the rows find() matched and returns how many were removed.
                rows.removeAll(found);
                return found.size();
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args)
            {
                return 0;
            }

            @Override
            public String getType(Uri uri)
            {
                return null;
            }
        });
    }

    /**
     * Android's own managed dialogs (onPrepareDialog on every showDialog, saved and restored with
     * the activity), which Robolectric's ShadowActivity replaces by a plain map. Set for every test
     * in robolectric.properties: a shadow of Activity that changes between test classes breaks.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        /**
         * The Activity this shadow stands for; the reflector calls below run its real methods.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            return reflector(Direct.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id)
        {
            reflector(Direct.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id)
        {
            reflector(Direct.class, activity).removeDialog(id);
        }
    }

    /**
     * direct = true makes each call run Activity's own method body instead of the installed
     * shadow, so ManagedDialogs does not call itself.
     */
    @ForType(value = Activity.class, direct = true)
    interface Direct
    {
        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }
}
