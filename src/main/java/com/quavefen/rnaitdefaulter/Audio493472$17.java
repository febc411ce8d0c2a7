package com.quavefen.rnaitdefaulter;

// Referenced classes of package com.quavefen.rnaitdefaulter:
//            Audio493472, InfoCallback, TrackInfo, AudioItem

final class Audio493472$17
    implements InfoCallback
{

    final Audio493472 outer;
    final AudioItem item;

    Audio493472$17(Audio493472 audio493472, AudioItem audioitem)
    {
        outer = audio493472;
        item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. All track fields are filled before
     * showingTrackInfo is set and the dialog opens.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio493472.clearTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blank rather than
        // null.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for items.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio493472.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio493472.prepareTrackInfo(outer);
        outer.showDialog(2);
    }
}
