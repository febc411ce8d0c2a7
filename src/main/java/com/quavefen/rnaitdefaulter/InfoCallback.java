package com.quavefen.rnaitdefaulter;

interface InfoCallback
{
    /** The argument may be null when nothing was found. */
    void onTrackInfo(TrackInfo trackInfo);
}
