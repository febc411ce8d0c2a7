package com.quavefen.rnaitdefaulter;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds to it and sends it the
 * action intents below. The playlist object it holds is shared with the screen, so the current
 * index and playbackState are changed in place.
 */
public class AudioService
    extends Service
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.quavefen.rnaitdefaulter.audio.action.";
    private static final String BROADCAST_PREFIX = "com.quavefen.rnaitdefaulter.broadcast.";
    private static final String EXTRA_PREFIX = "com.quavefen.rnaitdefaulter.extra.";

    /** The running service, so the playlist managers' worker threads can reach it. */
    private static volatile AudioService instance;

    /** Set to 0 by the screen each time it hands a playlist over; the service does not read it. */
    int trackIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType;
    private boolean resumeRequested;
    // A play request that waits for its playlist to be loaded
    private String pendingPlaylistId;
    private int pendingIndex;

    /** Called on a playlist manager's worker thread after a playlist file was read. */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = instance;
        if (service != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only a play request waiting for this very list uses it.
                    if ((loaded != null) && (loaded.id != null) && (loaded.id.equals(service.pendingPlaylistId)))
                    {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * Called on a playlist manager's worker thread with the expanded list. A play request waiting
     * for that list plays from it, as after a load.
     */
    static void onPlaylistExpanded(final Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action))
        {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // A request naming a list the service does not hold loads that list first. The play
            // happens in onPlaylistLoaded.
            if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || (!playlistId.equals(playlist.id))))
            {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    pendingPlaylistId = null;
                }
            }
            else
            {
                play(index);
            }
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getPreviousAction().equals(action))
        {
            if (playlist != null)
            {
                playlist.movePrevious();
                playIndex(playlist.getCurrentIndex());
            }
        }
        else if (getNextAction().equals(action))
        {
            if (playlist != null)
            {
                if (playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                    playIndex(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * -1 means the playlist's current track, or the first one. The track already loaded resumes
     * when paused and keeps playing when playing; any other track starts from the beginning.
     */
    private void play(int index)
    {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        boolean loaded = (player != null) && (currentItem != null) && (item != null) && (TextUtils.equals(currentItem.uri, item.uri));
        if ((loaded) && (state == PlaybackState.Paused))
        {
            playlist.setCurrentIndex(index);
            if (prepared)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            else
            {
                setState(PlaybackState.Preparing);
            }
        }
        else if (!loaded)
        {
            playIndex(index);
        }
    }

    /** Loads the track at index into a new MediaPlayer and prepares it asynchronously. */
    private void playIndex(int index)
    {
        if ((playlist == null) || (!playlist.isValidIndex(index))) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                prepared = true;
                // A pause that arrived while preparing keeps the track paused.
                if (state == PlaybackState.Preparing)
                {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                if ((playlist != null) && (playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED))) {
                    playIndex(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // Stopped blanks the title on the screen, so the error follows it.
                stop();
                sendError();
                return true;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
        {
            @Override
            public void onSeekComplete(MediaPlayer mp)
            {
                Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition());
                broadcast(intent);
            }
        });
        try
        {
            if (currentItem.isAsset())
            {
                // Asset uris are relative to the playlist folder when one is set.
                String assetPath = currentItem.uri;
                if (!TextUtils.isEmpty(playlist.folder)) {
                    assetPath = playlist.folder + "/" + assetPath;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                player.setDataSource(currentItem.uri);
            }
        }
        catch (IOException e)
        {
            stop();
            sendError();
            return;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(textIntent);
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void pause()
    {
        if (state == PlaybackState.Playing) {
            player.pause();
        }
        if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing)) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void sendError()
    {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.player_unable_to_play, nowPlayingText));
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setResumeRequested(boolean resumeRequested)
    {
        this.resumeRequested = resumeRequested;
    }

    /** Position in ms, or -1 before the track is prepared. */
    public int getCurrentPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 before the track is prepared or when it has none (live stream). */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    /** True when the loaded track comes over the network rather than from the app's assets. */
    public boolean isStreaming()
    {
        return (currentItem != null) && (!currentItem.isAsset());
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    /** The track loaded into the player, or null when stopped. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
