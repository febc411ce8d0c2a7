package com.quavefen.rnaitdefaulter;

  final class Audio493498$17 implements InfoCallback
  {
    final Audio493498 audio;
    final AudioItem item;
    
    Audio493498$17(Audio493498 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      // Dialog 3 is removed before any state is touched. Old values are cleared so nothing from a
      // previous track can leak into this one.
      this.audio.removeDialog(3);
      Audio493498.clearTrackInfoState(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      // A null trackInfo still shows the dialog, with empty artist, album and year instead of
      // leaving them unset.
      if (trackInfo != null)
      {
        this.audio.trackInfoArtist = trackInfo.artist;
        this.audio.trackInfoAlbum = trackInfo.album;
        this.audio.trackInfoYear = trackInfo.year;
      }
      else
      {
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
      }
      // Fields are set, then refreshed, then the flag is raised, then prepared, and only then is
      // dialog 2 shown.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio493498.refreshTrackInfo(this.audio);
      this.audio.showingTrackInfo = true;
      Audio493498.prepareTrackInfo(this.audio);
      this.audio.showDialog(2);
    }
  }
