/*
 * Shows one playlist of audio tracks in a RecyclerView with a music control bar, and hands
 * playback to a bound AudioService while keeping the seek bar, times, title and play/pause buttons
 * in step with it. The playlist is either built directly from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio493472_PlaylistManager, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. Service state changes arrive at
 * AudioServiceReceiver. onStart binds the service and registers the receivers; onStop saves,
 * unbinds and unregisters them, so code reached between those calls checks audioService for null.
 * Context menu entries set a track as a ringtone, notification or alarm sound after a permission
 * round trip, share it, show a track info dialog filled by background metadata tasks, or drive the
 * download cache.
 */
package com.quavefen.rnaitdefaulter;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener for the control bar and both adapter callbacks, so
 * updateAdapter passes this activity to AudioListAdapter as the item-click and context-menu
 * listener.
 */
public class Audio493472 extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  /**
   * Static, so every instance of this screen shares one checker. isParentReachable uses it to test
   * for the material theme.
   */
  private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
  /**
   * Set only when onToolbarSwatchReady receives a color other than -1, and then painted as the
   * background of the music_controls layout.
   */
  private int toolbarColor;
  /**
   * Holds the last text passed to setTrackTitle, even when the title view is missing.
   * refreshPlaybackUi and the Stopped and now-playing broadcasts compare it with the no_track
   * string to decide whether to overwrite it. It survives recreation under StatusText.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set and cleared by cacheConnection. audioCacheService is checked directly elsewhere, not this
   * flag.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop, so a reconciliation pass does not outlive the visible screen.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated once by onCreateDialog for dialog 2. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog. It is captured on save while the dialog shows,
   * restored from the bundle in onCreate, and applied in a posted scrollTo once the dialog has
   * laid out.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo* strings feed dialog 2. showTrackInfo writes them, onPrepareDialog shows a
   * section only when its string is non-empty, and all of them round-trip through the saved
   * instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. Context menu group 6 sets it before showDialog(3), and
   * onPrepareDialog reads it to pick the fetch task. When it is non-null in the saved state,
   * onCreate treats a fetch as interrupted.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata task. It is cancelled by the progress dialog's cancel listener and by
   * onDestroy.
   */
  MetadataTask pendingTask;
  /**
   * URI of the last live stream whose status page gave no StreamInfo. isNewBadHtml compares
   * against it, so the same stream is shown with empty info instead of being fetched again. It is
   * saved under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * Whether the track resources call for the playlist manager. It decides whether onRestart
   * reloads and onStop saves, and it is saved across recreation.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both the playlist and the service are ready. onServiceConnected
   * and updateAdapter consume and clear it.
   */
  private boolean autoPlayPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainedInstance;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, or null when the menu is not built yet or refresh is hidden.
   */
  private MenuItem refreshItem;
  /**
   * True when a refresh animation was asked for before refreshItem existed. onCreateOptionsMenu
   * starts it once the item is available, and the flag is saved as StartProgressWhenActionReady.
   */
  private boolean refreshAnimating;
  /**
   * Whether the options menu keeps the refresh item. It is true for expandable playlists.
   */
  private boolean needRefresh;
  /**
   * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheLoader stateHolder;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * String resource id of the app name used in share text when there is nothing else to share. -1
   * means it has not been looked up yet.
   */
  int fallbackNameRes = -1;
  /**
   * Sound type from the context menu (1 ringtone, 2 notification, 3 alarm) waiting for a
   * permission result. -1 means no request is pending.
   */
  private int pendingPermissionType = -1;
  private int pendingItemId = -1;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlaybackMode playerMode = PlaybackMode.STREAM;
  private Toast toast = null;
  /**
   * Tint for play, pause, prev, next, the title and both time texts, and for shuffle or repeat
   * when active. applyToolbarColors overwrites it.
   */
  private int accentColor = -536870913;
  /**
   * Tint for the shuffle and repeat icons in their inactive state. applyToolbarColors derives it
   * from the toolbar style and accentColor.
   */
  private int iconColor = -536870913;
  /**
   * True between onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * True from the moment bindService is called until onStop unbinds. It keeps a second bind from
   * starting while the first connection is still on its way, and decides whether onStop must
   * unbind.
   */
  private boolean bindRequested = false;
  /**
   * These flags gate which context menu entries and the share toolbar action appear, and
   * onContextItemSelected checks them again before acting.
   */
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  private boolean showShareAction = true;
  /**
   * Phase of the blinking current-time text, flipped on every blinker tick.
   */
  private boolean timeVisible = false;
  /**
   * Created with the activity, so posted runnables run on the thread that built it. Dialog and
   * toast work from task callbacks is routed through it.
   */
  private final Handler handler = new Handler();
  /**
   * Screen rotation recorded in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed once,
   * by onServiceConnected or updateAdapter, whichever first finds both the playlist and the
   * service.
   */
  private int autoPlayTrack = -1;
  /**
   * On connect, takes the service from the binder, refreshes the controls, reconciles the local
   * and service playlists, and then performs any pending auto-play.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // get() can yield null, which is why audioService is checked before use below.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = ((AudioService)binder.serviceReference.get());
      serviceBound = true;
      // Runs before the playlist reconciliation, so the controls reflect whatever the service was
      // already doing.
      refreshPlaybackUi();
      if (audioService != null) {
        // A paused service that holds this screen's playlist restarts the blinking time, as after
        // recreation.
        if (isPlayingPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (timeBlinker != null) {
              timeBlinker.start();
            }
          }
        }
      }
      // If the service holds a non-empty playlist that isSameAs ours, the service's instance is
      // adopted so both share one current index and state. If the service holds none or an empty
      // one, ours is pushed to it. A non-empty, different service playlist is left playing
      // untouched.
      if (playlist != null) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
            if (playlist.isSameAs(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.trackIndex = 0;
              audioService.setResumeRequested(false);
              AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          } else {
            // Resets trackIndex and the resume request here, as the matching branch above does.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setResumeRequested(false);
          }
          // An explicit AutoPlayTrack index wins over autoPlayPending, which starts at track 0.
          // Both are cleared so a later reconnect does not start playback again.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
          }
        }
      }
      // Icons come from the saved preferences, not from the service, so they match what the menus
      // show.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * On connect, switches the cache service to audio_cache.dat and then merges this screen's
   * Audio493472_cache.dat into it, in that order.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = ((AudioCacheService)binder.serviceReference.get());
      cacheBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeCache("Audio493472_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // stateHolder is dropped together with the cache connection.
      stateHolder = null;
    }
  };
  // Makes the current time blink while playback is paused
  private BlinkController timeBlinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // Toggles on every tick. INVISIBLE keeps the view's layout space, so the controls row
        // does not shift while blinking.
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Flipped after applying, so the next tick shows the opposite state. stopTimeBlink forces
        // VISIBLE but leaves this flag as it is.
        timeVisible = (!timeVisible);
      }
    }
  });
  /**
   * Polls the service once a second while it plays. It reposts itself only while isPlaying is
   * true, so the chain ends on the first tick after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int currentPosition = audioService.getCurrentPosition();
          // A position of -1 means the service has none. The text then shows 0:00, and SeekBar
          // clamps the -1 progress to its minimum.
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          }
          else
          {
            seekBar.setProgress(currentPosition);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the share text for one track. With title "Song", artist "A" and year "1999" the details
   * become "Song (A, 1999)", followed by a space and the URI when hasSharableUri is true. Without
   * a title, the bare URI is used. A null track gives an empty argument. The result always goes
   * through the listening_to format.
   */
  private String buildListeningText(AudioItem track)
  {
    String listeningTo = "";
    if (track != null) {
      String title = track.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses are added only when at least one of artist, album or year is non-empty. A
        // title alone stays bare.
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else {
            // Reached only when year is the sole detail, giving "Song (1999)".
            details = details + year;
          }
          title = details + ")";
        }
        // The URI is appended only for tracks whose hasSharableUri is true.
        if (track.hasSharableUri()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          listeningTo = title + track.uri;
        } else {
          listeningTo = title;
        }
      } else if ((track.uri != null) && (track.uri.length() > 0)) {
        // A track with no title but a URI is shared by its URI alone.
        listeningTo = track.uri;
      }
    }
    return getString(R.string.listening_to, listeningTo);
  }
  
  /**
   * Context menu type 1, 2, 3 maps to the ringtone, notification and alarm sound types for
   * setAudioAs. The menu type also serves as the permission request code, so
   * onRequestPermissionsResult can map it back. The pending fields carry the track index across
   * the permission round trip.
   */
  private void requestAndSetAudio(int permissionType, int trackIndex)
  {
    // Stored before any branch, so the dialog handlers, onActivityResult and
    // onRequestPermissionsResult can finish or drop the request.
    pendingPermissionType = permissionType;
    pendingItemId = trackIndex;
    // Any result but PERMISSION_GRANTED means storage access has not been granted yet.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When Android says a rationale is due, the user confirms in a dialog first, and OK then
      // makes the actual request with the stored type as request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
            // Every path except the positive button drops the pending request.
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audio493472.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
              break;
            case DialogInterface.BUTTON_NEGATIVE: 
              pendingPermissionType = -1;
              pendingItemId = -1;
              break;
            default: 
              pendingPermissionType = -1;
              pendingItemId = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionType = -1;
            pendingItemId = -1;
          }
        });
      } else {
        // No rationale needed, so the request goes straight out. The result arrives in
        // onRequestPermissionsResult under this same code.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
      }
    } else {
      // Permission is already held, so the menu type maps directly to a RingtoneManager type and
      // the pending state is cleared right after.
      switch (permissionType)
      {
      case 1: 
        setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
      }
      pendingPermissionType = -1;
      pendingItemId = -1;
    }
  }
  
  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
   * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
   * makes PlaylistManagerReceiver fall back to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMs)
  {
    Intent loadIntent = new Intent("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.action.LOAD", null, this, Audio493472_PlaylistManager.class);
    
    loadIntent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME", "Audio493472_playlist.json");
    
    // onCreate passes one day, or 0 while the info dialog is showing or being fetched. onRestart
    // passes one day.
    loadIntent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
    startService(loadIntent);
  }
  
  /**
   * Final step of every info fetch. It clears the pending fetch, then on the handler thread
   * removes progress dialog 3, fills the trackInfo* fields and shows dialog 2. Artist, album and
   * year are blanked, so only the title, stream status and description sections appear.
   */
  private void showTrackInfo(final AudioItem track, final StreamInfo info)
  {
    pendingTask = null;
    pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed, not just dismissed, so a later showDialog(3) builds it
          // again.
          removeDialog(3);
          
          String shoutcastText;
          if ((info != null) && (info != StreamInfo.empty()))
          {
            // With title "T" and a station name "N" the dialog title becomes "T", a blank line,
            // then "N". An empty station name leaves just "T".
            String newLine = System.getProperty("line.separator");
            if (info.getName().length() > 0) {
              trackInfoTitle = (track.title + newLine + newLine + info.getName());
            } else {
              trackInfoTitle = track.title;
            }
            // A non-zero serverStatus reads as online. The status, listener counts and bitrate are
            // stacked one per line into the stream-status section.
            String status = info.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            
            shoutcastText = status + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);
          }
          else
          {
            trackInfoTitle = track.title;
            shoutcastText = "";
          }
          trackInfoShoutcast = shoutcastText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;
          
          // Every newly shown dialog starts at the top, unlike a restored one.
          trackInfoScrollY = 0;
          
          showingTrackInfo = true;
          
          // onPrepareDialog fills the views from the fields just set, so they must all be written
          // before this call.
          showDialog(2);
          
          isNewBadHtml(track.uri);
        }
      });
    }
  }
  
  // The steps of the track-info callbacks of Audio493472 and Audio493498.
  
  static void showTrackInfo(Audio493472 activity, AudioItem track, StreamInfo info)
  {
    activity.showTrackInfo(track, info);
  }
  
  /**
   * Drops the pending fetch, as showTrackInfo does first, so onPrepareDialog for dialog 3 starts no
   * other one.
   */
  static void clearTrackInfoState(Audio493472 activity)
  {
    activity.pendingTask = null;
    activity.pendingTrackItem = null;
  }
  
  /**
   * A new info dialog starts scrolled to the top.
   */
  static void refreshTrackInfo(Audio493472 activity)
  {
    activity.trackInfoScrollY = 0;
  }
  
  /**
   * Redraws the list, as the fetch's failure paths do.
   */
  static void prepareTrackInfo(Audio493472 activity)
  {
    // recycler is assigned in onCreate, so this depends on onCreate having run.
    AudioListAdapter adapter = (AudioListAdapter)activity.recycler.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }
  
  /**
   * SEQUENTIAL and any other mode reset the shuffle drawable and use iconColor. SHUFFLE keeps the
   * current drawable and tints it with accentColor to mark it active.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        
        break;
      case SHUFFLE: 
        shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        break;
      default: 
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Applies a shuffle mode to the local playlist and to the service's playlist, updates the icon,
   * persists the mode under PLAYLIST_MODE, and shows message only when it is non-empty. The
   * options menu passes null, so it stays silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    Playlist servicePlaylist = null;
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    // When onServiceConnected adopted the service's playlist, this is the same object as playlist
    // and is then updated twice.
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          // The service list is shuffled again only when sharesShuffleOrder says it does not share
          // the local list's order, or when there is no local list.
          if (!servicePlaylist.sharesShuffleOrder(playlist)) {
            servicePlaylist.shuffle();
          }
        } else {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    
    // commit writes synchronously, so getShuffleMode, which reads this preference, sees the new
    // value immediately.
    SharedPreferences sharedPreferences = getAudioPreferences();
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    // A null or empty message skips the toast.
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF and any other mode show the plain repeat drawable in iconColor. ONE_TRACK shows the
   * repeat-one drawable and ALL_TRACKS the plain one, both tinted with accentColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (repeatMode)
      {
      case OFF: 
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        
        break;
      // Only ONE_TRACK swaps to the repeat-one drawable, so the other cases must set the plain
      // drawable back.
      case ONE_TRACK: 
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        
        repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        break;
      case ALL_TRACKS: 
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        
        repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        break;
      default: 
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Pushes the repeat mode to the service and the local playlist, updates the icon, and persists
   * it under REPEAT_MODE, where getRepeatMode reads it back.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    // The service is told even when it holds another screen's playlist.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    
    SharedPreferences sharedPreferences = getAudioPreferences();
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Both buttons share onClickListener, which must tell them apart by its which argument. Back or
   * an outside touch goes to onCancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    AlertDialog confirmDialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();
    
    confirmDialog.show();
  }
  
  private void updatePlayPauseButtons(boolean playing)
  {
    // The pause button shows only while the service is playing this screen's playlist. Otherwise
    // play is shown.
    boolean showPause = (playing) && (isPlayingPlaylist());
    // Looked up on first use and cached. onCreate has usually done this already.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * True only when the cache service is bound, the path is non-empty, and the file that
   * getFilePath maps it to exists. CacheSyncTask calls it from its background thread.
   */
  private boolean cachedFileExists(String path)
  {
    return (audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(audioCacheService.getFilePath(path)).exists());
  }
  
  /**
   * True when uri is non-null and differs from lastBadHtml; a null uri gives false. With
   * lastBadHtml "x", a second request for "x" gives false, so onPrepareDialog shows empty info
   * without fetching again.
   */
  private boolean isNewBadHtml(String uri)
  {
    boolean isNew = false;
    if ((uri != null) && (!uri.equals(lastBadHtml))) {
      isNew = true;
    }
    return isNew;
  }
  
  /**
   * This list screen reports itself as not being a detail activity to AndromoActivity.
   */
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  /**
   * Explains the need to the user, and on OK opens the system write-settings screen for this app
   * with request code 50. onActivityResult then checks the grant and continues with
   * requestAndSetAudio using the stored pending values.
   */
  private void requestWriteSettingsPermission(int permissionType, int trackIndex)
  {
    pendingPermissionType = permissionType;
    pendingItemId = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package URI must name this app, or the settings screen would open for another
          // package.
          intent.setData(Uri.parse("package:com.quavefen.rnaitdefaulter"));
          // Request code 50 is the only one onActivityResult acts on.
          startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
          pendingPermissionType = -1;
          pendingItemId = -1;
          break;
        default: 
          pendingPermissionType = -1;
          pendingItemId = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionType = -1;
        pendingItemId = -1;
      }
    });
  }
  
  // Hands the newly loaded playlist to the service, keeping its current track
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Does nothing without a service or a new playlist. If the service holds no playlist, the new
    // one is simply installed.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.isLoggingEnabled();
        // When the service's list matches the current local one, the index carry-over is skipped
        // and only the state is copied.
        if (!servicePlaylist.matches(playlist))
        {
          // A service list that is neither the current local one nor the same playlist as the new
          // one belongs to something else, so it is left untouched.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // First tries the service list's own current index. It is kept only if the item there is
          // the one the service reports as current.
          int currentTrackIndex = servicePlaylist.getCurrentIndex();
          if ((currentTrackIndex == -1) || (!AudioItem.isSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())))
          {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null)
            {
              // Otherwise the current item is searched in the new list, first as an item and then
              // by URI. If the service has no current item, the index stays -1.
              currentTrackIndex = newPlaylist.indexOf(currentTrack);
              if (currentTrackIndex == -1) {
                currentTrackIndex = newPlaylist.indexOf(currentTrack.uri);
              }
            }
            else
            {
              currentTrackIndex = -1;
            }
          }
          // An index outside the new list, including -1, leaves the new list's own current index
          // as it is. Example: service index 3, with item 3 being the current one, moves the new
          // list to 3 if it has at least four tracks.
          if (newPlaylist.isValidIndex(currentTrackIndex)) {
            newPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }
        // The playback state is copied so the new instance reports what the service is doing.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.trackIndex = 0;
    }
  }
  
  /**
   * One Toast is reused and its text replaced, so quick successive messages show the latest one
   * instead of queueing.
   */
  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0)) {
      // Created lazily on first use with empty text.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }
  
  /**
   * -1 means no color was supplied: the title color of the theme's toolbar style becomes the
   * accent. Any other value becomes the accent directly. If -1 comes in and the theme has no
   * toolbar style, accentColor keeps its previous value.
   */
  private void applyToolbarColors(int defaultColor)
  {
    if (defaultColor == -1)
    {
      int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarStyle != 0)
      {
        defaultColor = ThemeUtils.getTitleColor(ThemeUtils.obtainStyle(this, toolbarStyle));
        accentColor = defaultColor;
      }
    }
    else
    {
      accentColor = defaultColor;
    }
    // iconColor equals the accent unless the toolbar style provides an icon color.
    iconColor = accentColor;
    int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarStyle != 0)
    {
      // Recomputed from the style for both the supplied and the theme-derived accent.
      iconColor = ThemeUtils.getIconColor(ThemeUtils.obtainStyle(this, toolbarStyle), accentColor);
    }
    ImageView playIcon = findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(accentColor);
    }
    TextView timeView = findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(accentColor);
    }
    ImageView prevIcon = findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTimeView = findViewById(R.id.time_total);
    if (trackTimeView != null) {
      trackTimeView.setTextColor(accentColor);
    }
  }
  
  /**
   * Checks storage, the playlist, the track, whether it is a live stream and, for ringtones,
   * telephony. If all pass, it hands the work to SetRingtoneService with the item, the playlist
   * folder and the RingtoneManager type. Each refusal is a long toast.
   */
  private void setAudioAs(int trackIndex, int soundType)
  {
    String state = Environment.getExternalStorageState();
    // Setting a sound needs external storage in the MEDIA_MOUNTED state. Any other state is
    // reported with the sound type's name.
    if (!Environment.MEDIA_MOUNTED.equals(state))
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    // Without a playlist, trackIndex cannot be resolved to a track.
    if (playlist != null)
    {
      AudioItem track = null;
      if (playlist.isValidIndex(trackIndex)) {
        track = playlist.getItem(trackIndex);
      }
      if (track != null) {
        // Live streams cannot be saved as a sound, so they are refused with the sound type's name.
        if (!track.source.isLiveStream())
        {
          // Ringtones are refused on devices without a phone radio. Notification and
          // alarm sounds are still allowed there.
          if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The service replies with RINGTONE_SET or ERROR broadcasts, which onStart registers
          // SetRingtoneReceiver for.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.quavefen.rnaitdefaulter.SetRingtoneService.AUDIO_ITEM", track);
          intent.putExtra("com.quavefen.rnaitdefaulter.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.quavefen.rnaitdefaulter.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
        }
        else
        {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Looks the view up lazily. onStop does not clear this cache, unlike the title view.
   */
  private void setTotalTime(String totalTime)
  {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }
  
  /**
   * Marks the track as current, gives the playlist to the service and starts its play action with
   * the index. When the service or the adapter item is missing, only the local current index
   * changes.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      // The index is set on the list before the service receives it.
      playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
    AudioItem track = null;
    if (adapter != null) {
      // The index is resolved through the adapter, so it is an adapter position.
      track = adapter.getItem(trackIndex);
    }
    if ((track != null) && 
      (audioService != null))
    {
      // The service always receives the full local playlist here, replacing whatever it held.
      audioService.setPlaylist(playlist);
      audioService.trackIndex = 0;
      audioService.setResumeRequested(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.quavefen.rnaitdefaulter.extra.TRACK_INDEX", trackIndex);
      
      startService(intent);
      // Clearing the cached view makes refreshPlaybackUi's trackTitleView == null test true, so
      // the title is rewritten from the service's now-playing text.
      trackTitleView = null;
      if (!serviceBound)
      {
        bindRequested = true;
        // bindRequested stops onStart from binding a second time before the connection arrives.
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        // Already bound, so the controls can be updated right away. Otherwise onServiceConnected
        // does it.
        refreshPlaybackUi();
      }
    }
  }
  
  private void setCurrentTime(String currentTime)
  {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }
  
  /**
   * Always returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Only the ringtone, notification and alarm types are valid. Anything else throws, so callers
   * must map menu type 3 to TYPE_ALARM first.
   */
  private String getSoundTypeName(int type)
  {
    int typeStringResId;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      typeStringResId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      typeStringResId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM: 
      typeStringResId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(typeStringResId);
  }
  
  /**
   * statusText is updated even when the view is missing, so onSaveInstanceState and the no_track
   * comparisons still see the latest text.
   */
  private void setTrackTitle(String trackTitle)
  {
    // Saved before the view lookup.
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }
  
  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays and save it as
   * JSON, then starts the refresh animation. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
   * it.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493472_PlaylistManager.class);
    
    // The builder is given only the name, modes and id, not the tracks; the arrays go in the
    // intent extras below.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio493472/playlist_928103_683406_493472";
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    // The class name serves as playlist id here and in onCreate's resource-built list, so both
    // variants carry the same id.
    builder.id = getClass().getName();
    
    Playlist tempPlaylist = builder.build();
    // The manager picks up this template through the static setter before the service starts.
    Audio493472_PlaylistManager.setCurrentPlaylist(tempPlaylist);
    
    expandIntent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493472_track_files);
    expandIntent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493472_track_titles);
    expandIntent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493472_track_descriptions);
    expandIntent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493472_track_types);
    
    expandIntent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME", "Audio493472_playlist.json");
    
    // With this extra set to true the expanded list is also written to the JSON file, which later
    // loadPlaylist calls read.
    expandIntent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    // If the menu is not built yet, this only records the request.
    startRefreshAnimation();
  }
  
  /**
   * Creates the adapter once, and after that only swaps its playlist. It then restores the saved
   * scroll position and performs any pending auto-play. If the service is not bound yet, the
   * auto-play flags are left for onServiceConnected.
   */
  private void updateAdapter()
  {
    if (recycler == null) {
      return;
    }
    // The adapter gets this activity as both the click and the context-menu listener, and the row
    // layout for this screen.
    if (recycler.getAdapter() == null) {
      recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493472));
    } else {
      AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // getPreferences is scoped to this activity class, unlike the named mode preferences.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      // The first fully visible row saved by savePlaybackState, 0 when none was saved.
      int savedListIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedListIndex);
      }
    }
    // Auto-play starts only when the service is stopped, or is paused on a different playlist.
    // Active playback, or this playlist paused, is left alone. The request is cleared either way.
    boolean playingThis = false;
    if (playlist != null) {
      if (audioService != null) {
        // The explicit index from the intent takes priority over the pending start at track 0.
        if (autoPlayTrack >= 0)
        {
          playingThis = playlist.isSameAs(audioService.getPlaylist());
          // playingThis is read only on the paused branch, so a paused service holding this very
          // playlist is not restarted.
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingThis))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playingThis = playlist.isSameAs(audioService.getPlaylist());
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingThis))) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }
  }
  
  /**
   * A fixed file name not tied to this class, unlike getPreferences in updateAdapter and
   * savePlaybackState.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.quavefen.rnaitdefaulter.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Reads REPEAT_MODE, defaulting to OFF. A stored string that is not an enum name makes valueOf
   * throw.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getAudioPreferences();
    if (sharedPreferences != null)
    {
      // valueOf either returns a constant or throws, so the fallbacks below run only when
      // getAudioPreferences returns null.
      repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    // Fallback order: local playlist, then the service, then OFF.
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  /**
   * Same pattern as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sharedPreferences = getAudioPreferences();
    if (sharedPreferences != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Saves the scroll position, and the playlist's state and current index, in this activity's
   * private preferences. onPause and the refresh menu action call it. Nothing is written when the
   * layout manager is missing.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
      // example an empty list, and that is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            // playbackState.name() requires a non-null state on the playlist.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Asks whether the service holds this screen's playlist, not whether it is playing: it is true
   * while paused or stopped too. AudioServiceReceiver and the controls use it to ignore other
   * screens' playback.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }
  
  /**
   * Before Android 6.0 there is no runtime write-settings permission, so it counts as granted.
   */
  private boolean canWriteSystemSettings()
  {
    boolean canWrite = true;
    // Settings.System.canWrite exists from API 23 onward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }
  
  private boolean hasTelephony()
  {
    boolean hasTelephony = true;
    // Without a TelephonyManager the device is assumed to have telephony. PHONE_TYPE_NONE means no
    // radio.
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null)
    {
      int phoneType = tm.getPhoneType();
      hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasTelephony;
  }
  
  /**
   * With the menu item present, expanding its action view starts the animation and the request is
   * marked done. Otherwise refreshAnimating records it for onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      refreshAnimating = false;
    } else {
      refreshAnimating = true;
    }
  }
  
  /**
   * Collapses the action view if the item exists, and always drops any pending request.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshAnimating = false;
  }
  
  /**
   * Rebuilds the control bar from the service. When the service holds this playlist, it enables
   * seeking and copies duration, position and title. Otherwise it disables the bar and resets
   * everything to 0:00 and no_track.
   */
  private void refreshPlaybackUi()
  {
    // Looked up again on every call, because onStop drops the cached reference.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingPlaylist()))
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is overwritten only when no title view is cached, no text was set, or the
          // no_track text shows. An error or now-playing text already in place is kept.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // -1 means the service has no position yet, and the bar shows 0:00.
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          String totalTimeString;
          if (duration != -1) {
            totalTimeString = TimeFormatter.format(duration);
          } else {
            totalTimeString = "0:00";
          }
          setTotalTime(totalTimeString);
          // Starts the once-a-second poll only while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // The listener is installed again on each refresh. A user drag seeks the service only
        // while it still holds this playlist, but the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Programmatic setProgress calls arrive with fromUser false and are ignored.
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar){}
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar){}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // The service is absent or busy with another playlist, so the bar is reset, blinking
        // stops, and the rows are redrawn against that state.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        // recycler is assumed to be set by onCreate at this point.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Hands the current playlist to the manager through its static slot before starting SAVE, so the
   * service saves this exact instance to the JSON file.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.action.SAVE", null, this, Audio493472_PlaylistManager.class);
    
    saveIntent.putExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.FILENAME", "Audio493472_playlist.json");
    // Must come before startService, since the manager reads the playlist from here.
    Audio493472_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }
  
  /**
   * Stops the blinker and forces the time visible, because it may have stopped on an INVISIBLE
   * tick. When currentTimeView was never looked up, nothing happens.
   */
  private void stopTimeBlink()
  {
    if ((timeBlinker != null) && 
      (currentTimeView != null))
    {
      // The blinker is only stopped here when the time view exists.
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * A tapped row starts playback at that position.
   */
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    
    getEventName();
    
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each entry uses its group id for the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
   * share) and its item id for the row position. onContextItemSelected decodes both. Invalid
   * positions produce an empty menu.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // The header and the info entry need the track, so a missing one leaves only the generic
    // title.
    if (playlist != null) {
      if (playlist.isValidIndex(position))
      {
        AudioItem track = playlist.getItem(position);
        if (track != null) {
          menu.setHeaderTitle(track.title);
          // Group 6 opens the info dialog through showDialog(3).
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is hidden on devices without a phone radio, matching the refusal in
        // setAudioAs.
        if ((showRingtoneOption) && (hasTelephony())) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  /**
   * The parent screen counts as reachable only under the material theme.
   */
  @Override
  protected boolean isParentReachable()
  {
    return themeChecker.isTheme(this, "material");
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio493472_activity_title);
  }
  
  /**
   * Reloads the content ad into the same container onCreate uses.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Builds the control bar and list, restores saved UI state, reads the auto-play extra, then
   * obtains the playlist. It either waits for a load already in progress, starts a load, or builds
   * the list directly from resources. Playback binding waits for onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio493472_activity_title);
    // The controls live in a ViewStub that is inflated once here. Each lookup below tolerates a
    // missing view.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      
      // NO_ID keeps the id declared inside the inflated layout instead of replacing it.
      stub.setInflatedId(View.NO_ID);
      // If inflation yields nothing, the stub is hidden so it takes no space.
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Every control button sends its clicks to onClick, which tells them apart by view id.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // recycler is used later without null checks, so the layout must contain R.id.recycler.
    recycler = findViewById(R.id.recycler);
    // setHasFixedSize(true) keeps adapter content changes from resizing the RecyclerView itself.
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    // Looked up only once per instance.
    if (fallbackNameRes == -1) {
      fallbackNameRes = AppHelper.getAppNameResId(this);
    }
    boolean trackInfoRequested = false;
    // Restores the dialog, status and refresh state written by onSaveInstanceState, under the same
    // keys.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      
      // A saved pending track means a fetch was interrupted by recreation, and this forces a fresh
      // load below.
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        trackInfoRequested = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      // The restored title is applied immediately, before the service reconnects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // Restores a refresh animation that had not reached the menu item yet.
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the extra is absent, which means no auto-play.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the manager is already loading, no second load starts. This instance waits for the
    // broadcast and resumes the animation if an expansion is running.
    if (!Audio493472_PlaylistManager.isLoading(this))
    {
      // Expandable playlists go through the manager. Otherwise the list is built synchronously
      // from the four resource arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio493472_track_types, R.array.Audio493472_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        
        // The age drops to 0 while the track info dialog is showing or being fetched.
        long maxAgeMs = DateUtils.DAY_IN_MILLIS;
        if ((showingTrackInfo) || (trackInfoRequested)) {
          maxAgeMs = 0L;
        }
        loadPlaylist(maxAgeMs);
      }
      else
      {
        // Uses the same name, modes and id as expandPlaylist's template, so both variants compare
        // the same.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio493472/playlist_928103_683406_493472";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio493472_track_files, R.array.Audio493472_track_titles, R.array.Audio493472_track_descriptions, R.array.Audio493472_track_types);
        resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        // The playlist exists right away, so the adapter can be filled now.
        updateAdapter();
      }
    }
    else
    {
      // After recreation these come from the bundle. Only a fresh start recomputes them.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio493472_track_types, R.array.Audio493472_track_files);
        
        needRefresh = playlistExpandable;
      }
      // A running expansion gets its animation back. If the menu is not built yet, this just
      // records the request.
      if (Audio493472_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The hardware volume keys control playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    
    // The rotation is read once at creation.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyToolbarColors derive the colors from the toolbar theme until
    // onToolbarSwatchReady supplies real ones.
    applyToolbarColors(-1);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  /**
   * Writes under the keys onCreate reads back, including the LastBad7Html spelling.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Only a fetch in progress is saved, and its presence signals that to onCreate.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is captured only while it shows. Otherwise no offset is written
    // and onCreate falls back to 0.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    
    outState.putString("TrackInfoArtist", trackInfoArtist);
    
    outState.putString("TrackInfoYear", trackInfoYear);
    
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    
    outState.putString("TrackInfoDescription", trackInfoDescription);
    
    // Saved so a refresh animation requested before the menu existed is restarted after
    // recreation.
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Receives the toolbar colors from the base class. -1 as defaultColor leaves the control bar
   * background alone, while titleColor is always passed to applyToolbarColors.
   */
  @Override
  protected void onToolbarSwatchReady(int defaultColor, int titleColor)
  {
    // -1 means no color is available.
    if (defaultColor != -1)
    {
      toolbarColor = defaultColor;
      LinearLayout controlsLayout = findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(titleColor);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  /**
   * Marks that a configuration change is retaining state. onPause resets it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Coming back from the background, an expandable playlist is refreshed from what the manager
   * last recorded: EXPANDED starts a new expansion and SAVED reloads with a one-day age. Any other
   * status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      // Ads are reset only for expandable playlists.
      AdManager.resetAds();
      // The status is read from storage kept by the manager.
      PlaylistStatus status = Audio493472_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        long maxAgeMs = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAgeMs);
      }
    }
  }
  
  /**
   * Binds the playback service, registers the three local receivers, and redraws the controls.
   * onStop undoes each step, which is why every registration is guarded by a null field.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    
    // Refreshed on each start, so a change made on another screen takes effect.
    playerMode = PodcastPreferences.getPlaybackMode(this);
    // playTrack may already have started a bind, and bindRequested prevents a second one.
    if ((!serviceBound) && (!bindRequested))
    {
      bindRequested = true;
      Intent musicServiceIntent = new Intent("com.quavefen.rnaitdefaulter.audio.action.START", null, this, AudioService.class);
      
      musicServiceIntent.putExtra("com.quavefen.rnaitdefaulter.extra.PLAYER_TYPE", 0);
      
      bindService(musicServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created only when onStop has cleared it, so it is never registered twice.
    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.quavefen.rnaitdefaulter.broadcast.STATE_CHANGED");
      
      intentFilter.addAction("com.quavefen.rnaitdefaulter.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.quavefen.rnaitdefaulter.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.quavefen.rnaitdefaulter.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.quavefen.rnaitdefaulter.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.quavefen.rnaitdefaulter.SetRingtoneService.RINGTONE_SET");
      
      intentFilter.addAction("com.quavefen.rnaitdefaulter.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      intentFilter.addAction("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    // Until the connection arrives, this uses whatever audioService still refers to from before
    // onStop.
    refreshPlaybackUi();
  }
  
  /**
   * Saves an expandable playlist unless the manager is busy, cancels cache reconciliation, unbinds
   * and unregisters, and drops cached views so the next onStart looks them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    // When the manager is saving or expanding, it already owns the playlist and a second save
    // would compete with it.
    if ((playlistExpandable) && (!Audio493472_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    // cancel(true) also interrupts the background thread.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Keyed on bindRequested rather than serviceBound, because a bind may still be waiting for its
    // connection.
    if (bindRequested)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      
      playlistReceiver = null;
    }
    // The next start looks these views up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  
  /**
   * Saves the list position and playback state each time the screen loses focus.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    retainedInstance = false;
  }
  
  /**
   * Cancels an info fetch still running, so its callback does not show a dialog on a destroyed
   * activity.
   */
  @Override
  protected void onDestroy()
  {
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    
    audioService = null;
    
    super.onDestroy();
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  /**
   * Request code 50 returns from the system write-settings screen. If access was granted and a
   * request is pending, it continues with the storage permission step. Otherwise the pending
   * request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSystemSettings())
      {
        // Both pending values must still be set, since a dialog cancel may have cleared them in
        // between.
        if ((pendingPermissionType != -1) && (pendingItemId != -1)) {
          requestAndSetAudio(pendingPermissionType, pendingItemId);
        }
      }
      else
      {
        // Access was refused, so the pending request ends here.
        pendingPermissionType = -1;
        pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Routes the control bar buttons by view id. Play, pause and stop are sent to the service as
   * start intents. Prev and next go to the service only while it holds this playlist, and
   * otherwise just move the local selection.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      switch (view.getId())
      {
      // Play always pushes the local playlist to the service, taking it over from any other
      // screen.
      case R.id.play: 
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // getCurrentIndex may give -1 when nothing is selected, and that value is sent as it is.
          int currentTrackIndex = 0;
          if (playlist != null) {
            currentTrackIndex = playlist.getCurrentIndex();
          }
          intent.putExtra("com.quavefen.rnaitdefaulter.extra.TRACK_INDEX", currentTrackIndex);
          intent.putExtra("com.quavefen.rnaitdefaulter.extra.PLAYER_TYPE", 0);
          
          startService(intent);
          
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause: 
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop: 
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // Prev asks the service to go back when it plays this list.
      case R.id.prev: 
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          // Without playback only the highlighted track moves, and the list is redrawn to show it.
          playlist.movePrevious();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next: 
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.moveNext(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      // Toggles between SEQUENTIAL and SHUFFLE and announces the result with a toast.
      case R.id.indicator_shuffle: 
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      case R.id.indicator_repeat: 
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          
          break;
        }
        break;
      }
    }
  }
  
  /**
   * Inflates the options menu, then shows or removes the share and refresh items. A refresh
   * animation requested earlier starts here, once refreshItem exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for playlists the manager can expand.
    if (needRefresh)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    }
    else
    {
      // Cleared so that startRefreshAnimation and stopRefreshAnimation do not touch a removed
      // item.
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  /**
   * Handles the options menu. Handled items return true. Others, including the two shuffle items
   * that do not set handled, are also passed to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    // Saves the scroll position before the list is rebuilt, so updateAdapter can restore it
    // afterwards.
    case R.id.refresh: 
      savePlaybackState();
      expandPlaylist();
      
      getEventName();
      getActivityTitleForAnalytics();
      
      handled = true;
      
      break;
    case R.id.goto_current_track: 
      if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        layoutManager.scrollToPosition(playlist.getCurrentIndex());
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      
      handled = true;
      break;
    // The shuffle items show no toast and do not set handled.
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        
        handled = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        
        handled = true;
      }
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        
        handled = true;
      }
      break;
    case R.id.stop: 
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
      
      break;
    // Share builds its text from, in order: the service's now-playing text plus a sharable URI,
    // the local current track, then the app name.
    case R.id.share: 
      String shareText = "";
      // A prepared service describes what is actually playing, even another screen's playlist.
      if ((audioService != null) && (audioService.isPrepared()))
      {
        String trackTitle = audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          shareText = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentTrack = audioService.getCurrentItem();
        if ((currentTrack != null) && (currentTrack.hasSharableUri()))
        {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + currentTrack.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        // Without a prepared service, the highlighted local track is described by
        // buildListeningText.
        shareText = buildListeningText(playlist.getCurrentItem());
      }
      // Falls back to the app name so the share text is not empty.
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, AppHelper.getAppName(this, fallbackNameRes));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);
      
      handled = true;
    }
    // Items marked handled return true; the rest go to the base class.
    boolean result;
    if (!handled) {
      result = super.onOptionsItemSelected(item);
    } else {
      result = true;
    }
    return result;
  }
  
  /**
   * Checks the radio item that matches the saved shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null)
    {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null)
      {
        // Any mode other than SEQUENTIAL checks the "on" item.
        int shuffleModeMenuId = R.id.shuffle_mode_off;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleModeMenuId = R.id.shuffle_mode_on;
        }
        MenuItem menuItem = shuffleMenu.findItem(shuffleModeMenuId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null)
    {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null)
      {
        // OFF and any unlisted mode check the "off" item.
        int repeatModeMenuId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
        case ONE_TRACK: 
          repeatModeMenuId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          repeatModeMenuId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem menuItem = repeatMenu.findItem(repeatModeMenuId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Builds dialog 2, the track info dialog, and dialog 3, the indeterminate progress shown while
   * info is fetched. Both are managed dialogs, so onPrepareDialog fills them on every show.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case 2: 
      
      LayoutInflater inflater = LayoutInflater.from(this);
      // Inflated once and kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      // Dialog 3 is removed after each fetch, so it is created again for every request.
      ProgressDialog infoProgressDialog = new ProgressDialog(this);
      infoProgressDialog.setMessage(getString(R.string.getting_track_info));
      infoProgressDialog.setIndeterminate(true);
      // Cancelling stops the fetch and clears its pending fields, so its result will not open
      // dialog 2.
      infoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (pendingTask != null)
          {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });

      dialog = infoProgressDialog;
      
      break;
    default: 
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  
  /**
   * Dialog 2 is filled from the trackInfo* fields. Dialog 3 starts the fetch for pendingTrackItem:
   * an HTML status fetch for live streams, AssetMetadataTask for bundled files, and
   * RemoteMetadataTask otherwise. Every path ends in showTrackInfo or an error toast that removes
   * dialog 3.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    // Each section (artist, album, year, stream status, description) is shown only when its text
    // is non-empty. Empty sections are GONE. A missing title shows track_has_no_title.
    case 2: 
      // Filled only while showingTrackInfo is set, so a dialog the user already closed is not
      // refilled.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null)
        {
          String title = null;
          // An empty title shows the track_has_no_title text instead of a blank line.
          if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
            title = getString(R.string.track_has_no_title);
          } else {
            title = trackInfoTitle;
          }
          titleTextView.setText(title);
        }
        View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
        
        View artistUnderlineView = trackInfoView.findViewById(R.id.artist_line);
        
        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
        
        // The artist, album, year, stream and description sections each toggle their heading,
        // underline and text together.
        boolean hasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
        if (hasArtist)
        {
          if (artistLabelView != null) {
            artistLabelView.setVisibility(View.VISIBLE);
          }
          if (artistUnderlineView != null) {
            artistUnderlineView.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null)
          {
            artistTextView.setText(trackInfoArtist);
            
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistLabelView != null) {
            artistLabelView.setVisibility(View.GONE);
          }
          if (artistUnderlineView != null) {
            artistUnderlineView.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }
        View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
        
        View albumUnderlineView = trackInfoView.findViewById(R.id.album_line);
        
        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
        
        boolean hasAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
        if (hasAlbum)
        {
          if (albumLabelView != null) {
            albumLabelView.setVisibility(View.VISIBLE);
          }
          if (albumUnderlineView != null) {
            albumUnderlineView.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null)
          {
            albumTextView.setText(trackInfoAlbum);
            
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumLabelView != null) {
            albumLabelView.setVisibility(View.GONE);
          }
          if (albumUnderlineView != null) {
            albumUnderlineView.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }
        View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
        
        View yearUnderlineView = trackInfoView.findViewById(R.id.year_line);
        
        TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
        
        boolean hasYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
        if (hasYear)
        {
          if (yearLabelView != null) {
            yearLabelView.setVisibility(View.VISIBLE);
          }
          if (yearUnderlineView != null) {
            yearUnderlineView.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null)
          {
            yearTextView.setText(trackInfoYear);
            
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearLabelView != null) {
            yearLabelView.setVisibility(View.GONE);
          }
          if (yearUnderlineView != null) {
            yearUnderlineView.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }
        View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
        
        View shoutcastUnderlineView = trackInfoView.findViewById(R.id.shoutcast_line);
        
        TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
        
        boolean hasShoutcast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
        if (hasShoutcast)
        {
          if (shoutcastLabelView != null) {
            shoutcastLabelView.setVisibility(View.VISIBLE);
          }
          if (shoutcastUnderlineView != null) {
            shoutcastUnderlineView.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null)
          {
            shoutcastTextView.setText(trackInfoShoutcast);
            
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastLabelView != null) {
            shoutcastLabelView.setVisibility(View.GONE);
          }
          if (shoutcastUnderlineView != null) {
            shoutcastUnderlineView.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }
        View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
        
        View descriptionUnderlineView = trackInfoView.findViewById(R.id.description_line);
        
        TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
        
        boolean hasDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
        if (hasDescription)
        {
          if (descriptionLabelView != null) {
            descriptionLabelView.setVisibility(View.VISIBLE);
          }
          if (descriptionUnderlineView != null) {
            descriptionUnderlineView.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null)
          {
            descriptionTextView.setText(trackInfoDescription);
            
            descriptionTextView.setVisibility(View.VISIBLE);
            // The restoring scroll is posted so that it runs after the dialog has laid out its
            // text.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionLabelView != null) {
            descriptionLabelView.setVisibility(View.GONE);
          }
          if (descriptionUnderlineView != null) {
            descriptionUnderlineView.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
      break;
    // Starts the fetch for the track chosen from the context menu.
    case 3: 
      final AudioItem track = pendingTrackItem;
      if (track != null)
      {
        // For live streams, the stream's HTML status page is fetched instead of file metadata.
        if (track.source.isLiveStream())
        {
          // A stream whose page already failed once, as recorded in lastBadHtml, is shown with
          // empty info without another fetch.
          if (isNewBadHtml(track.uri))
          {
            pendingTrackItem = track;
            MetadataTask.OnMetadataParsedListener listener = new MetadataTask.OnMetadataParsedListener()
            {
              @Override
              public final void onMetadataParsed(StreamInfo info)
              {
                // Remember the stream whose status page could not be read
                if (info == null)
                {
                  lastBadHtml = track.uri;
                  info = StreamInfo.empty();
                }
                showTrackInfo(track, info);
              }
            };
            // Its listener does not clear the pending fields itself; showTrackInfo does that
            // first.
            HtmlFetchTask pendingHtmlFetchTask = new HtmlFetchTask(listener);
            pendingTask = pendingHtmlFetchTask;
            
            pendingHtmlFetchTask.execute(track.uri);
          }
          else
          {
            // Empty info leaves only the title and description sections.
            showTrackInfo(track, StreamInfo.empty());
          }
        }
        else
        {
          // File tracks clear the pending fields in their listener before showing the result.
          pendingTrackItem = track;
          MetadataTask.OnMetadataParsedListener listener = new MetadataTask.OnMetadataParsedListener()
          {
            @Override
            public final void onMetadataParsed(StreamInfo info)
            {
              pendingTrackItem = null;
              pendingTask = null;
              showTrackInfo(track, info);
            }
          };
          // Bundled assets are opened from the app's assets. With folder "music" and URI "a.mp3",
          // the path becomes "music/a.mp3". A null or empty folder leaves the URI as it is.
          if (track.isAsset())
          {
            AssetMetadataTask pendingMetadataTask = new AssetMetadataTask(listener);
            pendingTask = pendingMetadataTask;
            try
            {
              // playlist must be non-null here, because its folder is read.
              String assetPath = track.uri;
              String dir = playlist.folder;
              if ((dir != null) && (!"".equals(dir))) {
                assetPath = dir + "/" + assetPath;
              }
              AssetFileDescriptor afd = getAssets().openFd(assetPath);
              
              pendingMetadataTask.execute(afd);
            }
            catch (IOException e)
            {
              // A missing asset drops the fetch and reports it through the handler, as the
              // no-track branch below does.
              e.printStackTrace();
              pendingTask = null;
              pendingTrackItem = null;
              if (this.handler != null)
              {
                this.handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                    }
                    removeDialog(3);
                    
                    Toast.makeText(Audio493472.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          }
          else
          {
            RemoteMetadataTask pendingMetadataTask = new RemoteMetadataTask(listener);
            pendingTask = pendingMetadataTask;
            
            pendingMetadataTask.execute(track.uri);
          }
        }
      }
      else
      {
        // No pending track, as after a dialog cancel, so the progress dialog is removed and an
        // error toast shown.
        if (this.handler != null) {
          this.handler.post(new Runnable()
          {
            @Override
            public final void run()
            {
              AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
              removeDialog(3);
              
              Toast.makeText(Audio493472.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
      break;
    }
  }
  
  /**
   * Finishes the storage permission request started by requestAndSetAudio, using the menu type as
   * the request code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      // An empty grantResults means the request was interrupted, which is treated like a refusal.
      // Request code 3 maps to TYPE_ALARM.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAudioAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAudioAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAudioAs(pendingItemId, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending state is cleared for every request code, including ones passed to the base
    // class.
    pendingPermissionType = -1;
    pendingItemId = -1;
  }
  
  /**
   * Decodes the context menu choice: the item id is the row position and the group id the action.
   * Groups 11 to 19 cover caching and playback actions; the remaining groups are passed to the
   * base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // -1 means the item carries no position, so it goes to the base class.
    int position = item.getItemId();
    if (position != -1)
    {
      int itemId = item.getGroupId();
      Intent shareIntent;
      switch (itemId)
      {
      case 1: 
        // Each sound type first needs system write-settings access and then storage permission.
        // Without the former, the settings screen is shown and onActivityResult continues the
        // chain.
        if (showRingtoneOption) {
          if (canWriteSystemSettings()) {
            requestAndSetAudio(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case 2: 
        if (showNotificationOption) {
          if (canWriteSystemSettings()) {
            requestAndSetAudio(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3: 
        if (showAlarmOption) {
          if (canWriteSystemSettings()) {
            requestAndSetAudio(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      // Share uses the same text as the toolbar share, built for this row's track.
      case 4: 
        if (showShareOption)
        {
          shareIntent = null;
          if (playlist != null)
          {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
              String shareText = buildListeningText(track);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppHelper.getAppName(this, fallbackNameRes));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Stores the track and opens the progress dialog, whose onPrepareDialog starts the fetch.
      case 6: 
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(position);
          if (track != null)
          {
            track.source.isLiveStream();
            
            pendingTrackItem = track;
            showDialog(3);
          }
        }
        break;
      // Downloads a cacheable, non-live track and plays it when the download finishes. The play
      // request travels as a PendingIntent, together with another PendingIntent that reloads this
      // playlist.
      case 11: 
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(position);
          if ((track != null) && (track.isCacheable()) && (!track.source.isLiveStream()))
          {
            // Fresh request codes keep each PendingIntent distinct. Otherwise Android would return
            // an existing matching one with its old extras, because flags are 0.
            int autoDownloadIntentRequestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String trackTitle = track.title;
            Intent autoDownloadIntent = new Intent("com.quavefen.rnaitdefaulter.audio.action.PLAY", null, this, AudioService.class);
            
            autoDownloadIntent.putExtra("com.quavefen.rnaitdefaulter.extra.TRACK_INDEX", position);
            
            autoDownloadIntent.putExtra("com.quavefen.rnaitdefaulter.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              autoDownloadIntent.putExtra("com.quavefen.rnaitdefaulter.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            String prefsName = Audio493472_PlaylistManager.getPreferenceName();
            
            autoDownloadIntent.putExtra("com.quavefen.rnaitdefaulter.extra.PLAYLIST_MANAGER_PREFIX", prefsName);
            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
              autoDownloadIntent.putExtra("com.quavefen.rnaitdefaulter.extra.TITLE", trackTitle);
            }
            // Lets the service reload this screen's saved playlist when it fires the play request.
            Intent playlistIntent = Audio493472_PlaylistManager.createLoadIntent(this, "Audio493472_playlist.json");
            
            int playlistIntentRequestCode = IdGenerator.next();
            PendingIntent playlistPendingIntent = PendingIntent.getService(this, playlistIntentRequestCode, playlistIntent, 0);
            
            autoDownloadIntent.putExtra("com.quavefen.rnaitdefaulter.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
            // Without a PendingIntent nothing is downloaded and an error toast is shown.
            PendingIntent autoDownloadPendingIntent = PendingIntent.getService(this, autoDownloadIntentRequestCode, autoDownloadIntent, 0);
            if (autoDownloadPendingIntent != null)
            {
              if (audioCacheService != null)
              {
                boolean overwrite = false;
                boolean autoplay = true;
                // A copy already in the cache is kept. The play PendingIntent fires when the
                // download completes.
                audioCacheService.download(track.uri, overwrite, autoplay, autoDownloadPendingIntent);
              }
              else
              {
                // Without a bound cache service, the download is started through an intent
                // carrying the same auto-play PendingIntent.
                Intent cacheServiceIntent = new Intent("com.quavefen.rnaitdefaulter.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                
                cacheServiceIntent.putExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI", track.uri);
                
                cacheServiceIntent.putExtra("com.quavefen.rnaitdefaulter.extra.AUTOPLAY", true);
                
                cacheServiceIntent.putExtra("com.quavefen.rnaitdefaulter.extra.AUTOPLAY_INTENT", autoDownloadPendingIntent);
                
                startService(cacheServiceIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        return true;
      // Queues a download of a cacheable, non-live track without auto-play.
      case 12: 
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(position);
          if ((track != null) && (track.isCacheable()) && (!track.source.isLiveStream())) {
            if (audioCacheService != null)
            {
              audioCacheService.queueDownload(track.uri);
            }
            else
            {
              Intent cacheServiceIntent = new Intent("com.quavefen.rnaitdefaulter.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              
              cacheServiceIntent.putExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI", track.uri);
              
              cacheServiceIntent.putExtra("com.quavefen.rnaitdefaulter.extra.AUTOPLAY", false);
              startService(cacheServiceIntent);
            }
          }
        }
        return true;
      // Cancelling a download needs a bound cache service; without one nothing happens.
      case 13: 
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            audioCacheService.cancelDownload(track.uri);
          }
        }
        return true;
      // Both 14 and 15 simply play the row.
      case 14: 
      case 15: 
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
        
        return true;
      // Pause and stop apply only when the row is the current track of this playlist in the
      // service.
      case 16: 
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
        {
          audioService.trackIndex = 0;
          audioService.setResumeRequested(false);
          
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        return true;
      case 17: 
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
        {
          audioService.trackIndex = 0;
          audioService.setResumeRequested(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        return true;
      // Restarts the row from zero. The current track is seeked to 0 and its stored progress
      // reset; any other track only has its stored progress reset, which requires a bound cache
      // service. The list is redrawn only when something changed.
      case 18: 
        boolean ok = false;
        if ((audioService != null) && (playlist != null)) {
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
          {
            audioService.trackIndex = 0;
            audioService.setResumeRequested(false);
            audioService.seekTo(0);
            
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(position), 0);
            }
            ok = true;
          }
          else if (audioCacheService != null)
          {
            // Resets the stored progress of a track that is not playing.
            audioCacheService.setProgress(playlist.getItemUri(position), 0);
            ok = true;
          }
          if (ok)
          {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      // Deletes the cached copy, through the bound service when there is one and otherwise through
      // a DELETE intent.
      case 19: 
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            if (audioCacheService != null)
            {
              audioCacheService.deleteCachedFile(track.uri);
            }
            else
            {
              Intent cacheServiceIntent = new Intent("com.quavefen.rnaitdefaulter.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              
              cacheServiceIntent.putExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI", track.uri);
              startService(cacheServiceIntent);
            }
          }
        }
        return true;
      default: 
        return super.onContextItemSelected(item);
      }
      // Cases that break out of the switch report the item as handled.
      return true;
    }
    // Reached when the item id is -1.
    return super.onContextItemSelected(item);
  }
  
  /**
   * Reconciles cache records with the files on disk and with live playback state on a background
   * thread. It returns whether any record changed, and onPostExecute then redraws the list.
   * activity must be assigned before execute.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Everything is read through this reference, including fields that the UI thread changes.
     */
    Audio493472 activity;
    
    /**
     * Returns Boolean.TRUE when at least one record changed. It does nothing without a playlist or
     * a bound cache service, and stops early when cancelled.
     */
    @Override
    protected final Object doInBackground(Object[] args)
    {
      boolean save = false;
      Playlist currentList = activity.playlist;
      if ((currentList != null) && (activity.audioCacheService != null))
      {
        // When the cache is unavailable, every file counts as missing below.
        boolean cacheAvailable = NetworkSettings.isCacheAvailable();
        boolean autoDownloadAllowed = NetworkSettings.isAutoDownloadAllowed();
        if (activity.audioService != null)
        {
          // Playback states are synced only for this screen's playlist. Otherwise the empty item
          // matches no track.
          boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentTrack = null;
          if (playingThisList) {
            currentTrack = activity.audioService.getCurrentItem();
          } else {
            // With another list playing, no track counts as current.
            currentTrack = AudioItem.empty();
          }
          save = false;
          int trackCount = activity.playlist.size();
          // isCancelled is checked on each step so onStop's cancel stops the loop.
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String trackUri = track.uri;
              boolean isCurrentTrack = track.isSameAs(currentTrack);
              // Tracks the cache service has no record for are skipped in the file checks.
              if (activity.audioCacheService.hasFile(trackUri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                // A record marked cached whose file is gone, or whose cache is unavailable, is
                // marked as not downloaded.
                if (cacheItem.cached)
                {
                  // cachedFileExists needs a bound cache service, which the outer check already
                  // confirmed.
                  if (!((cacheAvailable) && (activity.cachedFileExists(cacheItem.filePath))))
                  {
                    activity.audioCacheService.setDownloaded(trackUri, false);
                    save = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A record in the DOWNLOADED state but not flagged cached gets the flag when its
                  // file exists, and is reset to NONE otherwise.
                  if ((cacheAvailable) && (activity.cachedFileExists(cacheItem.filePath)))
                  {
                    activity.audioCacheService.setDownloaded(trackUri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                  }
                  save = true;
                }
                // Read from the same CacheItem instance fetched above.
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued tracks are queued again when auto-download is allowed, for cacheable
                // non-live tracks only.
                if ((autoDownloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((track.isCacheable()) && (!track.source.isLiveStream())) {
                    activity.audioCacheService.queueDownload(track.uri);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!playingThisList) || (!isCurrentTrack)))
                {
                  // A PLAYING or STREAMING record that is no longer the service's current track of
                  // this list is marked STOPPED.
                  activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                  save = true;
                }
              }
              // The current track's record mirrors the service: STREAMING or PLAYING while it
              // plays, PAUSED while paused.
              if ((playingThisList) && (isCurrentTrack))
              {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  newState = CacheItem.CacheState.PAUSED;
                } else {
                  // A current track that is neither playing nor paused is left unchanged.
                  continue;
                }
                activity.audioCacheService.setStatus(trackUri, newState);
                save = true;
              }
            }
          }
        }
        else
        {
          // Without a service, only the file-consistency checks run.
          save = false;
          int trackCount = activity.playlist.size();
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String trackUri = track.uri;
              if (activity.audioCacheService.hasFile(trackUri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                // A cached record whose file exists needs no change, and the loop moves on without
                // setting save.
                if (cacheItem.cached)
                {
                  if ((cacheAvailable) && (activity.cachedFileExists(cacheItem.filePath))) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(trackUri, false);
                }
                else
                {
                  // Only records in the DOWNLOADED state are corrected here.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheAvailable) && (activity.cachedFileExists(cacheItem.filePath)))
                  {
                    activity.audioCacheService.setDownloaded(trackUri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                  }
                }
                save = true;
              }
            }
          }
        }
      }
      return new Boolean(save);
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * Redraws the list only when records changed and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean refresh = (Boolean)result;
      // A cancelled run, a run without changes, or a missing recycler leaves the list as it is.
      if ((!isCancelled()) && (refresh.booleanValue()) && (activity.recycler != null))
      {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.quavefen.rnaitdefaulter.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.quavefen.rnaitdefaulter.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Reacts to the playlist manager's results. LOADED and EXPANDED install the new playlist,
   * NOT_LOADED falls back to expanding, and ERROR stops the refresh animation when expansion
   * failed.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced, because afterwards the comparison would be against
        // the new list. A service with no playlist counts as playing this list.
        boolean isPlayingThisList = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
        
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        // The manager publishes its result through this static slot rather than the intent.
        Playlist loadedPlaylist = Audio493472_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The saved modes are applied first, so the service receives the list with the user's
          // settings.
          syncServicePlaylist(playlist);
          updateAdapter();
          
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Writes the loaded list back through the manager, carrying the modes just applied.
          savePlaylist();
          // The service receives the new instance when it was playing, or holding nothing of, the
          // old one.
          if (isPlayingThisList)
          {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
          // Then a paused service restarts the blinking time, as onServiceConnected does.
          refreshPlaybackUi();
          if (audioService != null)
          {
            if (isPlayingPlaylist())
            {
              if (audioService.getState() == AudioService.PlaybackState.Paused)
              {
                if (timeBlinker != null) {
                  timeBlinker.start();
                }
              }
            }
          }
        }
      }
      else if ("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist could be loaded, so it is rebuilt from the resources.
        expandPlaylist();
      }
      else if ("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same as LOADED, except that the expansion already saved the list and the refresh
        // animation ends here.
        boolean isPlayingThisList = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
        
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist loadedPlaylist = Audio493472_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateAdapter();
          
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (isPlayingThisList)
          {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }
        // Runs even when no playlist was published, so the spinner does not stay on.
        stopRefreshAnimation();
      }
      else if ("com.quavefen.rnaitdefaulter.Audio493472.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // A status string that is not a PlaylistStatus name makes valueOf throw.
        String statusString = intent.getStringExtra("com.quavefen.rnaitdefaulter.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Only an expansion error affects the UI; other statuses are ignored.
          switch (PlaylistStatus.valueOf(statusString))
          {
          case ERROR_EXPANDING: 
            stopRefreshAnimation();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Applies service broadcasts to the control bar, but only while the service holds this screen's
   * playlist, so another screen's playback does not change these controls.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Every action is ignored while the service plays another playlist.
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.quavefen.rnaitdefaulter.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.STATE");
        intent.getIntExtra("com.quavefen.rnaitdefaulter.extra.PLAYER_TYPE", 0);
        // The broadcast must carry a STATE extra, since valueOf throws on null or unknown names.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the new title and the pause button, stops blinking and resets the
        // position to 0:00.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopTimeBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          
          break;
        // Playing rebuilds the whole bar, which also restarts the progress poll.
        case Playing: 
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          stopTimeBlink();
          break;
        // Paused shows the play button and blinks the time.
        case Paused: 
          updatePlayPauseButtons(false);
          if (timeBlinker != null) {
            timeBlinker.start();
          }
          break;
        // Stopped resets the bar. The title is blanked unless it already shows no_track.
        case Stopped: 
          if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          updatePlayPauseButtons(false);
          stopTimeBlink();
          // Leaves the no_track text in place, and blanks any other title.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        default: 
          break;
        }
        // Every state change redraws the rows so they can reflect the new state.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.quavefen.rnaitdefaulter.broadcast.POSITION_CHANGED".equals(action))
      {
        // The seek bar and time follow the position the service reports, defaulting to 0 when the
        // extra is missing.
        if (seekBar != null)
        {
          int currentPosition = intent.getIntExtra("com.quavefen.rnaitdefaulter.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentPosition);
          setCurrentTime(TimeFormatter.format(currentPosition));
        }
      }
      else if ("com.quavefen.rnaitdefaulter.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty text shows no_track. A stopped service blanks a non-empty text unless the title
        // already shows no_track.
        String trackTitle = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.NOW_PLAYING_TEXT");
        if ((trackTitle == null) || (trackTitle.length() == 0))
        {
          trackTitle = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          trackTitle = "";
        }
        setTrackTitle(trackTitle);
      }
      else if (!"com.quavefen.rnaitdefaulter.broadcast.TRACK_CHANGED".equals(action))
      {
        // The service's error message replaces the title. TRACK_CHANGED is accepted but changes
        // nothing.
        if ("com.quavefen.rnaitdefaulter.broadcast.ERROR".equals(action))
        {
          String error = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.ERROR_MESSAGE");
          if (error != null) {
            setTrackTitle(error);
          }
        }
      }
    }
  }
}
