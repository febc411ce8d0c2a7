/*
 * Drives the Audio493472 playlist screen under Robolectric through the context menu of its rows,
 * checking track info dialogs, setting ringtone, notification and alarm sounds, the permission
 * prompts around that, refusals, and sharing. Every test begins with open, which starts a local
 * HTTP server, writes a saved playlist JSON to the app's files folder, launches the screen the way
 * the launcher does, and waits until the list shows every item. The helpers then long-press a row
 * to build its menu, pick an entry, and read or dismiss the latest dialog. The statusHits and
 * soundsSet counters are shared across all servers and the receiver within a test.
 */
package com.quavefen.rnaitdefaulter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * One array serves both for granting the permission and for comparing against what the screen
     * requested.
     */
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Holds each server that serve starts, so stopServers can stop all of them after every test.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private Host host;
    private ActivityController<Audio493472> controller;
    private Audio493472 activity;
    private String base;
    /**
     * Counts requests to /7.html on any server started in the test, which shows how often a stream
     * status was fetched.
     */
    private int statusHits;
    /**
     * Incremented by the receiver that open registers, once for each RINGTONE_SET broadcast.
     */
    private int soundsSet;

    @After
    public void stopServers()
    {
        for (HttpServer server : servers)
        {
            server.stop(0);
        }
    }

    /** Serves a Shoutcast status page at /7.html (404 when null) and a song file elsewhere. */
    private String serve(String status) throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back when the base URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /7.html is the status page; any other path, such as /song.mp3 or
            // /live, gets the "RIFF song" body.
            boolean page = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (page ? "<html><body>" + status + "</body></html>" : "RIFF song").getBytes("UTF-8");
            statusHits += page ? 1 : 0;
            // A null status still produces a body, "<html><body>null</body></html>", but it is
            // sent with code 404.
            exchange.sendResponseHeaders(page && status == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Writes the saved playlist (an asset, a remote file and a live stream served here, then the
     * extra title, uri, source triples) and opens the screen as the launcher does.
     */
    private void open(String... extra) throws Exception
    {
        host = new Host();
        host.useLegacyMediaStore();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Going by the stream assertion below, the fields come out as 12 listeners, 1 not shown,
        // 30 peak, 100 max, 9 unique and 128 kbps, and the remaining text, comma included, becomes
        // the stream's title.
        base = serve("12,1,30,100,9,128,DJ Nait, live");
        JSONArray list = new JSONArray();
        // Title, uri and source triples, which become rows 0 to 2; the triples in extra follow as
        // rows 3 onward.
        String[] items = { "Defaulter", "track_01.wav", "ASSET", "Song", base + "/song.mp3", "FILE", "Radio", base + "/live", "STREAM" };
        for (String[] part : new String[][] { items, extra })
        {
            // Steps by three, so extra must hold whole triples or part[i + 2] throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < part.length; i += 3)
            {
                list.put(new JSONObject().put("title", part[i]).put("uri", part[i + 1]).put("source", part[i + 2]).put("description", "About " + part[i]));
            }
        }
        String json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", Audio493472.class.getName()).put("name", "Audio493472/playlist_928103_683406_493472")
            .put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF").put("startIndex", 0).put("position", 0).put("items", list).toString();
        // Written before the activity is built, so the file is already in place when the screen is
        // created.
        Files.write(new File(host.app.getFilesDir(), "Audio493472_playlist.json").toPath(), json.getBytes("UTF-8"));
        controller = Robolectric.buildActivity(Audio493472.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, Audio493472.class.getName())).setup();
        activity = controller.get();
        // Waits until the adapter holds one row per playlist entry, because menuItem depends on a
        // view holder existing for each position.
        host.runUntil(() -> activity.recycler.getAdapter() != null && activity.recycler.getAdapter().getItemCount() == list.length());
        host.run();
        // The receiver is registered after launch, so it counts only broadcasts sent during the
        // test's own actions.
        IntentFilter filter = new IntentFilter("com.quavefen.rnaitdefaulter.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                soundsSet++;
            }
        }, filter);
    }

    /** Long-presses a row; returns the item with that title from the menu the screen built, or null. */
    private MenuItem menuItem(int row, int title)
    {
        // createContextMenu fills this builder through the row's context-menu callbacks, the same
        // way a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            // Items are matched by title text rather than by id, and the first match wins; null
            // means the screen did not add that item for this row.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title)))
            {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void pick(int row, int title)
    {
        // If the item is missing, null is passed on to the screen.
        activity.onContextItemSelected(menuItem(row, title));
    }

    /** Asks for a row's track info; returns the info dialog's title, stream status and description, then closes it. */
    private String trackInfo(int row)
    {
        pick(row, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be the latest dialog straight after the pick, or the cast
        // fails.
        assertEquals(activity.getString(R.string.getting_track_info), shadowOf((ProgressDialog)progress).getMessage());
        // Waits until the progress dialog has closed and a newer dialog is showing.
        host.runUntil(() -> !progress.isShowing() && ShadowDialog.getLatestDialog().isShowing());
        String shown = shownTexts();
        clickOk();
        return shown;
    }

    /** Presses the latest dialog's positive button and returns the dialog's message. */
    private String clickOk()
    {
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String shownTexts()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(activity, dialog.getOwnerActivity());
        String shown = "";
        for (int id : new int[] { R.id.title_text, R.id.shoutcast_text, R.id.description_text })
        {
            TextView view = (TextView)dialog.findViewById(id);
            // A hidden view adds only "|", so "Dead radio||About Dead radio|" means the status
            // text was not shown.
            shown += view.isShown() ? view.getText() + "|" : "|";
        }
        // Each line separator becomes "/" so that multi-line texts compare on a single line.
        return shown.replace(System.getProperty("line.separator"), "/");
    }

    @Test
    public void trackInfoOfAssetRemoteFileAndStream() throws Exception
    {
        // Every file-descriptor source maps to the key "asset", so the metadata added for "asset"
        // is returned for asset rows.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Defaulter (tag)");
        open();
        // Added after open because the base URL is only known once the server has started; a
        // bitrate of 192000 bps is expected to show as 192 kbps.
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        String noStream = "Server is offline/Listeners: 0 (0 unique)/Peak listeners: 0/Max listeners: 0/Bitrate: ";
        // The asset row has no bitrate metadata, so its status shows zeros and 0 kbps, and the tag
        // title follows the playlist title.
        assertEquals("Defaulter//Defaulter (tag)|" + noStream + "0 kbps|About Defaulter|", trackInfo(0));
        assertEquals("Song|" + noStream + "192 kbps|About Song|", trackInfo(1));
        // The stream row is not shown through trackInfo, so its dialog stays open across the
        // recreate below.
        pick(2, R.string.audio_context_menu_track_info);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String stream = "Radio//DJ Nait, live|Server is online/Listeners: 12 (9 unique)/Peak listeners: 30/Max listeners: 100/Bitrate: 128 kbps|About Radio|";
        assertEquals(stream, shownTexts());
        // After recreate the same texts are still showing, and statusHits stays at 1, so the
        // status page was not fetched a second time.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals(stream, shownTexts());
        assertEquals(1, statusHits);
    }

    @Test
    public void trackInfoWhenNothingCanBeRead() throws Exception
    {
        // Adds row 3, a stream whose server answers the status page with 404, and row 4, an asset
        // that does not exist.
        open("Dead radio", serve(null) + "/live", "STREAM", "Lost", "missing.wav", "ASSET");
        // Reading metadata for the remote song throws, so row 1 shows only its title and
        // description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/song.mp3"), new IllegalArgumentException());
        assertEquals("Dead radio||About Dead radio|", trackInfo(3));
        assertEquals("Dead radio||About Dead radio|", trackInfo(3));
        // Two requests for row 3 led to a single status fetch from the dead server.
        assertEquals(1, statusHits);
        assertEquals("Song||About Song|", trackInfo(1));
        // For a missing asset, no info dialog appears; a toast is shown instead.
        pick(4, R.string.audio_context_menu_track_info);
        host.run();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private void allowWriteSettings(boolean allowed)
    {
        // Sets the write-settings app op for this app's uid to allowed or errored.
        shadowOf((AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Checks the sound of that type was copied into the public folder, registered and made the default; returns its bytes. */
    private byte[] soundSet(int type, String folder, String flag, String name) throws Exception
    {
        // Runs the host first, so that work started by the pick has finished before the results
        // are checked.
        host.run();
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The default uri must point at a MediaStore audio row whose id matches, whose DATA is the
        // copied file's path, and whose type flag reads "true".
        try (Cursor row = host.app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, flag }, null, null, null))
        {
            assertTrue(row.moveToFirst());
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getLong(0)), sound);
            assertEquals(file.getAbsolutePath(), row.getString(1));
            assertEquals("true", row.getString(2));
        }
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception
    {
        open();
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // The asset behind row 0, which is compared byte for byte with the copy in the public
        // folder.
        byte[] asset = activity.getAssets().open("Audio493472/playlist_928103_683406_493472/track_01.wav").readAllBytes();
        pick(0, R.string.audio_context_menu_ringtone);
        assertArrayEquals(asset, soundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE, "track_01.wav"));
        pick(1, R.string.audio_context_menu_notification_sound);
        // The remote file is saved under the last segment of its URI and holds exactly the body
        // the server sent.
        assertEquals("RIFF song", new String(soundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION, "song.mp3"), "UTF-8"));
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertArrayEquals(asset, soundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, "track_01.wav"));
        assertEquals(3, soundsSet);
    }

    /** The system's permission prompt answers the screen's storage request with the user's choice. */
    private void answerStoragePrompt(int result)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED; the permission is granted only for
        // 0, so later checks by the screen agree with the answer.
        if (result == 0)
        {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
        // Delivers the answer the way the framework returns a permission result, using the
        // requestPermissions who-string, the request's code and result code -1 (RESULT_OK).
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult", from(String.class, "@android:requestPermissions:"), from(int.class, request.requestCode),
            from(int.class, -1), from(Intent.class, answer), from(String.class, "answer"));
    }

    @Test
    public void setSoundThroughThePermissionPrompts() throws Exception
    {
        open();
        allowWriteSettings(false);
        ShadowActivity screen = shadowOf(activity);
        pick(0, R.string.audio_context_menu_notification_sound);
        // With write settings denied, the pick first shows an explanation, and OK then opens the
        // system write-settings screen for this package.
        assertEquals(activity.getString(R.string.write_settings_permission_request), clickOk());
        Intent settings = screen.getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
        allowWriteSettings(true);
        // Coming back from settings with the permission now allowed moves on to the storage
        // request; denying it starts no service.
        screen.receiveResult(settings, 0, null);
        answerStoragePrompt(-1);
        assertNull(shadowOf(host.app).peekNextStartedService());
        // Once the rationale flag is set, the next storage request shows an explanation dialog
        // before the prompt.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.file_save_permission_request), clickOk());
        answerStoragePrompt(0);
        soundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, "track_01.wav");
        allowWriteSettings(false);
        pick(0, R.string.audio_context_menu_ringtone);
        clickOk();
        // The screen comes back from settings with the permission still denied, so the ringtone is
        // not set; only the alarm broadcast is counted.
        screen.receiveResult(settings, 0, null);
        host.run();
        assertEquals(1, soundsSet);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void setSoundRefused() throws Exception
    {
        open();
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
        // The item is taken before the phone type is cleared, because afterwards the menu leaves
        // the ringtone out, as the next line checks.
        MenuItem ringtone = menuItem(0, R.string.audio_context_menu_ringtone);
        shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(menuItem(0, R.string.audio_context_menu_ringtone));
        // Even when a stale ringtone item is selected, setting is refused because the device has
        // no phone.
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Unmounted external storage makes the screen refuse with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        host.run();
        // None of the refusals sent a RINGTONE_SET broadcast.
        assertEquals(0, soundsSet);
    }

    @Test
    public void shareTrack() throws Exception
    {
        open();
        pick(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A remote file is shared with its URI after the title, while the asset in row 0 is shared
        // by title only.
        assertEquals("Listening to Song " + base + "/song.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
        pick(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Defaulter", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
