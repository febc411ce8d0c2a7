/*
 * Robolectric tests that open the audio screen Audio493472 through a launcher intent and check
 * both what it shows and what AudioService reports. Before each test a local HTTP server on port
 * 8765 starts; it serves whatever text m3u holds at request time as the remote playlist. A test
 * can also seed the list by writing a saved playlist file with saved before launch. The screen is
 * then driven through helpers (tap, click, menu, drag, complete), and each helper ends by running
 * pending work so that results have landed before the assertions. After each test the server stops
 * and both the screen and the service are destroyed.
 */
package com.quavefen.rnaitdefaulter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The audio screen's jobs, each started from the launcher screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
    /**
     * Supplies the application context used for intents, preferences and files, and the
     * AudioService instance the tests inspect.
     */
    private final Host host = new Host();
    /**
     * Kept so that finish, restarts and recreation can drive the activity lifecycle; screen must
     * be re-read from it after recreate.
     */
    private ActivityController<Audio493472> controller;
    private Audio493472 screen;
    /** The remote playlist the track arrays name: 404 while null. */
    private volatile String m3u;
    private HttpServer server;

    /** Holds the port the track arrays name, so no other server there changes the list. */
    @Before
    public void serve() throws Exception
    {
        // Retries the bind every 100 ms while the port is taken; the BindException is rethrown
        // only when attempt 601 fails, after 600 sleeps, about a minute of waiting.
        for (int tries = 0; server == null; tries++)
        {
            try
            {
                server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
            }
            catch (BindException e)
            {
                if (tries == 600)
                {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // The handler reads m3u on each request, so a test can change the playlist between launch
        // and a refresh, as refreshGotoCurrentAndStopFromMenu does.
        server.createContext("/Audio493472.m3u", exchange ->
        {
            byte[] bytes = (m3u == null) ? new byte[0] : m3u.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, so a null m3u gives a bare 404 and
            // an empty m3u gives a bodiless 200.
            exchange.sendResponseHeaders((m3u == null) ? 404 : 200, (bytes.length == 0) ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** Leaves no screen or player behind for the next test (their broadcasts share one manager). */
    @After
    public void finish()
    {
        server.stop(0);
        controller.pause().stop().destroy();
        // The service's onDestroy is called directly, because only the activity is torn down
        // through the controller.
        service().onDestroy();
    }

    private void start()
    {
        // setup runs create, start and resume but does not flush pending work, so a test calling
        // start alone sees the screen before its list has loaded.
        controller = Robolectric.buildActivity(Audio493472.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, "com.quavefen.rnaitdefaulter.Audio493472")).setup();
        screen = controller.get();
    }

    private void launch()
    {
        start();
        run();
    }

    /** Delivers everything due, plus the player's preparation delay. */
    private void run()
    {
        host.run();
        // The 20 ms of looper time lets delayed tasks fire, such as the 10 ms preparation in
        // timeTextsFormatted; the second host.run delivers what those tasks posted.
        idle(20);
        host.run();
    }

    private void idle(long ms)
    {
        // Moves the paused main looper's clock forward and runs the tasks falling due; this is how
        // playback time passes, so idle(2000) after a tap shows 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private RecyclerView list()
    {
        return (RecyclerView)screen.findViewById(R.id.recycler);
    }

    private LinearLayoutManager layout()
    {
        return (LinearLayoutManager)list().getLayoutManager();
    }

    private String row(int position)
    {
        // Works only for a row that is bound to a view; an off-screen position has no holder and
        // throws a NullPointerException here.
        return ((TextView)list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.audio_row_title)).getText().toString();
    }

    private boolean bold(int position)
    {
        Typeface face = ((TextView)list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.audio_row_title)).getTypeface();
        // A row without a typeface counts as not bold.
        return (face != null) && (face.getStyle() == Typeface.BOLD);
    }

    private void tap(int position)
    {
        // Scrolls and lays out first, so the row has a view holder to click even when it starts
        // off-screen.
        list().scrollToPosition(position);
        run();
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        run();
    }

    /** The options menu as it opens: prepared from the stored modes. */
    private Menu menu()
    {
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void menu(int id)
    {
        screen.onOptionsItemSelected(menu().findItem(id));
        run();
    }

    private void drag(int ms)
    {
        SeekBar bar = (SeekBar)screen.findViewById(R.id.seekbar);
        // Calls the listener's three callbacks in the order a touch drag produces them, with
        // fromUser true and the target in milliseconds.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, ms, true);
        listener.onStopTrackingTouch(bar);
        run();
    }

    private AudioService service()
    {
        return host.service(AudioService.class);
    }

    private String stored(String key)
    {
        // The modes are stored under PLAYLIST_MODE and REPEAT_MODE in this preferences file, which
        // is named after AudioActivity rather than the screen's class.
        return host.app.getSharedPreferences("com.quavefen.rnaitdefaulter.AudioActivity", 0).getString(key, null);
    }

    private boolean accent(int id)
    {
        // An indicator counts as highlighted when its color filter equals the play button's.
        return ((ImageView)screen.findViewById(id)).getColorFilter().equals(((ImageView)screen.findViewById(R.id.play)).getColorFilter());
    }

    private int icon(int id)
    {
        // The resource id the shown drawable was created from, as recorded by Robolectric's
        // shadow.
        return shadowOf(((ImageView)screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void toast(String text)
    {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The playlist file a former run saved, fresh, with these items. */
    private void saved(String... items) throws Exception
    {
        // Stamped with the current time; each argument is pasted verbatim into the items array, so
        // it must already be a JSON object.
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"com.quavefen.rnaitdefaulter.Audio493472\",\"name\":\"Audio493472/playlist_928103_683406_493472\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"startIndex\":-1,\"position\":0,\"items\":[" + String.join(",", items) + "]}";
        try (OutputStream out = host.app.openFileOutput("Audio493472_playlist.json", 0))
        {
            out.write(json.getBytes("UTF-8"));
        }
    }

    private static String[] files(int count)
    {
        String[] items = new String[count];
        for (int i = 0; i < count; i++)
        {
            items[i] = "{\"title\":\"T" + i + "\",\"uri\":\"http://localhost:0/" + i + ".mp3\",\"source\":\"FILE\"}";
        }
        return items;
    }

    /** Plays the current track to its end. */
    private void complete()
    {
        // 180000 ms is the 3:00 total that tapPlaysTrack shows for a track, so this reaches the
        // end of a default-length track.
        idle(180000);
        run();
    }

    @Test
    public void opensAndListsPlaylist()
    {
        // One stream line in the remote playlist adds a third row, named R Nait Radio, after the
        // two built-in tracks.
        m3u = "http://localhost:8765/live\n";
        launch();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Defaulter", row(0));
        assertEquals("Defaulter (Intro)", row(1));
        assertEquals("R Nait Radio", row(2));
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void tapPlaysTrack()
    {
        launch();
        tap(1);
        assertTrue(service().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Defaulter (Intro)", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(bold(1));
        // Two seconds of looper time advance playback from 0:00 to 0:02.
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pausePlayPreviousNext()
    {
        launch();
        tap(0);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(shown(R.id.pause));
        click(R.id.next);
        assertEquals("Defaulter (Intro)", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Defaulter", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Defaulter (Intro)", text(R.id.track_title));
        assertTrue(service().isPlaying());
        assertTrue(bold(1));
    }

    @Test
    public void previousNextWithoutPlaylistOrWithAnotherListPlaying()
    {
        // Another playlist is already playing in the service before the screen starts.
        service().setPlaylist(new Playlist.PlaylistBuilder("other", "other").addTracks(new String[] { "http://localhost:0/o.mp3" }, new String[] { "Other" }, new String[] { "" }, new String[] { "file" }).build());
        host.app.startService(new Intent(service().getPlayAction(), null, host.app, AudioService.class));
        run();
        start();
        // Clicked before any work runs, so the list has not loaded and the screen answers with the
        // No playlist toast.
        screen.findViewById(R.id.next).performClick();
        toast("No playlist");
        run();
        // While the other playlist plays, next and prev only move the highlighted row: next gives
        // 0 and then 1, prev gives 0, and a further prev wraps to the last row, 1.
        click(R.id.next);
        assertTrue(bold(0));
        click(R.id.next);
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(bold(1));
        assertFalse(bold(0));
        assertEquals("Other", service().getNowPlayingText());
        assertTrue(service().isPlaying());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void seekByDraggingAndBlinkWhilePaused()
    {
        launch();
        tap(0);
        // 90000 ms becomes 1:30 on screen and 90 s in the service.
        drag(90000);
        assertEquals("1:30", text(R.id.time_current));
        assertEquals(90, service().getCurrentPosition() / 1000);
        click(R.id.pause);
        HashSet<Integer> seen = new HashSet<>();
        // Sampling the time text every 500 ms while paused must show two different visibilities,
        // which means it blinks.
        for (int i = 0; i < 3; i++)
        {
            idle(500);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(2, seen.size());
        drag(30000);
        assertEquals("0:30", text(R.id.time_current));
        // The value is exact because no playback time passes while paused.
        assertEquals(30000, service().getCurrentPosition());
        click(R.id.play);
        idle(1500);
        assertTrue(shown(R.id.time_current));
        // 30 s plus 1.5 s of play shows 0:31, because whole seconds are shown.
        assertEquals("0:31", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtons()
    {
        launch();
        click(R.id.indicator_shuffle);
        toast("Shuffle is on");
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertTrue(accent(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        toast("Shuffle is off");
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
        assertFalse(accent(R.id.indicator_shuffle));
        // Each repeat click moves on one step: OFF, ONE_TRACK, all songs, then back to OFF with
        // the accent removed.
        click(R.id.indicator_repeat);
        toast("Repeating current song");
        assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertTrue(accent(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        toast("Repeating all songs");
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        assertTrue(accent(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        toast("Repeat is off");
        assertEquals("OFF", stored("REPEAT_MODE"));
        assertFalse(accent(R.id.indicator_repeat));
    }

    @Test
    public void modesFromMenuKeptAfterRestart()
    {
        launch();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        // Choices made from the menu show no toast, unlike the indicator buttons.
        assertEquals(0, ShadowToast.shownToastCount());
        // A full destroy and relaunch, so the checked items, accents and service modes below must
        // come back from storage.
        controller.pause().stop().destroy();
        launch();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(accent(R.id.indicator_shuffle));
        assertTrue(accent(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        menu(R.id.repeat_mode_off);
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
        assertFalse(accent(R.id.indicator_repeat));
    }

    @Test
    public void shareFromMenu() throws Exception
    {
        saved("{\"title\":\"Song\",\"artist\":\"A\",\"year\":\"1999\",\"uri\":\"http://localhost:0/s.mp3\",\"source\":\"FILE\"}");
        launch();
        menu(R.id.share);
        // Before any track has played, the shared text is fixed; after a tap it names the track
        // and its URI, and after stop it also carries the artist and year.
        assertEquals("Listening to R Nait - Defaulter Song", shared());
        tap(0);
        menu(R.id.share);
        assertEquals("Listening to Song http://localhost:0/s.mp3", shared());
        menu(R.id.stop);
        menu(R.id.share);
        assertEquals("Listening to Song (A, 1999) http://localhost:0/s.mp3", shared());
    }

    private String shared()
    {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void refreshGotoCurrentAndStopFromMenu() throws Exception
    {
        launch();
        // The server answers 404 while m3u is null, so only the two built-in rows remain.
        assertEquals(2, list().getAdapter().getItemCount());
        StringBuilder body = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < 30; i++)
        {
            body.append("#EXTINF:200,Show ").append(i).append("\nhttp://localhost:8765/").append(i).append(".mp3\n");
        }
        m3u = body.append("http://localhost:8765/live\n").toString();
        menu(R.id.refresh);
        // 2 built-in rows plus 30 EXTINF entries plus 1 bare stream line gives 33 rows, and the
        // shows start at row 2.
        assertEquals(33, list().getAdapter().getItemCount());
        assertEquals("Show 0", row(2));
        menu(R.id.goto_current_track);
        toast("No current track");
        tap(1);
        // Scrolling to the last row pushes row 1 out of view, so the menu jump that follows can be
        // observed.
        list().scrollToPosition(32);
        run();
        assertTrue(layout().findFirstVisibleItemPosition() > 1);
        menu(R.id.goto_current_track);
        assertTrue(layout().findFirstVisibleItemPosition() <= 1);
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
        // Stop clears the title to an empty string, not the No track text shown before anything
        // has played.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void titleAndListPositionKeptAcrossRecreation() throws Exception
    {
        saved(files(40));
        launch();
        tap(1);
        click(R.id.pause);
        // The offset of 0 puts row 20 at the top, so it is the first completely visible row.
        layout().scrollToPositionWithOffset(20, 0);
        run();
        assertEquals(20, layout().findFirstCompletelyVisibleItemPosition());
        controller.recreate();
        screen = controller.get();
        run();
        assertEquals("T1", text(R.id.track_title));
        assertEquals(20, layout().findFirstCompletelyVisibleItemPosition());
        assertTrue(shown(R.id.play));
        assertTrue(service().isPaused());
        // Ending the screen fully and launching it again must still restore row 20.
        controller.pause().stop().destroy();
        launch();
        assertEquals(20, layout().findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void serviceAdvancesOnCompletionByModes() throws Exception
    {
        saved(files(12));
        launch();
        // With repeat off, finishing T10 moves on to T11, and finishing the last track stops the
        // service.
        tap(10);
        complete();
        assertEquals("T11", text(R.id.track_title));
        complete();
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
        // The first click sets ONE_TRACK, so T11 restarts from 0:00; the second click repeats all
        // songs, so finishing T11 wraps to T0.
        click(R.id.indicator_repeat);
        tap(11);
        complete();
        assertEquals("T11", text(R.id.track_title));
        assertTrue(service().isPlaying());
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.indicator_repeat);
        complete();
        assertEquals("T0", text(R.id.track_title));
        // With shuffle on and repeat all, twelve completions visit every track once and end on T0,
        // the track current when shuffle was switched on, in an order other than the sequential
        // one.
        click(R.id.indicator_shuffle);
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 12; i++)
        {
            complete();
            order.add(text(R.id.track_title));
        }
        assertEquals("T0", order.get(11));
        assertEquals(12, new HashSet<>(order).size());
        assertNotEquals("[T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T0]", order.toString());
    }

    @Test
    public void unplayableTrackShowsError() throws Exception
    {
        // An ASSET track whose file does not exist comes first, followed by one playable file.
        saved("{\"title\":\"Lost\",\"uri\":\"lost.wav\",\"source\":\"ASSET\"}", files(1)[0]);
        launch();
        tap(0);
        // The failure shows in the title and stops the service; tapping a playable row afterwards
        // recovers.
        assertEquals("Unable to play Lost", text(R.id.track_title));
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
        tap(1);
        assertEquals("T0", text(R.id.track_title));
        assertTrue(service().isPlaying());
    }

    @Test
    public void timeTextsFormatted()
    {
        // Every source reports 7265000 ms with a 10 ms preparation delay: 7265 s is 2 h 1 min 5 s,
        // shown as 2:01:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7265000, 10));
        launch();
        tap(0);
        assertEquals("2:01:05", text(R.id.time_total));
        drag(3725000);
        // 3725000 ms is 1 h 2 min 5 s, 600000 ms is 10 min with no hour part, and 5000 ms gives an
        // unpadded minute, 0:05.
        assertEquals("1:02:05", text(R.id.time_current));
        drag(600000);
        assertEquals("10:00", text(R.id.time_current));
        drag(5000);
        assertEquals("0:05", text(R.id.time_current));
    }
}
