package com.quavefen.rnaitdefaulter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, <scheme://host:port>/7.html, whose body is
 * "currentListeners,status,peak,max,unique,bitrate,song title" (the title may hold commas).
 */
class HtmlFetchTask extends MetadataTask<String>
{
    /**
     * Stream status callback. onError gets the page that was read and a code: -1 = the page could
     * not be parsed, -3 = the server answered with an HTTP error page.
     */
    interface ResultListener
    {
        void onStreamInfo(StreamInfo info);

        void onError(String html, int code);
    }

    HtmlFetchTask(OnMetadataParsedListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(new URL(uris[0]), "/7.html").openConnection();
            // Shoutcast servers send the status page, not the stream, only to a browser's agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                return parse(read(connection.getInputStream()));
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; )
        {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** Throws on a body that is not the comma-separated form. */
    static StreamInfo parse(String html)
    {
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        StreamInfo info = new StreamInfo(values[6]);
        info.currentListeners = Integer.parseInt(values[0].trim());
        info.serverStatus = Integer.parseInt(values[1].trim());
        info.peakListeners = Integer.parseInt(values[2].trim());
        info.maxListeners = Integer.parseInt(values[3].trim());
        info.uniqueListeners = Integer.parseInt(values[4].trim());
        info.bitrate = Integer.parseInt(values[5].trim());
        return info;
    }
}
