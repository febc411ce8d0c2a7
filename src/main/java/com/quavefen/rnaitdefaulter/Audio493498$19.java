package com.quavefen.rnaitdefaulter;

import android.widget.Toast;

  final class Audio493498$19 implements Runnable
  {
    final Audio493498 audio;
    
    Audio493498$19(Audio493498 audio)
    {
      this.audio = audio;
    }
    
    @Override
    public final void run()
    {
      // The literal 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not hidden
      // behind it.
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
  }
