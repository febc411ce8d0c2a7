/*
 * Runs off the main thread and always ends with one broadcast: LOADED, FILE_NOT_FOUND or ERROR.
 * The broadcast echoes the request's file name and its MERGE_AND_DELETE flag, so a receiver knows
 * which request the outcome belongs to.
 */
package com.quavefen.rnaitdefaulter;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;

/**
 * Reads a cache file from the app's files folder into a new map and registers it with
 * AudioCacheService under the file name before it broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Reads the JSON form AudioCacheSaver.write makes. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws Exception
    {
        File f = context.getFileStreamPath(filename);
        // The buffer is sized from the file's length, so readFully fills it with the whole file in
        // one call.
        byte[] data = new byte[(int)f.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        in.readFully(data);
        in.close();

        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        // The new map has neither a delete listener nor a status listener, so the setters below
        // fire no callbacks while loading.
        AudioCacheMap map = new AudioCacheMap(null);

        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            JSONObject item = json.getJSONObject(key);

            map.setDownloaded(key, item.getBoolean("cached"));
            map.setPath(key, item.getString("path"));
            // The state must be the name of a CacheState constant; an unknown name, or a missing
            // field above, throws, and the whole load ends in ERROR.
            map.setStatus(key, CacheItem.CacheState.valueOf(item.getString("state")));
            map.setProgress(key, item.getInt("progress"));
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FILENAME");
        String result = "LOADED";

        try
        {
            // A read that fails throws before registerCacheMap is called, so nothing is registered
            // for that file.
            AudioCacheService.registerCacheMap(filename, read(this, filename));
        }
        catch (FileNotFoundException e)
        {
            // This catch must stay before the general one, because FileNotFoundException is also
            // an Exception; only that order separates a missing file from a bad one.
            result = "FILE_NOT_FOUND";
        }
        catch (Exception e)
        {
            result = "ERROR";
        }

        // The result word ends the action, for example
        // ...AudioCacheLoader.broadcast.FILE_NOT_FOUND, so receivers filter for each outcome
        // separately.
        Intent i = new Intent("com.quavefen.rnaitdefaulter.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.quavefen.rnaitdefaulter.extra.FILENAME", filename);
        // The flag defaults to false when the request did not carry it.
        i.putExtra("com.quavefen.rnaitdefaulter.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.quavefen.rnaitdefaulter.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
