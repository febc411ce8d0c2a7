package com.quavefen.rnaitdefaulter;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Referenced classes of package com.quavefen.rnaitdefaulter:
//            PlaylistStatus, Playlist, AudioService

public class Audio493472_PlaylistManager extends IntentService
{

    /**
     * IntentService handles intents one at a time on a worker thread. onStartCommand runs on the
     * main thread, so fields it touches are volatile.
     */
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistIo loader;
    /**
     * Static, so it is shared across service instances and read by getCurrentPlaylist from other
     * components.
     */
    private static Playlist current_playlist;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio493472_PlaylistManager()
    {
        super("Audio493472_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return current_playlist;
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.action.LOAD", null, context, Audio493472_PlaylistManager.class);
        intent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
        // extra gets the default in onHandleIntent instead.
        intent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistIo();
        if(loader == null) return playlist;
        
        try
        {
            // Taken before loading, so age includes the load time. A timestamp later than now
            // gives a negative age, which counts as stale.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
        
            // Returns null. A failure sets ERROR_LOADING; a cancellation is reported by
            // onHandleIntent.
            if(loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if(loader.isCancelled() || loader.hasFailed())
            	return playlist;
           
            long age = now - loader.timestamp;
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
    		setStatus(PlaylistStatus.FRESH);
    		// AudioService is notified before onHandleIntent broadcasts PLAYLIST_LOADED.
    		AudioService.onPlaylistLoaded(playlist);
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException ioexception)
        {
        	ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
		return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager", 0);
        // A stored string that is not a PlaylistStatus name makes valueOf throw
        // IllegalArgumentException.
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	current_playlist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist or an empty or null name skips the save and ends in ERROR_SAVING. An
        // IOException falls through to the same path.
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistIo(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);        	
	            Intent intent = new Intent();
	            intent.setAction("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            intent.addCategory("android.intent.category.DEFAULT");        
	            intent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME", fileName);
	            broadcaster.sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception)
            {
            	ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    public static String getPreferenceName()
    {
        return "com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.";
    }

    /**
     * The field and the shared preference are both updated. commit writes synchronously, so
     * readStatus in other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager", 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so setStatus must be called first.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        // EXPANDING also counts as loading.
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is not marked cancelled. Only reading or parsing is stopped.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isParsing()))
            loader.state = Playlist.PlaylistIo.LoadState.CANCELLED;
        if(expander != null && (expander.isAdding() || expander.isBuilding()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String playlist_file_path = intent.getStringExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME");
            long lMaxAgeMilliSecs = intent.getLongExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if(playlist_file_path == null || "".equals(playlist_file_path))
            {
	            setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(playlist_file_path, null);
	            return;
            }
            else
            {
	            Playlist playlist = loadPlaylist(playlist_file_path, lMaxAgeMilliSecs);
	            // Cancellation wins even when a playlist was loaded. cancelled is never reset, so
	            // later intents handled by this instance also report cancellation.
	            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
	            {
		            setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(playlist_file_path, null);
		            return;
	            }
	            else if(playlist != null)
	            {
		            if(playlist != null)
		            {
			            Intent intent1 = new Intent();
			            intent1.setAction("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.PLAYLIST_LOADED");
			            intent1.addCategory("android.intent.category.DEFAULT");
			            current_playlist = playlist;
			            intent1.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME", playlist_file_path);
			            intent1.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			            
			            broadcaster.sendBroadcast(intent1);
			        }
		        	return;
		        }
		        else
		        {
		            Intent intent1 = new Intent();
		            intent1.setAction("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            intent1.addCategory("android.intent.category.DEFAULT");
		            // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
		            intent1.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.STATUS", status.name());
		            intent1.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME", playlist_file_path);
		            broadcaster.sendBroadcast(intent1);		        
		        	return;
		        }
	        }
	    }
        else if("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // This local shadows the static field and keeps the pre-expansion playlist.
            Playlist current_playlist = Audio493472_PlaylistManager.current_playlist;
            if(current_playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            String playlist_id = current_playlist.id;
            // A missing id extra is 0, which getStringArray rejects with
            // Resources.NotFoundException.
            int files_res_id = intent.getIntExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILES_RES_ID", 0);
            int titles_res_id = intent.getIntExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptions_res_id = intent.getIntExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int track_types_res_id = intent.getIntExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty check, so with the flag set, savePlaylist runs and
            // reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist2 = null;
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current_playlist.id);
                playlist2 = null;
                return;
            } else if(current_playlist != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    expander = new Playlist.PlaylistBuilder(current_playlist.id, current_playlist.name);
                    if(expander != null)
                    {
                        String files[] = resources.getStringArray(files_res_id);
                        String titles[] = resources.getStringArray(titles_res_id);
                        String descriptions[] = resources.getStringArray(descriptions_res_id);
                        String trackTypes[] = resources.getStringArray(track_types_res_id);
                        // Playback position and modes carry over to the expanded playlist.
                        expander.startIndex = current_playlist.startIndex;
                        expander.repeatMode = current_playlist.repeatMode;
                        expander.playMode = current_playlist.playMode;
                        expander.position = current_playlist.position;
                        playlist2 = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
            } else
            if(playlist2 != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist. The static field is replaced only afterwards.
                AudioService.onPlaylistExpanded(playlist2);
                if(playlist2 != null)
                {
	                Intent intent1 = new Intent();
	                intent1.setAction("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                intent1.addCategory("android.intent.category.DEFAULT");
	                Audio493472_PlaylistManager.current_playlist = playlist2;
	                intent1.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
	                broadcaster.sendBroadcast(intent1);
                }
                if(saveAfterExpanding)
                {
                    savePlaylist(playlist2, filename);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
            }
        } else
        if("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(current_playlist, intent.getStringExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME"));
        } else
        if("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.action.CANCEL".equals(action))
            ;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Intercepted here because the worker thread may still be busy with an earlier intent. The
        // intent is still passed to super, so it is queued as well.
        if(intent != null && "com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistIo.LoadState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
