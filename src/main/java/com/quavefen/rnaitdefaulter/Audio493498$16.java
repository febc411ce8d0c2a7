package com.quavefen.rnaitdefaulter;

  final class Audio493498$16 implements HtmlFetchTask.ResultListener
  {
    final Audio493498 audio;
    final AudioItem item;
    
    Audio493498$16(Audio493498 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
      Audio493498.showTrackInfo(this.audio, this.item, streamInfo);
    }
    
    @Override
    public final void onError(String html, int code)
    {
      // Only codes -3 and -1 keep the returned html in lastBadHtml. Every other error code is
      // dropped without a trace.
      if ((code == -3) || (code == -1)) {
        this.audio.lastBadHtml = html;
      }
    }
  }
