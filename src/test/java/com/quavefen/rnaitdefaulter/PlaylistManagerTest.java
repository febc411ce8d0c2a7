/*
 * Tests the two playlist manager services by sending the same intents to each and checking their
 * broadcasts and status. Each request goes through Host via startService and host.run(), and the
 * receiver records every local broadcast of both managers in order. expect() then compares that
 * list and the manager's status, and clears the list for the next step. A loopback HTTP server
 * serves playlist files for the expansion tests, and helpers build playlists and saved JSON. The
 * two managers expose the same behaviour under their own static methods.
 */
package com.quavefen.rnaitdefaulter;

import static com.quavefen.rnaitdefaulter.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Load, expand and save for both playlist managers, and the Playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String P = "com.quavefen.rnaitdefaulter.";
    /**
     * Prefix of every extra name the managers read or broadcast.
     */
    private static final String X = P + "PlaylistManager.extra.";
    private static final String[] M = {"Audio493472", "Audio493498"};
    private static final String FILE = "Audio493472_playlist.json";
    /**
     * One day in milliseconds, the default maximum age of a saved playlist.
     */
    private static final long DAY = 86400000L;
    /**
     * Two entries with URLs on port 8765: one has a length of 200 seconds, the other -1; the
     * expansion test expects them as FILE and STREAM.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:200,Song\nhttp://localhost:8765/song.mp3\n#EXTINF:-1,Radio\nhttp://localhost:8765/live\n";
    private Host host;
    private HttpServer server;
    /**
     * Request path to response body; paths not in the map get 404.
     */
    private final Map<String, String> served = new HashMap<>();
    /**
     * Filled by the receiver on the main looper and emptied by broadcasts().
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            got.add(intent);
        }
    };

    @Before
    public void setUp()
    {
        // Host must come first because it resets the LocalBroadcastManager singleton; registering
        // before that would attach the receiver to the discarded instance.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String m : M)
        {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            {
                // Five broadcast kinds for each of both managers, so a broadcast from the wrong
                // manager also shows up in expect().
                filter.addAction(P + m + ".PlaylistManager.broadcast." + b);
            }
        }
        // The default category is added so broadcasts carrying it still pass the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Only tests that called serve() have a server.
        if (server != null)
        {
            server.stop(0);
        }
    }

    @Test
    public void loadFreshStaleNotFoundBroken() throws Exception
    {
        long now = System.currentTimeMillis();
        for (String m : M)
        {
            // Deleting the file first makes the first LOAD fail with NOT_FOUND for both managers.
            host.app.deleteFile(FILE);
            send(intent(m, "LOAD"));
            expect(m, NOT_FOUND, "PLAYLIST_NOT_LOADED:NOT_FOUND");
            // A truncated JSON object makes the file present but unreadable, hence ERROR_LOADING.
            write("{\"timestamp\":");
            send(intent(m, "LOAD"));
            expect(m, ERROR_LOADING, "PLAYLIST_NOT_LOADED:ERROR_LOADING");
            // No max age extra: 24 h. A timestamp in the future is stale too.
            for (long time : new long[] {now - 2 * DAY, now + 60000L})
            {
                write(saved(time));
                send(intent(m, "LOAD"));
                expect(m, STALE, "PLAYLIST_NOT_LOADED:STALE");
            }
            // createLoadIntent (the service's PendingIntent) turns the age check off.
            send(m.equals(M[0]) ? Audio493472_PlaylistManager.createLoadIntent(host.app, FILE) : Audio493498_PlaylistManager.createLoadIntent(host.app, FILE));
            expect(m, FRESH, "PLAYLIST_LOADED");
            // Half a day old under a one-day maximum age is fresh.
            write(saved(now - DAY / 2));
            send(intent(m, "LOAD").putExtra(X + "MAX_AGE_MILLISECS", DAY));
            expect(m, FRESH, "PLAYLIST_LOADED");
            Playlist p = current(m);
            assertEquals("saved", p.id);
            // Both URIs come from saved(); the second item has no title and is a stream.
            assertEquals(Arrays.asList("http://localhost/a.mp3", "live"), Arrays.asList(p.getItemUri(0), p.getItemUri(1)));
            assertEquals(AudioItem.Source.STREAM, p.getItem(1).source);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
            // Position 7 is taken from the saved JSON, not from a default.
            assertEquals(7, p.position);
            // An empty file name is reported as an ERROR broadcast, unlike a missing file, which
            // is reported as PLAYLIST_NOT_LOADED.
            send(intent(m, "LOAD").putExtra(X + "FILENAME", ""));
            expect(m, ERROR_LOADING, "ERROR:ERROR_LOADING");
        }
    }

    @Test
    public void loadCancelledWhileLoading() throws Exception
    {
        // A pipe holds the worker inside the load until a writer opens it.
        File fifo = new File(host.app.getFilesDir(), FILE);
        // mkfifo fails on an existing path, so any earlier file is removed first.
        fifo.delete();
        // Needs the mkfifo tool on the machine running the tests.
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        for (String m : M)
        {
            host.app.startService(intent(m, "LOAD"));
            // Waits only until LOAD is delivered; the worker then blocks opening the pipe for
            // reading.
            host.runUntil(() -> shadowOf(host.app).peekNextStartedService() == null);
            // Polls for up to 1000 × 5 ms = 5 s; reaching LOADING is not asserted here, but the
            // CANCEL below assumes it.
            for (int i = 0; i < 1000 && status(m) != LOADING; i++)
            {
                Thread.sleep(5);
            }
            // CANCEL reaches onStartCommand on the main thread while the worker is busy, as on a
            // device (host.run() would wait for the worker first).
            host.app.startService(intent(m, "CANCEL"));
            (m.equals(M[0]) ? host.service(Audio493472_PlaylistManager.class) : host.service(Audio493498_PlaylistManager.class)).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 99);
            // Opening the pipe for writing frees the blocked reader; closing it at once gives the
            // reader end of file.
            Thread writer = new Thread(() ->
            {
                try
                {
                    new FileOutputStream(fifo).close();
                }
                catch (IOException ignored)
                {
                }
            });
            // Daemon so a writer that never returns cannot keep the JVM alive; join waits at most
            // 5 s.
            writer.setDaemon(true);
            writer.start();
            writer.join(5000);
            // Lets the worker finish and its broadcasts reach the receiver before expect().
            host.run();
            expect(m, CANCELLED_LOADING, "ERROR:CANCELLED_LOADING");
        }
    }

    @Test
    public void expandShippedArraysAndSaveAfter() throws Exception
    {
        // The M3U constant's URLs name port 8765, so the server must listen there.
        serve(8765);
        AudioService audio = host.service(AudioService.class);
        for (String m : M)
        {
            host.app.deleteFile(FILE);
            // A list with no tracks but the id "unexpanded", standing for the unexpanded list.
            setCurrent(m, list("unexpanded"));
            // A play request waiting for this list (the cache's autoplay) plays its current track
            // from the expanded one
            audio.setPlaylist(null);
            // The play request names the playlist id "unexpanded"; its load intent is a broadcast
            // for an action nothing receives.
            host.app.startService(new Intent(audio.getPlayAction(), null, host.app, AudioService.class).putExtra(P + "extra.PLAYLIST_ID", "unexpanded")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("none"), 0)));
            send(expand(m).putExtra(X + "SAVE_AFTER_EXPANDING", true));
            // Expansion and saving each broadcast once, in that order, ending in SAVED.
            expect(m, SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            Playlist p = current(m);
            assertSame(p, audio.getPlaylist());
            // track_02.wav is current because list() sets startIndex 1 and expansion keeps it.
            assertEquals("track_02.wav", audio.getCurrentItem().uri);
            // Two asset tracks from the resource arrays, then the M3U's two entries: length 200
            // gives FILE, length -1 gives STREAM.
            assertEquals(Arrays.asList("ASSET Defaulter track_01.wav", "ASSET Defaulter (Intro) track_02.wav", "FILE Song http://localhost:8765/song.mp3", "STREAM Radio http://localhost:8765/live"), tracks(p));
            // Expansion keeps the id, modes and current index of the unexpanded list.
            assertEquals("unexpanded", p.id);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
            assertEquals(1, p.getCurrentIndex());
            assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        }
    }

    @Test
    public void screenExpandsAndSavesWhenNoPlaylistIsSaved() throws Exception
    {
        serve(8765);
        host.app.deleteFile(FILE);
        // setup() runs create, start and resume, as launching from the home screen would.
        ActivityController<Audio493472> screen = Robolectric.buildActivity(Audio493472.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, P + "Audio493472")).setup();
        host.run();
        // With no saved file the screen's LOAD fails NOT_FOUND, and it then expands and saves.
        expect(M[0], SAVED, "PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // Four rows, the same four tracks as the expansion test.
        assertEquals(4, ((RecyclerView)screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Leaving the screen saves its list (SAVE).
        screen.pause().stop().destroy();
        host.run();
        expect(M[0], SAVED, "PLAYLIST_SAVED");
    }

    @Test
    public void saveAndItsErrors() throws Exception
    {
        for (String m : M)
        {
            // Two tracks with SHUFFLE, ALL_TRACKS, start index 1 and position 5 from list().
            Playlist p = list("toSave", "http://localhost/a.mp3", "http://localhost/b.mp3");
            setCurrent(m, p);
            send(intent(m, "SAVE"));
            expect(m, SAVED, "PLAYLIST_SAVED");
            // Clearing the current list ensures LOAD fills it from the file just saved.
            setCurrent(m, null);
            send(intent(m, "LOAD"));
            expect(m, FRESH, "PLAYLIST_LOADED");
            Playlist loaded = current(m);
            assertTrue(loaded.matches(p));
            // One string compares modes, index and position at once, so a failure shows all four.
            assertEquals(p.shuffleMode + " " + p.repeatMode + " " + p.getCurrentIndex() + " " + p.position, loaded.shuffleMode + " " + loaded.repeatMode + " " + loaded.getCurrentIndex() + " " + loaded.position);
            setCurrent(m, null);
            // With no current playlist SAVE has nothing to write and reports ERROR_SAVING.
            send(intent(m, "SAVE"));
            expect(m, ERROR_SAVING, "ERROR:ERROR_SAVING");
            // EXPAND with no current playlist likewise fails, with ERROR_EXPANDING.
            send(expand(m));
            expect(m, ERROR_EXPANDING, "ERROR:ERROR_EXPANDING");
        }
    }

    @Test
    public void expansionOfM3uAndPls() throws Exception
    {
        assertTrue(Playlist.isExpandable(host.app, R.array.Audio493472_track_types, R.array.Audio493472_track_files));
        // Port 0 takes any free port; the returned base URL carries the real one.
        String base = serve(0);
        // The first entry keeps its own title A; the second has length -1 and no title, so it
        // becomes a STREAM titled with the entry's title P.
        served.put("/a.pls", "[playlist]\nFile1=http://localhost/a.mp3\nTitle1=A\nLength1=200\nFile2=http://localhost/live\nLength2=-1\nNumberOfEntries=2\n");
        // A file without the #EXTM3U header: its one plain URL becomes a STREAM titled M.
        served.put("/b.m3u", "http://localhost/plain\n");
        // /missing returns 404 and adds no track; x.wav stays an asset.
        String[] files = {base + "/a.pls", base + "/b.m3u", base + "/missing", "x.wav"};
        String[] titles = {"P", "M", "Gone", "X"};
        String[] types = {"playlist", "playlist", "playlist", "asset"};
        Playlist p = new Playlist.PlaylistBuilder("id", "n").addTracks(files, titles, titles, types).build();
        assertEquals(Arrays.asList("FILE A http://localhost/a.mp3", "STREAM P http://localhost/live", "STREAM M http://localhost/plain", "ASSET X x.wav"), tracks(p));
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "n");
        cancelled.cancel();
        // A builder cancelled before adding tracks builds null instead of a playlist.
        assertNull(cancelled.addTracks(files, titles, titles, types).build());
    }

    @Test
    public void repeatAndShuffleAdvance()
    {
        Playlist p = list("id", "a", "b", "c");
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        // With OFF, the end of the list stops TRACK_ENDED but not a MANUAL move, which wraps to 0.
        assertFalse(p.moveNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // Moving back from 0 wraps to the last index, 2.
        p.movePrevious();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.moveNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        // SHUFFLE follows one order both ways, each track once, and the order's end stops with OFF.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        boolean mixed = false;
        for (int round = 0; round < 40; round++)
        {
            p.shuffle();
            // Index -1 makes the first moveNext land on the first track of the shuffled order.
            p.setCurrentIndex(-1);
            List<Integer> seen = new ArrayList<>();
            while (p.moveNext(Playlist.AdvanceReason.TRACK_ENDED))
            {
                seen.add(p.getCurrentIndex());
            }
            assertEquals(3, seen.size());
            assertTrue(seen.containsAll(Arrays.asList(0, 1, 2)));
            // From the third track of the order, moving back gives the second, so previous follows
            // the same order.
            p.movePrevious();
            assertEquals(seen.get(1), Integer.valueOf(p.getCurrentIndex()));
            // Fails only if all 40 rounds start at track 0; with a uniform shuffle of three tracks
            // the chance is (1/3)^40.
            mixed |= seen.get(0) != 0;
        }
        assertTrue(mixed);
    }

    private String serve(int port) throws Exception
    {
        served.put("/Audio493472.m3u", M3U);
        // Bound to loopback only; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", e ->
        {
            String body = served.get(e.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // A length of -1 sends 404 with no body; 200 sends the exact byte count.
            e.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            e.getResponseBody().write(bytes);
            e.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    private static Playlist list(String id, String... uris)
    {
        // Titles and descriptions repeat the URIs, and every track has type "file".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Audio493472/playlist_928103_683406_493472");
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.startIndex = 1;
        builder.position = 5;
        String[] types = new String[uris.length];
        Arrays.fill(types, "file");
        return builder.addTracks(uris, uris, uris, types).build();
    }

    private static List<String> tracks(Playlist p)
    {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < p.size(); i++)
        {
            tracks.add(p.getItem(i).source + " " + p.getItem(i).title + " " + p.getItemUri(i));
        }
        return tracks;
    }

    private static String saved(long timestamp)
    {
        // Names id "saved", SHUFFLE, ONE_TRACK, start index 1, position 7, one titled file item
        // and one untitled stream.
        return "{\"timestamp\":" + timestamp + ",\"id\":\"saved\",\"name\":\"n\",\"shuffleMode\":\"SHUFFLE\",\"repeatMode\":\"ONE_TRACK\",\"startIndex\":1,\"position\":7,"
            + "\"items\":[{\"title\":\"A\",\"uri\":\"http://localhost/a.mp3\",\"source\":\"FILE\"},{\"uri\":\"live\",\"source\":\"STREAM\"}]}";
    }

    private void write(String text) throws Exception
    {
        // Mode 0 is private and replaces any earlier content.
        try (OutputStream out = host.app.openFileOutput(FILE, 0))
        {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private Intent intent(String m, String action)
    {
        // Each manager has its own action prefix and class; every intent names the shared FILE.
        return new Intent(P + m + ".PlaylistManager.action." + action).setClassName(host.app, P + m + "_PlaylistManager").putExtra(X + "FILENAME", FILE);
    }

    private Intent expand(String m)
    {
        // Both managers expand the first app's resource arrays.
        return intent(m, "EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio493472_track_files).putExtra(X + "TITLES_RES_ID", R.array.Audio493472_track_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio493472_track_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio493472_track_types);
    }

    private void send(Intent intent)
    {
        host.app.startService(intent);
        // Returns only after the service, its workers and its broadcasts have gone quiet.
        host.run();
    }

    private PlaylistStatus status(String m)
    {
        // The two managers name their status getter differently.
        return m.equals(M[0]) ? Audio493472_PlaylistManager.readStatus(host.app) : Audio493498_PlaylistManager.getStatus(host.app);
    }

    private static Playlist current(String m)
    {
        return m.equals(M[0]) ? Audio493472_PlaylistManager.getCurrentPlaylist() : Audio493498_PlaylistManager.getCurrentPlaylist();
    }

    private static void setCurrent(String m, Playlist playlist)
    {
        if (m.equals(M[0]))
        {
            Audio493472_PlaylistManager.setCurrentPlaylist(playlist);
        }
        else
        {
            Audio493498_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    /** The broadcasts since the last call, as action:STATUS, all from manager m. */
    private List<String> broadcasts(String m)
    {
        List<String> list = new ArrayList<>();
        for (Intent b : got)
        {
            String status = b.getStringExtra(X + "STATUS");
            // Only manager m's prefix is removed, so a broadcast from the other manager keeps its
            // full action and fails the comparison.
            list.add(b.getAction().replace(P + m + ".PlaylistManager.broadcast.", "") + (status != null ? ":" + status : ""));
        }
        got.clear();
        return list;
    }

    private void expect(String m, PlaylistStatus status, String... broadcasts)
    {
        // Order and count must match exactly, and the list is cleared so each expect() sees only
        // newer broadcasts.
        assertEquals(Arrays.asList(broadcasts), broadcasts(m));
        assertEquals(status, status(m));
    }
}
