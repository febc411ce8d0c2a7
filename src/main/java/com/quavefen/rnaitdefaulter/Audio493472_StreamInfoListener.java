/*
 * Receives the outcome of an HTML fetch for one audio item: stream info goes to
 * Audio493472.showTrackInfo with the activity and item, while an error keeps the HTML in the
 * activity's lastBadHtml only for codes -1 and -3 and is otherwise ignored.
 */
package com.quavefen.rnaitdefaulter;

final class Audio493472_StreamInfoListener
    implements HtmlFetchTask.ResultListener
{

    final Audio493472 outer;
    final AudioItem item;

    Audio493472_StreamInfoListener(Audio493472 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        Audio493472.showTrackInfo(outer, item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
            outer.lastBadHtml = html;
    }
}
