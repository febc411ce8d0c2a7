package com.quavefen.rnaitdefaulter;

/**
 * What AudioCacheService offers to change cache records.
 */
interface CacheLoader
{
    void setDownloaded(String key, boolean downloaded);

    void setProgress(String key, int percentDone);

    interface StatusListener
    {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
