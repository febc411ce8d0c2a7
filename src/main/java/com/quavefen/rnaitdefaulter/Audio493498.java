/*
 * Handles the results of a track-info lookup for one AudioItem on the second audio screen.
 * StreamInfoListener passes stream info on to showTrackInfo and keeps the page of some failed
 * fetches. TrackInfoCallback and TrackInfoFallback both remove dialog 3, reset the track-info
 * fields, fill in the item's title and description, and show dialog 2. TrackInfoCallback also
 * fills artist, album and year when a TrackInfo arrives. TrackInfoFailure drops dialog 3 and shows
 * a long toast.
 */
package com.quavefen.rnaitdefaulter;

import android.widget.Toast;

/**
 * The second audio screen. Its track-info callbacks use only what it inherits: the track-info
 * fields, the dialogs and Audio493472's static track-info steps.
 */
public class Audio493498 extends Audio493472
{
    static final class StreamInfoListener implements HtmlFetchTask.ResultListener
    {
        final Audio493498 audio;
        final AudioItem item;

        StreamInfoListener(Audio493498 audio, AudioItem item)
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
            // Only error codes -3 and -1 store the page in lastBadHtml; any other code leaves it
            // unchanged.
            if ((code == -3) || (code == -1)) {
                this.audio.lastBadHtml = html;
            }
        }
    }

    static final class TrackInfoCallback implements InfoCallback
    {
        final Audio493498 audio;
        final AudioItem item;

        TrackInfoCallback(Audio493498 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            this.audio.removeDialog(3);
            // The fields are set after clearTrackInfoState runs, so that call cannot overwrite
            // them.
            Audio493498.clearTrackInfoState(this.audio);
            this.audio.trackInfoTitle = this.item.title;
            // A null trackInfo gives empty strings for artist, album and year, the same as
            // TrackInfoFallback.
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
            // A looked-up track never carries shoutcast text on this path.
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            Audio493498.refreshTrackInfo(this.audio);
            // showingTrackInfo is already true when showDialog(2) runs.
            this.audio.showingTrackInfo = true;
            Audio493498.prepareTrackInfo(this.audio);
            this.audio.showDialog(2);
        }
    }

    static final class TrackInfoFallback implements Runnable
    {
        final Audio493498 audio;
        final AudioItem item;

        TrackInfoFallback(Audio493498 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.audio.removeDialog(3);
            Audio493498.clearTrackInfoState(this.audio);
            // Unlike TrackInfoCallback, prepareTrackInfo runs here before the fields are filled
            // and refreshed.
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

    static final class TrackInfoFailure implements Runnable
    {
        final Audio493498 audio;

        TrackInfoFailure(Audio493498 audio)
        {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            // Dialog 3 is removed first so the toast is not hidden behind it.
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
