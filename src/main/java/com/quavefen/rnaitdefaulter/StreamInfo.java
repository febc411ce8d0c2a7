package com.quavefen.rnaitdefaulter;

/**
 * What a track-info lookup found: a Shoutcast status (live streams) or a file's title and bitrate tags.
 */
class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo("");

    private final String name;
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    StreamInfo(String name)
    {
        this.name = name;
    }

    /** The one "no stream data" marker; callers compare it by identity. */
    static StreamInfo empty()
    {
        return EMPTY;
    }

    /** The song title; never null. */
    String getName()
    {
        return name;
    }
}
