package com.quavefen.rnaitdefaulter;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a download made for another cache file than the current one: marks KEY downloaded at
 * PATH in that file's map and saves it. The SAVED broadcast carries the request's extras, so
 * AUTOPLAY and AUTOPLAY_INTENT reach AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.KEY");
        String result = "SAVED";

        try
        {
            // The registered map if there is one, else the file, else a new map.
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);

            if (map == null)
            {
                map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
            }
            map.setPath(key, intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.PATH"));
            map.setDownloaded(key, true);

            AudioCacheSaver.write(this, filename, map);
        }
        catch (Exception e)
        {
            result = "ERROR";
        }

        Intent i = new Intent("com.quavefen.rnaitdefaulter.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
