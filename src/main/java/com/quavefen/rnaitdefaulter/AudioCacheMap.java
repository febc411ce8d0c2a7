package com.quavefen.rnaitdefaulter;

import android.net.Uri;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by track uri. A concurrent map, because the saver
 * writes it out on its worker thread while the service keeps changing it.
 */
class AudioCacheMap
{
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    CacheLoader.StatusListener statusCallback;
    DeleteListener deleteCallback;

    AudioCacheMap(DeleteListener deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The other map's records replace this map's records under the same key: at both callers the
     * other map is the one held in memory, so it is the newer.
     */
    void merge(AudioCacheMap other)
    {
        items.putAll(other.items);
    }

    private CacheItem entry(String key)
    {
        items.putIfAbsent(key, CacheItem.empty());
        return items.get(key);
    }

    void setDownloaded(String key, boolean downloaded)
    {
        entry(key).cached = downloaded;
    }

    void setStatus(String key, CacheItem.CacheState state)
    {
        entry(key).state = state;

        if (statusCallback != null)
        {
            statusCallback.onStatusChanged(key, state);
        }
    }

    void setProgress(String key, int progress)
    {
        entry(key).progress = progress;
    }

    void setPath(String key, String path)
    {
        entry(key).filePath = path;
    }

    boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    /**
     * Returns an empty item, not stored, for an unknown key.
     */
    CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    boolean isCached(String key)
    {
        return getItem(key).cached;
    }

    String getPath(String key)
    {
        return getItem(key).filePath;
    }

    CacheItem.CacheState getStatus(String key)
    {
        return getItem(key).state;
    }

    /**
     * The folder "audio_cache" in the app's files folder, which is always there (no storage to be
     * mounted).
     */
    String getDirectory()
    {
        return new File(AppContext.get().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file in getDirectory named after the uri's last path segment. The uri's hash in front keeps
     * two uris with the same last segment apart; the same uri always gets the same path.
     */
    String createPath(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + ((name != null) ? name : "audio")).getAbsolutePath();
    }

    interface DeleteListener
    {
        void onDeleted(String key, String path, boolean success);
    }
}
