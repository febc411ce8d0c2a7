package com.quavefen.rnaitdefaulter;

// Referenced classes of package com.quavefen.rnaitdefaulter:
//            Audio493472, LoadCallback, StreamInfo, AudioItem

final class Audio493472$16
    implements LoadCallback.ResultListener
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
    public final void onResult(StreamInfo streaminfo)
    {
        Audio493472.access$3300(outer, item, streaminfo);
    }

    @Override
    public final void onFailure(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML. Other failures are dropped.
        if (errorCode == -3 || errorCode == -1)
            outer.lastBadHtml = html;
    }
}
