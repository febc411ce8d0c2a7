package com.quavefen.rnaitdefaulter;

// Referenced classes of package com.quavefen.rnaitdefaulter:
//            Audio493472, AudioItem

final class Audio493472$18
    implements Runnable
{

    final Audio493472 outer;
    final AudioItem item;

    Audio493472$18(Audio493472 audio493472, AudioItem audioitem)
    {
        outer = audio493472;
        item = audioitem;
    }

    /**
     * Same dialog as the track info callback, but with only the item's title and description; all
     * lookup fields are left blank.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio493472.clearTrackInfoState(outer);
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
