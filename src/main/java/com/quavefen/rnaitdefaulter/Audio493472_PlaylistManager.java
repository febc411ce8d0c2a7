/*
 * Runs playlist loading, expansion and saving as queued work on the IntentService worker thread,
 * one intent at a time, chosen by the LOAD, EXPAND and SAVE actions. Every state change goes
 * through setStatus, which keeps the volatile status field and a STATUS entry in private shared
 * preferences in step, so the static readStatus helpers can report progress without binding to the
 * service. Results leave through local broadcasts and through the static currentPlaylist, which
 * EXPAND and SAVE read as their input, so it must be set first by a LOAD or by setCurrentPlaylist.
 * CANCEL is acted on in onStartCommand on the main thread, which flags the running loader or
 * expander while the worker is busy.
 */
package com.quavefen.rnaitdefaulter;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio493472_PlaylistManager extends IntentService
{

    /**
     * Set in onCreate; every result path broadcasts through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread replaces it in loadPlaylist and savePlaylist while
     * onStartCommand and onDestroy read and cancel it from the main thread; it keeps the last
     * loader after the work ends.
     */
    private volatile Playlist.PlaylistIo loader;
    private static Playlist currentPlaylist;
    /**
     * Set only by onStartCommand on a CANCEL intent; checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last setStatus value; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so a status must be set before either is sent.
     */
    private volatile PlaylistStatus status;
    /**
     * Created for each EXPAND and kept afterwards; cancelled from the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Audio493472_PlaylistManager()
    {
        // The name labels the IntentService worker thread. UNKNOWN is held only in memory here;
        // the preference entry keeps whatever was last written until setStatus runs.
        super("Audio493472_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no limit, so a
     * saved playlist is accepted however old; a LOAD intent without this extra gets one day
     * instead.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.action.LOAD", null, context, Audio493472_PlaylistManager.class);
        intent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING, or
     * after a cancellation, which leaves the status at LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistIo();
        if(loader == null) return playlist;
        
        try
        {
            // Taken before loading, so the age is measured from the start of the request rather
            // than from when reading ends.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
        
            // Returns null. A failure sets ERROR_LOADING; a cancellation is reported by
            // onHandleIntent.
            if(loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if(loader.isCancelled() || loader.hasFailed())
            	return playlist;
           
            // Example: with maxAgeMillis of one day (86,400,000) and a timestamp two days old, age
            // is 172,800,000, over the limit, so the result is STALE. A negative age, a timestamp
            // later than now, is stale too; a limit of 0 or less skips the check.
            long age = now - loader.timestamp;
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
    		setStatus(PlaylistStatus.FRESH);
    		// AudioService gets the playlist here, before onHandleIntent replaces currentPlaylist
    		// and sends PLAYLIST_LOADED.
    		AudioService.onPlaylistLoaded(playlist);
        }
        catch(FileNotFoundException e)
        {
            // A missing file is reported as NOT_FOUND rather than a loading error; this catch must
            // stay before the IOException one, its superclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e)
        {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
		return playlist;
    }

    /**
     * Returns UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException for a
     * string that is not a PlaylistStatus name; setStatus stores only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Installs the playlist that a later EXPAND or SAVE uses as input.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; otherwise, or when save throws
     * IOException, it ends with ERROR_SAVING and an ERROR broadcast carrying the file name. The
     * early return on success makes PLAYLIST_SAVED the only broadcast then.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loader with a writer; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistIo(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);        	
	            Intent intent = new Intent();
	            intent.setAction("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            intent.addCategory(Intent.CATEGORY_DEFAULT);        
	            intent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME", fileName);
	            broadcaster.sendBroadcast(intent);
                return;
            }
            catch(IOException e)
            {
            	e.printStackTrace();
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
     * The volatile field changes first for this instance's broadcasts; commit writes the
     * preference synchronously, blocking the worker until it is stored.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so setStatus must run first; file name and playlist
     * id are added only when non-null, which lets receivers tell a load or save error from an
     * expansion error.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        // EXPANDING counts as loading too, so callers waiting on a load also wait on an expansion.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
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
        // On teardown a read or parse in progress is marked cancelled unless a save is running,
        // and an expansion still adding or building is cancelled.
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
        // LOAD moves the status from LOADING to one of ERROR_LOADING, CANCELLED_LOADING, STALE,
        // NOT_FOUND or FRESH, each matched by one broadcast.
        if("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName == null || "".equals(fileName))
            {
	            setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(fileName, null);
	            return;
            }
            else
            {
	            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
	            // Cancellation outranks any result, even a loaded playlist, and includes an
	            // expander cancelled during an earlier EXPAND in this instance.
	            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
	            {
		            setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(fileName, null);
		            return;
	            }
	            else if(playlist != null)
	            {
		            if(playlist != null)
		            {
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.PLAYLIST_LOADED");
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // Stored before the broadcast so receivers calling getCurrentPlaylist see
			            // the new playlist.
			            currentPlaylist = playlist;
			            broadcastIntent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME", fileName);
			            broadcastIntent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			            
			            broadcaster.sendBroadcast(broadcastIntent);
			        }
		        	return;
		        }
		        else
		        {
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
		            broadcastIntent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.STATUS", status.name());
		            broadcastIntent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME", fileName);
		            broadcaster.sendBroadcast(broadcastIntent);		        
		        	return;
		        }
	        }
	    }
        else if("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.action.EXPAND".equals(action))
        {
            // EXPAND rebuilds the current playlist with tracks from four string-array resources
            // whose ids come from the intent, each defaulting to 0.
            setStatus(PlaylistStatus.EXPANDING);
            // This local keeps the pre-expansion playlist.
            Playlist unexpandedPlaylist = Audio493472_PlaylistManager.currentPlaylist;
            if(unexpandedPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            // Kept apart from the expander so cancellation and error broadcasts can still name the
            // playlist.
            String playlistId = unexpandedPlaylist.id;
            int filesResId = intent.getIntExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a file name other than empty; a null name passes this test
            // and then gets ERROR_SAVING from savePlaylist.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            // A CANCEL handled before this point stops the expansion before any resource is read.
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.id);
                expandedPlaylist = null;
                return;
            } else if(unexpandedPlaylist != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                    if(expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copied so the expanded playlist keeps the original start index, repeat
                        // and play modes and position.
                        expander.startIndex = unexpandedPlaylist.startIndex;
                        expander.repeatMode = unexpandedPlaylist.repeatMode;
                        expander.playMode = unexpandedPlaylist.playMode;
                        expander.position = unexpandedPlaylist.position;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation during addTracks or build outranks a built playlist.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else
            if(expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist. The static field is replaced only afterwards.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if(expandedPlaylist != null)
                {
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Replaced after AudioService has the new playlist and before
	                // PLAYLIST_EXPANDED goes out, so receivers read the expanded one.
	                Audio493472_PlaylistManager.currentPlaylist = expandedPlaylist;
	                broadcastIntent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                broadcaster.sendBroadcast(broadcastIntent);
                }
                // The status then moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                if(saveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else
            {
                // Reached when resources or the builder were null or build returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else
        if("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again when its inputs are valid, and ERROR_SAVING when
            // there is no current playlist or file name.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME"));
        } else
        if("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.action.CANCEL".equals(action))
            ;
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
     * expander while onHandleIntent is still busy with earlier work; stopSelf then leads to
     * onDestroy. The CANCEL intent still goes to super and later reaches onHandleIntent, where it
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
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
