package com.quavefen.rnaitdefaulter;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.util.Map;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater, on the channel AudioCacheService creates.
     */
    static Notification notification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build();
    }

    /**
     * One JSON object per key: cached, path, state and progress.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws Exception
    {
        JSONObject json = new JSONObject();

        for (Map.Entry<String, CacheItem> e : map.items.entrySet())
        {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject().put("cached", item.cached).put("path", item.filePath).put("state", item.state.name()).put("progress", item.progress));
        }

        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once, before its turn on
     * the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_file_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FILENAME");
        String result = "SAVED";

        try
        {
            write(this, filename, AudioCacheService.findCacheMap(filename));
        }
        catch (Exception e)
        {
            result = "ERROR";
        }

        Intent i = new Intent("com.quavefen.rnaitdefaulter.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.quavefen.rnaitdefaulter.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
