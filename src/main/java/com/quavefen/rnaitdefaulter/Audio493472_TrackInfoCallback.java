/*
 * Fills the activity's track-info fields for one item when track info arrives, then replaces
 * dialog 3 with dialog 2. Title and description always come from the item; artist, album and year
 * come from trackInfo, or are blank when it is null, and the shoutcast field is always blank.
 */
package com.quavefen.rnaitdefaulter;

final class Audio493472_TrackInfoCallback
    implements InfoCallback
{

    final Audio493472 outer;
    final AudioItem item;

    Audio493472_TrackInfoCallback(Audio493472 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audio493472.clearTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Every field is set before refreshTrackInfo and prepareTrackInfo run, and
        // showingTrackInfo before the dialog opens.
        Audio493472.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio493472.prepareTrackInfo(outer);
        outer.showDialog(2);
    }
}
