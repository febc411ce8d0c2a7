package com.quavefen.rnaitdefaulter;

  final class Audio493498$18 implements Runnable
  {
    final Audio493498 audio;
    final AudioItem item;
    
    Audio493498$18(Audio493498 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    public final void run()
    {
      // This fallback shows only the item's own title and description. Here prepareTrackInfo runs
      // before the fields are filled, unlike the success path.
      this.audio.removeDialog(3);
      Audio493498.clearTrackInfoState(this.audio);
      Audio493498.prepareTrackInfo(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio493498.refreshTrackInfo(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
    }
  }
