/*
 * Holds a track's artist, album and year as plain strings.
 */
package com.quavefen.rnaitdefaulter;

class TrackInfo
{
    String artist;
    String album;
    String year;
}
