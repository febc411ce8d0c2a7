/*
 * Reads the tags of one asset from its descriptor in doInBackground, and closes that descriptor
 * afterwards whatever happened.
 */
package com.quavefen.rnaitdefaulter;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track shipped in the app's assets. */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
    AssetMetadataTask(OnMetadataParsedListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only the first descriptor is read; its offset and length select the asset's byte
            // range inside the app package file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // A source the retriever cannot read gives a null result instead of an exception.
            return null;
        }
        finally
        {
            release(retriever);
            try
            {
                files[0].close();
            }
            catch (IOException e)
            {
                // The tags are read already.
            }
        }
    }
}
