/*
 * Each test gets a new local HTTP server and a new Robolectric Host running AudioCacheService. The
 * server answers every path with all-zero bytes after a 300 ms pause and records the path. Tests
 * send action intents or call the service's methods. The host then runs until the broadcast they
 * expect arrives. The tests check the broadcast extras, the cache map through containsFile and
 * getFilePath, the saved JSON files, the download notification and whether the service has left
 * the foreground.
 */
package com.quavefen.rnaitdefaulter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The cache jobs: AudioCacheService started by its intents and driven through its binder calls,
 * downloading from an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Every extra key is this prefix plus the key name, for example X + "FROM_URI".
     */
    private static final String X = "com.quavefen.rnaitdefaulter.extra.";

    /** Stands in for the player the autoplay PendingIntent starts. */
    public static class Played extends Service
    {
        /**
         * The framework creates the service instance, so the last intent is kept in a static
         * field. setUp clears it so that one test's autoplay cannot pass another's check.
         */
        static Intent got;

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            got = intent;
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent)
        {
            return null;
        }
    }

    private HttpServer server;
    /**
     * The server's handler runs on its own thread while the test reads, so the list must be
     * thread-safe.
     */
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private final List<Intent> got = new ArrayList<>();
    /**
     * Taken while PROGRESS broadcasts arrive, so it shows the notification as the bytes come in
     * rather than its final state.
     */
    private Notification shown;
    private String a, b, c, page;
    private Host host;
    private AudioCacheService s;

    @Before
    public void setUp() throws Exception
    {
        // A new process: no cache maps are registered yet.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Played.got = null;
        // Port 0 lets the system pick a free port. The URLs below are built from the port it was
        // given.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex ->
        {
            String path = ex.getRequestURI().getPath();
            hits.add(path);
            // /a.mp3 answers with 20000 bytes and every other path with 3000. The tests check the
            // 20000 as both the file length and the progress maximum.
            byte[] body = new byte[path.equals("/a.mp3") ? 20000 : 3000];
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is sent before the body, so the service knows the full size before any
            // bytes arrive.
            ex.sendResponseHeaders(200, body.length);
            try
            {
                // The body comes late, so a cancel can arrive first.
                Thread.sleep(300);
            }
            catch (InterruptedException e)
            {
            }
            try (OutputStream out = ex.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        a = base + "/a.mp3";
        b = base + "/b.mp3";
        c = base + "/c.mp3";
        page = base + "/page.html";
        // Every test therefore starts with a host and a service already running.
        start();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    /** A fresh host and cache service, with a receiver for what the service broadcasts. */
    private void start()
    {
        // Also called partway through a test to stand for a new process. It replaces the host and
        // the service but keeps got and hits.
        host = new Host();
        s = host.service(AudioCacheService.class);
        // PROGRESS belongs to the downloader's action names; the others belong to the cache's.
        IntentFilter filter = new IntentFilter("com.quavefen.rnaitdefaulter.FileDownloader.broadcast.PROGRESS");
        for (String action : "DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED STATUS_CHANGE".split(" "))
        {
            filter.addAction("com.quavefen.rnaitdefaulter.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                got.add(intent);
                if (intent.getAction().endsWith("PROGRESS"))
                {
                    // What the notification shows while the bytes arrive
                    shown = shadowOf((NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
    }

    private Intent last(String action)
    {
        Intent found = null;
        for (Intent i : got)
        {
            // The loop runs to the end, so the latest matching broadcast wins, or null if none
            // matched.
            found = i.getAction().endsWith("broadcast." + action) ? i : found;
        }
        return found;
    }

    private void send(String action, String key, String value)
    {
        // Starts the service with one string extra. Results come back only as broadcasts.
        host.app.startService(new Intent("com.quavefen.rnaitdefaulter.AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(X + key, value));
    }

    private void download(String uri)
    {
        // Clears older broadcasts so the wait ends on this download's DOWNLOADED and not an
        // earlier one.
        got.clear();
        send("DOWNLOAD", "FROM_URI", uri);
        host.runUntil(() -> last("DOWNLOADED") != null);
    }

    private JSONObject saved(String name) throws Exception
    {
        // Reads a cache file the service wrote to the app's files folder and parses it as JSON.
        return new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(name).toPath()), "UTF-8"));
    }

    @Test
    public void downloadsTrackIntoCache() throws Exception
    {
        // The PendingIntent points at Played, so the test only needs to see that it was fired.
        PendingIntent play = PendingIntent.getService(host.app, 0, new Intent(host.app, Played.class), 0);
        host.app.startService(new Intent("com.quavefen.rnaitdefaulter.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra(X + "FROM_URI", a).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        host.runUntil(() -> last("DOWNLOADED") != null);
        File file = new File(s.getFilePath(a));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(20000, file.length());
        assertTrue(s.containsFile(a));
        assertEquals(file.getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(20000, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertTrue(shadowOf(s).isForegroundStopped());
        // Shows that the AUTOPLAY extra made the service fire the PendingIntent after the
        // download.
        assertNotNull(Played.got);

        // Asked again: no second fetch
        got.clear();
        send("DOWNLOAD", "FROM_URI", a);
        host.run();
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // Still one request, because the second DOWNLOAD was answered from the cache.
        assertEquals(1, hits.size());
        assertTrue(shadowOf(s).isForegroundStopped());

        // An HTML answer is refused
        send("DOWNLOAD", "FROM_URI", page);
        host.runUntil(() -> last("ERROR") != null);
        // The message carries the whole Content-Type header, charset included.
        assertEquals("Unacceptable content type: text/html; charset=utf-8", last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(page, last("ERROR").getStringExtra(X + "FILE"));
        assertEquals("ERROR", last("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        assertFalse(s.containsFile(page));
        // After the refusal there is neither a map entry nor a partial file.
        assertFalse(new File(s.getFilePath(page)).exists());

        // Without network nothing is fetched
        shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        got.clear();
        send("DOWNLOAD", "FROM_URI", b);
        host.run();
        assertFalse(hits.contains("/b.mp3"));
        assertTrue(got.isEmpty());
        assertFalse(s.containsFile(b));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void cancelsDownload()
    {
        // The screen's download and cancel items, through the binder
        s.queueDownload(b);
        // The cancel comes straight after the request, during the server's 300 ms pause and before
        // any body bytes.
        s.cancelDownload(b);
        host.runUntil(() -> (last("STATUS_CHANGE") != null) && "CANCELLED".equals(last("STATUS_CHANGE").getStringExtra(X + "STATUS")));
        // One more run lets any late work finish, so the checks below see the final state.
        host.run();
        // The request did reach the server exactly once before the cancel stopped it.
        assertEquals(List.of("/b.mp3"), hits);
        assertNull(last("DOWNLOADED"));
        assertFalse(s.containsFile(b));
        assertFalse(new File(s.getFilePath(b)).exists());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void deletesCachedFile() throws Exception
    {
        download(b);
        File file = new File(s.getFilePath(b));
        assertTrue(file.exists());
        send("DELETE", "FROM_URI", b);
        host.runUntil(() -> last("DELETED") != null);
        assertEquals(file.getPath(), last("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(s.containsFile(b));

        // A path that cannot be deleted (a folder with a file in it) is reported
        download(b);
        file.delete();
        // With the file gone, a folder holding a child now sits at its path, so deleting it fails.
        new File(file, "x").mkdirs();
        send("DELETE", "FROM_URI", b);
        host.runUntil(() -> last("ERROR") != null);
        assertEquals("Unable to delete " + file.getPath(), last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        // A failed delete keeps the entry in the map.
        assertTrue(s.containsFile(b));
    }

    @Test
    public void savesAndLoadsCacheFile() throws Exception
    {
        download(b);
        // The first switch keeps what was collected before it
        s.switchFile("t.dat");
        host.run();
        assertTrue(s.containsFile(b));
        got.clear();
        // An empty FILENAME saves to the current file, and the SAVED broadcast names that file.
        send("SAVE_CACHE", "FILENAME", "");
        host.runUntil(() -> last("SAVED") != null);
        assertEquals("t.dat", last("SAVED").getStringExtra(X + "FILENAME"));
        String path = s.getFilePath(b);

        // A new process
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        start();
        // The fresh process has no map loaded yet.
        assertFalse(s.containsFile(b));
        send("LOAD_CACHE", "FILENAME", "t.dat");
        host.run();
        // LOAD_CACHE reads t.dat. Switching to it makes it the map consulted, and the path is the
        // same as before the restart.
        s.switchFile("t.dat");
        assertTrue(s.containsFile(b));
        assertEquals(path, s.getFilePath(b));
    }

    @Test
    public void switchesAndMergesCacheFiles() throws Exception
    {
        s.switchFile("t.dat");
        download(b);
        File other = host.app.getFileStreamPath("m.dat");
        // Writes one entry for a in the saved format: cached, path, state and progress.
        Files.write(other.toPath(), new JSONObject().put(a, new JSONObject().put("cached", true).put("path", "/a").put("state", "READY").put("progress", 0)).toString().getBytes("UTF-8"));
        s.mergeCache("m.dat");
        // Waiting until m.dat disappears shows that the merge deletes its source file once it has
        // been read.
        host.runUntil(() -> !other.exists());
        assertTrue(s.containsFile(a));
        assertTrue(s.containsFile(b));

        // A download made for t.dat ends after the switch to u.dat: the updater records it in t.dat
        s.queueDownload(c);
        s.switchFile("u.dat");
        got.clear();
        // The download queued under t.dat still finishes and broadcasts after the switch.
        host.runUntil(() -> last("DOWNLOADED") != null);
        host.run();
        // u.dat is empty, so neither b nor c is visible through it.
        assertFalse(s.containsFile(b));
        assertFalse(s.containsFile(c));
        JSONObject t = saved("t.dat");
        assertTrue(t.getJSONObject(a).getBoolean("cached"));
        assertTrue(t.getJSONObject(b).getBoolean("cached"));
        assertTrue(t.getJSONObject(c).getBoolean("cached"));
        // c's recorded path points at a file that exists.
        assertTrue(new File(t.getJSONObject(c).getString("path")).exists());
        assertTrue(shadowOf(s).isForegroundStopped());

        // Switching back shows a from the merge and c from the late download.
        s.switchFile("t.dat");
        assertTrue(s.containsFile(a));
        assertTrue(s.containsFile(c));
    }
}
