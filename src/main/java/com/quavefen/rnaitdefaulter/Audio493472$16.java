package com.quavefen.rnaitdefaulter;

// Referenced classes of package com.quavefen.rnaitdefaulter:
//            Audio493472, HtmlFetchTask, StreamInfo, AudioItem

final class Audio493472$16
    implements HtmlFetchTask.ResultListener
{

    final Audio493472 outer;
    final AudioItem item;

    Audio493472$16(Audio493472 audio493472, AudioItem audioitem)
    {
        outer = audio493472;
        item = audioitem;
    }

    /**
     * Passes the stream result, together with the item it was requested for, to the outer
     * instance.
     */
    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        Audio493472.showTrackInfo(outer, item, streaminfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML. Other failures are dropped.
        if (errorCode == -3 || errorCode == -1)
            outer.lastBadHtml = html;
    }
}
