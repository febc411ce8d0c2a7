/*
 * Extends MetadataTask: doInBackground points a MediaMetadataRetriever at the first given URL and
 * reads its tags with the inherited readTags.
 */
package com.quavefen.rnaitdefaulter;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track file, given its URL. */
class RemoteMetadataTask extends MetadataTask<String>
{
    RemoteMetadataTask(OnMetadataParsedListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The header map, though empty, selects the setDataSource overload that takes a
            // network URL.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // Failures from setDataSource or tag reading arrive as runtime exceptions and turn
            // into a null result.
            return null;
        }
        finally
        {
            // Runs whether the tags were read or not.
            release(retriever);
        }
    }
}
