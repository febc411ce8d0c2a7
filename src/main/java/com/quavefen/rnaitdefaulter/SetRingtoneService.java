/*
 * Each intent is handled on the IntentService worker thread. onHandleIntent reads the item, the
 * asset folder and the sound type from the extras. setSound copies the bytes it gets from open
 * into a public folder, registers the copy with the media store and sets it as the default. The
 * outcome goes out as one local broadcast.
 */
package com.quavefen.rnaitdefaulter;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of its type. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra key and answer action is this prefix plus a name, so senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.quavefen.rnaitdefaulter.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the track becomes the default ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // ERROR is assumed from the start, so both a false return and an IOException are reported
        // as ERROR.
        String action = PREFIX + "ERROR";
        try
        {
            if (setSound(item, folder, type))
            {
                action = PREFIX + "RINGTONE_SET";
            }
        }
        catch (IOException e)
        {
            // Reported as ERROR.
        }
        // The answer stays inside the app's process, and only CATEGORY_DEFAULT is attached to it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException
    {
        // The ringtone folder and flag are the fallback, so any type other than notification or
        // alarm is treated as a ringtone.
        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.Media.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; if the folder is missing, opening the
        // FileOutputStream throws an IOException.
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // Both streams are closed even when the copy stops midway, and an older file with the same
        // name is overwritten.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; )
            {
                out.write(buffer, 0, count);
            }
        }
        String path = file.getAbsolutePath();
        // A file set before is registered again, not twice.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // flag is IS_RINGTONE, IS_NOTIFICATION or IS_ALARM, matching the folder chosen above.
        values.put(flag, true);
        Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (sound == null)
        {
            // The copied file stays on disk; the caller then reports ERROR.
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return true;
    }

    /** Opens an asset under the playlist folder, a remote file over HTTP, or a local file or content uri. */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // With a folder, the asset path is relative to it, for example folder "Bells" and uri
            // "ding.mp3" open "Bells/ding.mp3".
            return getAssets().open((folder != null) && (folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        }
        Uri uri = Uri.parse(item.uri);
        // The scheme comparison is case-sensitive, so only lowercase http and https are fetched
        // over the network.
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
        {
            return new URL(item.uri).openConnection().getInputStream();
        }
        // A uri without a scheme is read as a file path and wrapped as a file uri. Any other
        // scheme goes to the content resolver unchanged.
        return getContentResolver().openInputStream(uri.getScheme() != null ? uri : Uri.fromFile(new File(item.uri)));
    }
}
