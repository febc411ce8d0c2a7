/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a local broadcast carrying a filename,
 * playlist id or status name. Each step records a PlaylistStatus both in an instance field and,
 * synchronously, in private shared preferences, so the static query methods can read progress from
 * any Context. A load stores its result in the static currentPlaylist. An expand rebuilds that
 * playlist with tracks from four string-array resources, replaces it and can then save it, while a
 * save writes the current playlist. A cancel intent, seen on the main thread in onStartCommand,
 * marks the running PlaylistIo or PlaylistBuilder cancelled and stops the service.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread, and broadcasts intents with the results.
 */
public class Audio493498_PlaylistManager extends IntentService
{
    private static final String BASE_INTENT_ACTION_PREFIX =
	"com.quavefen.rnaitdefaulter.Audio493498.PlaylistManager";
    /**
     * Every broadcast action and ACTION_CANCEL are built from this dotted prefix, so a receiver
     * can recognise this class's actions by it.
     */
    public static String getActionPrefix()
    {
	return BASE_INTENT_ACTION_PREFIX + ".";
    }
    /**
     * The three request actions spell out the same prefix followed by ".action.", so they match
     * getActionPrefix() too.
     */
    private static final String ACTION_LOAD = "com.quavefen.rnaitdefaulter.Audio493498.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quavefen.rnaitdefaulter.Audio493498.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quavefen.rnaitdefaulter.Audio493498.PlaylistManager.action.SAVE";
    private static final String ACTION_SAVE_RESULT = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_LOAD_SUCCESS = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_LOAD_FAIL = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND_SUCCESS = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Extras use their own prefix; only EXTRA_STATUS and EXTRA_PLAYLIST_ID are public, for
     * receivers of the broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.quavefen.rnaitdefaulter.PlaylistManager.extra";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    
    /**
     * The file holds just one key, PREFS_STATUS, written by setStatus and read by getStatus.
     */
    private static final String PREFS_NAME = "com.quavefen.rnaitdefaulter.Audio493498.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    
    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty;
     * the next expand or save request reads it from here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistIo playlistIo;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status set; onDestroy and broadcastError read it without going to
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit component, so only this service receives the request.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio493498_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off. If the extra is absent, onHandleIntent
        // uses one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * @param filename
     * @param maxAgeMillisecs
     * @return the loaded playlist, or null if loading failed, was cancelled or the file is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
	// Null stays the result unless the load is uncancelled, successful and fresh enough; the
	// status set along the way tells onHandleIntent why.
	Playlist playlist = null;
	playlistIo = new Playlist.PlaylistIo();
	if (playlistIo != null)
	{
	    try
	    {
		// The time is taken before load, so age is measured from when this request started.
		final long now = System.currentTimeMillis();
		playlistIo.load(this, filename);
		// load can end cancelled or failed without throwing. Then null is returned; a failure
		// sets ERROR_LOADING and a cancellation is reported by onHandleIntent.
		if (!playlistIo.isCancelled() && !playlistIo.hasFailed())
		{
		    // With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms before now is
		    // too old and gives STALE; a timestamp after now gives a negative age, which is also
		    // STALE.
		    long playlistAge = now - playlistIo.timestamp;
		    // See if the file is too old (if maxAgeMillisecs has been set).
		    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
		    {
			setStatus(PlaylistStatus.STALE);
		    }
		    else
		    {
			playlist = playlistIo.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist before onHandleIntent stores it as current and
			// broadcasts success.
			AudioService.onPlaylistLoaded(playlist);
		    }
		}
		else if (playlistIo.hasFailed())
		{
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    }
	    catch (FileNotFoundException e)
	    {
		// FileNotFoundException is a subclass of IOException, so it must be caught first to report
		// NOT_FOUND rather than ERROR_LOADING.
		setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException e)
	    {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	
	return playlist;
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
	Audio493498_PlaylistManager.currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist()
    {
	return Audio493498_PlaylistManager.currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper context)
    {
	// These checks read the persisted status, so they work from any ContextWrapper, even while no
	// service instance exists.
	PlaylistStatus status = getStatus(context);
	return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Reads the status stored as a string in the shared preferences.
     * @param context, must not be null.
     * @return
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
	// UNKNOWN is returned when no status has ever been stored.
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (prefs != null && prefs.contains(PREFS_STATUS))
	{
	    String statusString = prefs.getString(PREFS_STATUS, status.name());
	    status = PlaylistStatus.valueOf(statusString);
	}
	
	return status;
    }
    public Audio493498_PlaylistManager()
    {
	// The name is given to the worker thread.
	super("Audio493498_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast manager is ready for
        // every request.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
	// A running save is left to finish so the file is not cut off. Reads and parses in progress in
	// any other state are cancelled.
	if (status != PlaylistStatus.SAVING)
	{
	    if (playlistIo != null && (playlistIo.isReading() || playlistIo.isParsing()))
	    {
		playlistIo.state = Playlist.PlaylistIo.LoadState.CANCELLED;
	    }
	}
	// A running expand is cancelled even while a save is under way.
	if (playlistBuilder != null && (playlistBuilder.isAdding() || playlistBuilder.isBuilding()))
	{
	    playlistBuilder.cancel();
	}
	super.onDestroy();
    }
     
    /**
     * Handles the load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	// Requests arrive here one at a time in the order they were started; a null intent is
    	// ignored.
    	if (intent != null)
    	{
    	    final String action = intent.getAction();
    	    if (ACTION_LOAD.equals(action))
    	    {
    		setStatus(PlaylistStatus.LOADING);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// If the extra is absent, files older than one day are treated as stale.
    		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
    			DateUtils.DAY_IN_MILLIS);
    		// A null or empty filename gives ERROR_LOADING; broadcastError then leaves the
    		// filename extra out when it is null.
    		if (filename != null && !"".equals(filename))
    		{
    		    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    		    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
    		    // through the error broadcast rather than a load failure.
    		    if (cancelled
    			    || (playlistIo != null && playlistIo.isCancelled())
    			    || (playlistBuilder != null && playlistBuilder.isCancelled()))
    		    {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    		    }
    		    else if (playlist != null)
    		    {
    			// Stored before the broadcast so receivers calling getCurrentPlaylist get the new
    			// playlist.
    			setCurrentPlaylist(playlist);
    			// Broadcast success.
    			final Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(ACTION_LOAD_SUCCESS);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    			broadcastManager.sendBroadcast(broadcastIntent);
    		    }
    		    else
    		    {
    			// Broadcast failure.
    			final Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(ACTION_LOAD_FAIL);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(broadcastIntent);
    		    }
    		}
    		else
    		{
    		    setStatus(PlaylistStatus.ERROR_LOADING);
    		    broadcastError(filename, null);
    		}
    	    }
    	    else if (ACTION_EXPAND.equals(action))
    	    {
    		Playlist expandedPlaylist = null;
    		setStatus(PlaylistStatus.EXPANDING);
    		// Expanding needs a playlist from an earlier load or setCurrentPlaylist; without one
    		// the request ends in ERROR_EXPANDING.
    		Playlist unexpandedPlaylist = getCurrentPlaylist();
    		String playlistId = null;
    		String saveFilename = null;
    		boolean shouldSaveAfterExpanding = false;
    		if (unexpandedPlaylist != null)
    		{
    		    playlistId = unexpandedPlaylist.id;
    		    int filesArrayResId = 0;
    		    int titlesArrayResId = 0;
    		    int descriptionsArrayResId = 0;
    		    int trackTypesArrayResId = 0;
    		    // Each id defaults to 0 when its extra is absent.
    		    filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		    titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		    descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		    trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
    		    // A null filename still lets the flag be read; savePlaylist later turns a null
    		    // name into ERROR_SAVING.
    		    if (!("".equals(saveFilename)))
    		    {
    			shouldSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		    }
    		    // The cancel flag is read once, before any building; a cancel arriving later is
    		    // seen through playlistBuilder.isCancelled() below.
    		    if (cancelled)
    		    {
    			expandedPlaylist = null;
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, unexpandedPlaylist.id);
    			return;
    		    }
    		    else if (unexpandedPlaylist != null)
    		    {   			
    			Resources r = getResources();
    			if (r != null)
    			{
    			    playlistBuilder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
    			    if (playlistBuilder != null)
    			    {
    				// Getting the arrays needs valid array resource ids; getStringArray throws
    				// Resources.NotFoundException for an id with no array.
    				final String[] files = r.getStringArray(filesArrayResId);
    				final String[] titles = r.getStringArray(titlesArrayResId);
    				final String[] descriptions = r.getStringArray(descriptionsArrayResId);
    				final String[] trackTypes = r.getStringArray(trackTypesArrayResId);
    				// The expanded playlist keeps startIndex, repeatMode, playMode and position
    				// from the unexpanded one. Only tracks are added.
    				playlistBuilder.startIndex = unexpandedPlaylist.startIndex;
    				playlistBuilder.repeatMode = unexpandedPlaylist.repeatMode;
    				playlistBuilder.playMode = unexpandedPlaylist.playMode;
    				playlistBuilder.position = unexpandedPlaylist.position;
    				expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
    			    }
    			}
    		    }
    		    // A builder cancelled mid-build reports CANCELLED_EXPANDING, whatever build
    		    // returned.
    		    if (playlistBuilder != null && playlistBuilder.isCancelled())
    		    {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlistId);
    		    }
    		    else if (expandedPlaylist != null)
    		    {
    			setStatus(PlaylistStatus.EXPANDED);
    			// AudioService receives the expanded playlist, before currentPlaylist is
    			// replaced.
    			AudioService.onPlaylistExpanded(expandedPlaylist);
    			if (expandedPlaylist != null)
    			{
    			    setCurrentPlaylist(expandedPlaylist);
    			    // Broadcast success.
    			    final Intent broadcastIntent = new Intent();
    			    broadcastIntent.setAction(ACTION_EXPAND_SUCCESS);
    			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    			    broadcastManager.sendBroadcast(broadcastIntent);
    			}
    			// The save runs after the success broadcast, so status moves from EXPANDED to
    			// SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
    			if (shouldSaveAfterExpanding)
    			{
    			    savePlaylist(expandedPlaylist, saveFilename);
    			}
    		    }
    		    else
    		    {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    		    }
    		}
    		else
    		{
    		    // Neither filename nor playlist id is known here, so the error broadcast carries
    		    // only the status.
    		    setStatus(PlaylistStatus.ERROR_EXPANDING);
    		    broadcastError(null, null);
    		}
    	    }
    	    else if (ACTION_SAVE.equals(action))
    	    {
    		setStatus(PlaylistStatus.SAVING);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		Playlist currentPlaylist = getCurrentPlaylist();
    		// A null current playlist or a missing filename is handled inside savePlaylist as
    		// ERROR_SAVING.
    		savePlaylist(currentPlaylist, filename);
    	    }
    	}
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
	// Any null or empty input skips the write and falls through to the error at the end.
	if (playlist != null && filename != null && !"".equals(filename))
	{
	    // Set again here because on the expand path the status is EXPANDED at this point.
	    setStatus(PlaylistStatus.SAVING);
	    playlistIo = new Playlist.PlaylistIo(playlist);
	    if (playlistIo == null)
	    {
		return;
	    }
	    try
	    {
		playlistIo.save(this, filename);
		setStatus(PlaylistStatus.SAVED);
		// Broadcast success.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_SAVE_RESULT);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
		// Returning skips the error reporting below, which is reached on bad input or an
		// IOException.
		return;
	    }
	    catch (IOException e)
	    {
		e.printStackTrace();
	    }
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
    }
    /**
     * Saves the status as a string in the shared preferences. 
     * @param status
     */
    private void setStatus(PlaylistStatus status)
    {
	this.status = status;
	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (prefs != null)
	{
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null)
	    {
		editor.putString(PREFS_STATUS, status.name());
		// commit writes synchronously, so the stored status is current before the broadcast that
		// follows; this blocks only the worker thread when called from onHandleIntent.
		editor.commit();
	    }
	}
    }
    /**
     * Broadcasts an intent saying "there's been an error".
     * @param filename: optional, may be null.
     * @param playlistId: optional, may be null.
     */
    private void broadcastError(String filename, String playlistId)
    {
	final Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(ACTION_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	// Callers set the status before calling, so this name explains the error, for example
	// CANCELLED_LOADING or ERROR_SAVING.
	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null)
	{
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
	}
	if (playlistId != null)
	{
	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
	if (intent != null)
	{
	    String action = intent.getAction();
	    if (ACTION_CANCEL.equals(action))
	    {
		// This runs on the main thread while onHandleIntent may still be working; the volatile
		// flag makes the write visible to the worker thread.
		cancelled = true;
	    
		if (playlistIo != null)
		{
		    // Setting state directly marks the load as cancelled, so isCancelled() then returns
		    // true and onHandleIntent reports CANCELLED_LOADING.
		    playlistIo.state = Playlist.PlaylistIo.LoadState.CANCELLED;
		}
		if (playlistBuilder != null)
		{
		    playlistBuilder.cancel();
		}
       
		stopSelf();
	    }
	}
	// The super call still queues the cancel intent, but onHandleIntent matches none of its
	// actions for it and does nothing.
	return super.onStartCommand(intent, flags, startId);
    }
}
