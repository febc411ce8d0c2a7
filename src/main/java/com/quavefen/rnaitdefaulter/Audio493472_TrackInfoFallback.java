/*
 * Shows dialog 2 for an item without looked-up track info: dialog 3 is removed, title and
 * description come from the item, and artist, album, year and shoutcast are blanked.
 */
package com.quavefen.rnaitdefaulter;

final class Audio493472_TrackInfoFallback
    implements Runnable
{

    final Audio493472 outer;
    final AudioItem item;

    Audio493472_TrackInfoFallback(Audio493472 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio493472.clearTrackInfoState(outer);
        // Unlike the track-info callback, prepareTrackInfo runs here before the fields are set
        // rather than after refreshTrackInfo.
        Audio493472.prepareTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio493472.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
