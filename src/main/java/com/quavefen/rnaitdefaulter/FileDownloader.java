package com.quavefen.rnaitdefaulter;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports by local broadcast.
 * Every broadcast carries AUDIO_CACHE_FILENAME and FROM_URI of its request.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "com.quavefen.rnaitdefaulter.extra.";
    private static final String CANCEL = "com.quavefen.rnaitdefaulter.FileDownloader.action.CANCEL";

    /**
     * Uris whose cancel has arrived. Added on the main thread, taken by the worker.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A CANCEL is caught here because the worker thread is busy with the running download. It is
     * still queued, and its own turn clears a cancel that came after its download had ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && CANCEL.equals(intent.getAction()))
        {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent result(String name, Intent request)
    {
        Intent i = new Intent("com.quavefen.rnaitdefaulter.FileDownloader.broadcast." + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        i.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        return i;
    }

    private void send(Intent i)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

        if (CANCEL.equals(intent.getAction()))
        {
            cancelled.remove(fromUri);
            return;
        }

        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(toPath);

        try
        {
            send(result("DOWNLOADING", intent).putExtra(EXTRA + "TO_PATH", toPath));

            HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));

            // The type is compared without its parameters, e.g. "text/html; charset=utf-8".
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

            if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim()))
            {
                connection.disconnect();
                throw new IOException(getString(R.string.unacceptable_content_type, type));
            }

            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;

            while ((n = in.read(buffer)) != -1)
            {
                if (cancelled.remove(fromUri))
                {
                    in.close();
                    out.close();
                    file.delete();
                    send(result("CANCELLED", intent));
                    return;
                }

                out.write(buffer, 0, n);
                done += n;

                // At most two progress reports a second; the first chunk is always reported.
                if (System.currentTimeMillis() - lastReport >= 500)
                {
                    lastReport = System.currentTimeMillis();
                    send(result("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total).putExtra(EXTRA + "TO_PATH", toPath));
                }
            }
            in.close();
            out.close();

            send(result("DOWNLOADED", intent).putExtras(intent));
        }
        catch (Exception e)
        {
            file.delete();
            send(result("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }
}
