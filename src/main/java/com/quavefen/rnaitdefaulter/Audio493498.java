package com.quavefen.rnaitdefaulter;

/**
 * The second audio screen. Its track-info callbacks (Audio493498$16..$19) use only what it
 * inherits: the track-info fields, the dialogs and Audio493472's static track-info steps.
 */
public class Audio493498 extends Audio493472
{
}
