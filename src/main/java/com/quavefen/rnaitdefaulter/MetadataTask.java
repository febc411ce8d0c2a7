package com.quavefen.rnaitdefaulter;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info in the background and hands it to the listener on the main thread. A
 * cancelled task never calls back, since AsyncTask skips onPostExecute after cancel.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamInfo>
{
    interface OnMetadataParsedListener
    {
        /** A null info means the track or its status page could not be read. */
        void onMetadataParsed(StreamInfo info);
    }

    private final OnMetadataParsedListener listener;

    MetadataTask(OnMetadataParsedListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        listener.onMetadataParsed(info);
    }

    /** Reads the title and bitrate (kbit/s) tags from a retriever whose data source is set. */
    static StreamInfo readTags(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        StreamInfo info = new StreamInfo(title != null ? title : "");
        if (bitrate != null)
        {
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            // Nothing is left to free.
        }
    }
}
