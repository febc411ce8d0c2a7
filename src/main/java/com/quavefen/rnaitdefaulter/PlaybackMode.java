package com.quavefen.rnaitdefaulter;

/** How tracks are played; STREAM plays them from their source. */
public enum PlaybackMode
{
    STREAM
}
