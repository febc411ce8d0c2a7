package com.quavefen.rnaitdefaulter;

/**
 * One record of an AudioCacheMap: whether the track is downloaded, where its file is, its state
 * and the last progress reported for it.
 */
class CacheItem
{
    boolean cached;
    String filePath = "";
    CacheState state = CacheState.NONE;
    int progress;

    static CacheItem empty()
    {
        return new CacheItem();
    }

    enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }
}
