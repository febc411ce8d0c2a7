/*
 * Keeps an in-memory audio cache map keyed by source URI, saves and loads it through separate
 * saver, loader and updater services, and drives file downloads through a downloader service.
 * Public methods such as switchFile, download, cancelDownload, mergeCache and deleteCachedFile
 * start those helper services with intents. Four inner receivers, registered on the local
 * broadcast manager in onCreate, react to the helpers' broadcasts, update the active map and
 * rebroadcast AudioCache events. savingFile and loadingFile stop a repeat save or load of the file
 * already in progress, and activeDownloads with pendingDownloads count outstanding downloads so
 * the service saves and leaves the foreground when the count reaches zero. A static registry maps
 * cache file names to maps, and lastUpdateTime compared with lastSavedTime decides whether a save
 * is due.
 */
package com.quavefen.rnaitdefaulter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheLoader by forwarding setDownloaded, setStatus and setProgress to whichever map
 * is active, so callers holding the service reach the current map even after a switch.
 */
public class AudioCacheService extends Service implements CacheLoader
{
  /**
   * Set in onCreate; every broadcast and every receiver in this class goes through it, so none of
   * them can be used before onCreate runs.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * The active map; switchCache and a merge-and-delete load replace it, and onDestroy sets it to
   * null, which is why most methods check it for null.
   */
  AudioCacheMap cache;
  /**
   * lastUpdateTime is stamped on each status change and each completed load, lastSavedTime on each
   * SAVED broadcast for the file being saved; isChanged compares the two.
   */
  private long lastUpdateTime, lastSavedTime;
  /**
   * Counts download requests accepted by download and not yet ended; each decrement clamps it at
   * zero, and reaching zero saves if changed and leaves the foreground.
   */
  private int activeDownloads;
  /**
   * Keys whose download was started here or reported as DOWNLOADING; created lazily by addPending
   * and set back to null whenever it empties, so null means nothing is pending.
   */
  private Set<String> pendingDownloads;
  private AudioCacheMap.DeleteListener deleteListener;
  private CacheLoader.StatusListener statusListener;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * savingFile and loadingFile hold the name whose save or load is in flight and are empty when
   * idle; they block a repeat start for the same name and make receivers ignore broadcasts for
   * other names. A non-empty queuedFile is loaded by the saver receiver once a save ends.
   */
  private String currentFile, savingFile, loadingFile, queuedFile;

  /**
   * Static, so it is shared by every instance of the service; created on the first registration.
   */
  private static Map<String, AudioCacheMap> cacheMaps = null;

  public AudioCacheService()
  {
    // Both start empty so the equals checks against them in switchFile and the receivers never
    // meet null.
    currentFile = "";
    queuedFile = "";

    // Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
    // message is formatted with the path.
    deleteListener = new AudioCacheMap.DeleteListener()
    {
      @Override
      public final void onDeleted(String key, String path, boolean success)
      {
        if (success)
        {
          broadcastDeleted(key, path);
        }
        else
        {
          broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
      }
    };

    // This map gets the delete listener only; onCreate attaches the status listener.
    cache = new AudioCacheMap(deleteListener);

    // Each status change marks the cache as changed for isChanged, rebroadcasts the state name and
    // key as STATUS_CHANGE, then tells the optional statusListener.
    cacheListener = new CacheLoader.StatusListener()
    {
      @Override
      public final void onStatusChanged(String filename, CacheItem.CacheState status)
      {
        // This stamp is what makes saveIfChanged save after downloads and status changes.
        lastUpdateTime = System.currentTimeMillis();

        Intent i = new Intent();

        i.setAction("com.quavefen.rnaitdefaulter.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.quavefen.rnaitdefaulter.extra.STATUS", status.name());
        i.putExtra("com.quavefen.rnaitdefaulter.extra.FILE", filename);

        broadcastManager.sendBroadcast(i);

        if (statusListener != null)
        {
          statusListener.onStatusChanged(filename, status);
        }
      }
    };
  }

  /**
   * Ignores a null or empty key; a null map removes the key instead of storing it, since
   * ConcurrentHashMap does not accept null values.
   */
  public static void registerCacheMap(String key, AudioCacheMap cacheMap)
  {
    if ((key != null) && (key.length() > 0))
    {
      if (cacheMaps == null)
      {
        cacheMaps = new ConcurrentHashMap<>();
      }

      if (cacheMaps != null)
      {
        if (cacheMap != null)
        {
          cacheMaps.put(key, cacheMap);
        }
        else
        {
          cacheMaps.remove(key);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty key, for an unknown key, or before any map has been
   * registered.
   */
  public static AudioCacheMap findCacheMap(String key)
  {
    if ((key != null) && (key.length() > 0))
    {
      if (cacheMaps != null)
      {
        return cacheMaps.get(key);
      }
    }

    return null;
  }

  /**
   * Saves the active map under currentFile only when a change came after the last completed save;
   * startSaver itself does nothing while currentFile is empty.
   */
  private void saveIfChanged()
  {
    if (isChanged())
    {
      startSaver(this.currentFile, this.cache);
    }
  }

  // Remembers that a cache file is missing so later merges skip it
  private static final void markNotFound(Context context, String filename)
  {
    // A null or empty name is not recorded. The flag is stored under "notfound_" plus the name,
    // which mergeCache reads back; apply writes it to disk in the background.
    if ((filename != null) && (filename.length() > 0))
    {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Registers the map under the name before starting the saver as a foreground service, and
   * records savingFile so a second save of the same name is skipped until the saver's SAVED,
   * CANCELLED or ERROR broadcast clears it.
   */
  private void startSaver(String filename, AudioCacheMap cache)
  {
    if ((filename != null) && (filename.length() > 0) && (cache != null))
    {
      if (filename.equals(this.savingFile) == false)
      {
        Intent i = new Intent(this, AudioCacheSaver.class);

        if (i != null)
        {
          registerCacheMap(filename, cache);

          i.putExtra("com.quavefen.rnaitdefaulter.extra.FILENAME", filename);
          this.savingFile = filename;
          ContextCompat.startForegroundService(this, i);

          i = null;
        }
      }
    }
  }

  /**
   * With no registered map, a fresh one is created (with keepOldCacheLoaded, holding the current
   * entries), registered and filled from disk. The later LOADED broadcast calls back here with
   * keepOldCacheLoaded true. With a registered map,
   * callbacks are rebound to this service. When keepOldCacheLoaded is true, the found map is
   * merged with the current one before replacing it.
   */
  private void switchCache(String filename, boolean keepOldCacheLoaded)
  {
    final AudioCacheMap cache = findCacheMap(filename);

    if (cache == null)
    {
      final AudioCacheMap old = this.cache;
      // The old map survives only through the merge below; it is not registered again here.
      this.cache = new AudioCacheMap(deleteListener);

      if (keepOldCacheLoaded)
      {
        // switchFile passes true only when no file was chosen yet, so entries gathered before the
        // first file carry over into it.
        this.cache.merge(old);
      }

      // Make sure we get callbacks
      this.cache.statusCallback = cacheListener;
      registerCacheMap(filename, this.cache);

      // Try to load the cache, if it exists
      loadFile(filename);
    }
    else
    {
      // A registered map may have been created with other callbacks, so both are rebound before it
      // becomes the active map.
      cache.deleteCallback = deleteListener;
      cache.statusCallback = cacheListener;

      if (keepOldCacheLoaded)
      {
        if ((this.cache != null) && (cache != this.cache))
        {
          // The current map's entries are merged into the registered one, which then replaces it.
          cache.merge(this.cache);
        }
      }

      this.cache = cache;
    }

    // currentFile changes at once even while a load is still running; the loader's LOADED
    // broadcast is matched against this name.
    this.currentFile = filename;
  }

  /**
   * Example: an update at 1000 ms after a save at 900 ms gives true; a completed save at 1200 ms
   * then gives false until the next update.
   */
  private boolean isChanged()
  {
    return (lastUpdateTime > lastSavedTime);
  }

  /**
   * Saves whether or not anything changed, unlike saveIfChanged.
   */
  private void saveCache(String filename)
  {
    startSaver(filename, this.cache);
  }

  /**
   * Starts the loader with a plain startService, unlike the saver, and records loadingFile; a
   * request for the name already loading is dropped. Clearing queuedFile here keeps the saver
   * receiver from loading the same name a second time.
   */
  final void loadFile(String filename)
  {
    if ((filename != null) && (filename.length() > 0))
    {
      if (filename.equals(this.loadingFile) == false)
      {
        Intent i = new Intent(this, AudioCacheLoader.class);

        if (i != null)
        {
          i.putExtra("com.quavefen.rnaitdefaulter.extra.FILENAME", filename);
          this.loadingFile = filename;
          startService(i);

          if (filename.equals(this.queuedFile))
          {
            queuedFile = "";
          }

          i = null;
        }
      }
    }
  }

  /**
   * ArraySet keeps one copy of each key, so a key added twice still needs a single removal.
   */
  private void addPending(String filename)
  {
    if (pendingDownloads == null)
    {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(filename);
  }

  /**
   * Ends a counted request that starts no download: at zero the service saves and leaves the
   * foreground.
   */
  private void endRequest()
  {
    activeDownloads--;
    if (activeDownloads <= 0)
    {
      // Clamping keeps an extra end from leaving the count negative.
      activeDownloads = 0;

      saveIfChanged();

      // Passing true also removes the download notification.
      stopForeground(true);
    }
  }

  /**
   * Built once on the audio_cache channel created in onCreate and reused, so every notification
   * comes from the same builder and values set by one update stay until another overwrites them.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null)
    {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");

      notificationBuilder.setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Assigned in the constructor and attached to each map that becomes active, so status changes in
   * that map reach this service.
   */
  private CacheLoader.StatusListener cacheListener;

  /**
   * Like setStatus and setProgress, does nothing while there is no active map, as after onDestroy.
   */
  @Override
  public final void setDownloaded(String key, boolean downloaded)
  {
    if (cache != null)
    {
      cache.setDownloaded(key, downloaded);
    }
  }

  public final void setStatus(String key, CacheItem.CacheState status)
  {
    if (cache != null)
    {
      cache.setStatus(key, status);
    }
  }

  @Override
  public final void setProgress(String key, int percentDone)
  {
    if (cache != null)
    {
      cache.setProgress(key, percentDone);
    }
  }

  /**
   * Generic ERROR with an empty FILE extra and no message, for failures that are not tied to one
   * key.
   */
  final void broadcastError()
  {
    Intent i = new Intent();

    if (i != null)
    {
      i.setAction("com.quavefen.rnaitdefaulter.AudioCache.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.quavefen.rnaitdefaulter.extra.FILE", "");

      broadcastManager.sendBroadcast(i);

      i = null;
    }
  }

  /**
   * ERROR tied to one key or file name, carrying a readable message for listeners.
   */
  final void broadcastErrorFor(String filename, String throwableMessage)
  {
    Intent i = new Intent();

    if (i != null)
    {
      i.setAction("com.quavefen.rnaitdefaulter.AudioCache.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.quavefen.rnaitdefaulter.extra.ERROR_MESSAGE", throwableMessage);
      i.putExtra("com.quavefen.rnaitdefaulter.extra.FILE", filename);

      broadcastManager.sendBroadcast(i);

      i = null;
    }
  }

  /**
   * Sent after a plain load or a merge-and-delete load has changed the active map.
   */
  final void broadcastLoaded(String filename)
  {
    Intent i = new Intent();

    if (i != null)
    {
      i.setAction("com.quavefen.rnaitdefaulter.AudioCache.broadcast.LOADED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.quavefen.rnaitdefaulter.extra.FILENAME", filename);

      broadcastManager.sendBroadcast(i);

      i = null;
    }
  }

  final void broadcastCancelled(String filename)
  {
    Intent i = new Intent();

    if (i != null)
    {
      i.setAction("com.quavefen.rnaitdefaulter.AudioCache.broadcast.CANCELLED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.quavefen.rnaitdefaulter.extra.FILENAME", filename);

      broadcastManager.sendBroadcast(i);

      i = null;
    }
  }

  /**
   * The FROM_URI and TO_PATH extras carry the cache key and the local file path; broadcastDeleted
   * uses the same extras.
   */
  final void broadcastDownloaded(String fromUri, String toPath)
  {
    Intent i = new Intent();

    if (i != null)
    {
      i.setAction("com.quavefen.rnaitdefaulter.AudioCache.broadcast.DOWNLOADED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI", fromUri);
      i.putExtra("com.quavefen.rnaitdefaulter.extra.TO_PATH", toPath);

      broadcastManager.sendBroadcast(i);

      i = null;
    }
  }

  final void broadcastDeleted(String fromUri, String toPath)
  {
    Intent i = new Intent();

    if (i != null)
    {
      i.setAction("com.quavefen.rnaitdefaulter.AudioCache.broadcast.DELETED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI", fromUri);
      i.putExtra("com.quavefen.rnaitdefaulter.extra.TO_PATH", toPath);

      broadcastManager.sendBroadcast(i);

      i = null;
    }
  }

  /**
   * Needs a non-null name. Switching to the current name does nothing. With a current file, its
   * map is registered and saved, and the new map starts without the old entries; with no current
   * file the entries gathered so far are merged in; with no active map it switches without
   * merging.
   */
  public final void switchFile(String filename)
  {
    if (filename.length() > 0)
    {
      if (this.cache != null)
      {
        if (filename.equals(this.currentFile) == false)
        {
          if ((this.currentFile != null) && (this.currentFile.length() > 0))
          {
            // Registering keeps the outgoing map reachable by its name once this.cache points
            // elsewhere.
            registerCacheMap(this.currentFile, this.cache);

            // The save must start before switchCache, while this.cache is still the outgoing map,
            // because saveCache always saves this.cache.
            saveCache(this.currentFile);

            switchCache(filename, false);
          }
          else
          {
            switchCache(filename, true);
          }
        }
      }
      else
      {
        switchCache(filename, false);
      }
    }
  }

  /**
   * Returns false without any change when there is no map, key, network or cached entry. Otherwise
   * returns true: an existing file is deleted on a FileDeleteTask and the entry reset in its
   * callback; an entry whose file is gone is reset at once with no broadcast; an empty path
   * changes nothing.
   */
  public final boolean deleteCachedFile(final String key)
  {
    if ((this.cache != null) && (key != null) && (key.length() > 0) && (NetworkSettings.isAvailable()) && (this.cache.isCached(key)))
    {
      final String path = this.cache.getPath(key);

      if ((path != null) && (path.length() > 0))
      {
        File f = new File(path);

        if (f != null)
        {
          if (f.exists())
          {
            FileDeleteTask fileDeleteTask;

            fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override
              public final void onComplete(boolean success)
              {
                // The entry is reset only after a successful delete; on failure it still points at
                // the file.
                if (success)
                {
                  cache.setDownloaded(key, false);
                  cache.setStatus(key, CacheItem.CacheState.READY);

                  broadcastDeleted(key, path);
                }
                else
                {
                  broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                }
              }
            });

            fileDeleteTask.execute(path);

            fileDeleteTask = null;

            f = null;

            return true;
          }
          else
          {
            cache.setDownloaded(key, false);
            cache.setStatus(key, CacheItem.CacheState.READY);
          }

          f = null;
        }
      }

      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Falls back to CacheItem.empty() so callers need no null check when there is no active map.
   */
  public final CacheItem getItem(String key)
  {
    if (cache != null)
    {
      return cache.getItem(key);
    }
    else
    {
      return CacheItem.empty();
    }
  }

  /**
   * hasFile only asks whether the map has an entry for the key, while containsFile uses isCached,
   * the test download and deleteCachedFile rely on.
   */
  public final boolean hasFile(String key)
  {
    if (cache != null)
    {
      return cache.hasItem(key);
    }
    else
    {
      return false;
    }
  }

  public final boolean containsFile(String key)
  {
    if (cache != null)
    {
      return cache.isCached(key);
    }
    else
    {
      return false;
    }
  }

  /**
   * False when nothing is pending or the key is null.
   */
  final boolean isPending(String key)
  {
    return ((pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key)));
  }

  /**
   * Returns an empty string rather than null when there is no active map.
   */
  public final String getFilePath(String key)
  {
    if (cache != null)
    {
      return cache.getPath(key);
    }
    else
    {
      return "";
    }
  }

  /**
   * Downloads without overwrite or autoplay; the result is that of download.
   */
  public final boolean queueDownload(String key)
  {
    return download(key, false, false, null);
  }

  /**
   * A key already pending returns true and changes nothing. Otherwise the request is counted in
   * activeDownloads and the service enters the foreground before the cache and network checks. The
   * count drops on DOWNLOADED, CANCELLED or ERROR for pending keys, or at once when no download
   * starts, and at zero the service saves and leaves the foreground.
   */
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    if (isPending(fromUri) == false)
    {
      // The count rises and the service goes to the foreground before any check; each path below
      // either ends the request at once or leaves it to a later downloader or updater broadcast.
      NotificationCompat.Builder builder = getNotificationBuilder();

      Notification notification;

      notification = builder.setContentText("").build();
      activeDownloads++;

      startForeground(R.id.audio_download_notification, notification);

      notification = null;
      builder = null;

      if ((this.cache != null) && (fromUri != null) && (fromUri.length() > 0))
      {
        // Without overwrite, a cached entry whose file still exists ends with ALREADY_IN_CACHE and
        // status READY; a cached entry whose file is gone falls through to a fresh download.
        if ((overwrite == false) && (this.cache.isCached(fromUri)))
        {
          String path = this.cache.getPath(fromUri);

          if (new File(path).exists())
          {
            this.cache.setStatus(fromUri, CacheItem.CacheState.READY);

            Intent intent = new Intent();

            if (intent != null)
            {
              intent.setAction("com.quavefen.rnaitdefaulter.AudioCache.broadcast.ALREADY_IN_CACHE");
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.putExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI", fromUri);
              intent.putExtra("com.quavefen.rnaitdefaulter.extra.TO_PATH", path);

              broadcastManager.sendBroadcast(intent);

              intent = null;
            }

            endRequest();

            return true;
          }
        }

        // With no network the code falls through to endRequest and returns false, and the entry
        // status is left unchanged.
        if (NetworkSettings.isAvailable())
        {
          this.cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

          String path = this.cache.getDirectory();
          File savePath = new File(path);
          // An existing directory is fine here; the result of mkdirs is not checked.
          savePath.mkdirs();

          // The new target path is stored in the map first and read back for the TO_PATH extra.
          String toPath = this.cache.createPath(fromUri);
          this.cache.setPath(fromUri, toPath);

          Intent intent = new Intent(this, FileDownloader.class);

          if (intent != null)
          {
            intent.putExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI", fromUri);
            intent.putExtra("com.quavefen.rnaitdefaulter.extra.TO_PATH", this.cache.getPath(fromUri));
            intent.putExtra("com.quavefen.rnaitdefaulter.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.quavefen.rnaitdefaulter.extra.AUTOPLAY", autoplay);
            // The current file name lets the receivers tell downloads for the active map from ones
            // started under an earlier map.
            intent.putExtra("com.quavefen.rnaitdefaulter.extra.AUDIO_CACHE_FILENAME", this.currentFile);

            intent.putExtra("com.quavefen.rnaitdefaulter.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
            {
              intent.putExtra("com.quavefen.rnaitdefaulter.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            // The downloader always receives false here; the overwrite argument only skips the
            // already-cached check above.
            intent.putExtra("com.quavefen.rnaitdefaulter.extra.OVERWRITE", false);

            ArrayList<String> unacceptableTypes = new ArrayList<String>();

            if (unacceptableTypes != null)
            {
              unacceptableTypes.add("text/html");

              intent.putStringArrayListExtra("com.quavefen.rnaitdefaulter.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

              unacceptableTypes = null;
            }

            startService(intent);

            intent = null;

            // The key becomes pending only after the downloader starts, so its later DOWNLOADED,
            // CANCELLED or ERROR broadcast lowers the count.
            addPending(fromUri);

            return true;
          }
        }
      }
    }
    else
    {
      return true;
    }

    // Reached when there is no map, no key or no network; the counted request ends here.
    endRequest();

    return false;
  }


  /**
   * Sends CANCEL only for a key in QUEUED or DOWNLOADING state; the count is lowered later by the
   * downloader's CANCELLED broadcast, not here.
   */
  public final void cancelDownload(String fromUri)
  {
    if ((this.cache != null) && (fromUri != null) && (fromUri.length() > 0))
    {
      CacheItem.CacheState status = this.cache.getStatus(fromUri);

      if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING))
      {
        Intent intent = new Intent("com.quavefen.rnaitdefaulter.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

        if (intent != null)
        {
          intent.putExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI", fromUri);
          intent.putExtra("com.quavefen.rnaitdefaulter.extra.TIMESTAMP", System.currentTimeMillis());
          intent.putExtra("com.quavefen.rnaitdefaulter.extra.AUDIO_CACHE_FILENAME", this.currentFile);

          startService(intent);

          intent = null;
        }
      }
    }
  }

  /**
   * Needs a non-null name. Names flagged by markNotFound and the current file are skipped;
   * otherwise the loader loads the file with MERGE_AND_DELETE, and the LOADED handler merges it
   * into the active map, deletes the file and flags the name.
   */
  public final void mergeCache(String filename)
  {
    if (filename.length() > 0)
    {
      boolean notFound = false;

      if (filename.length() > 0)
      {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (prefs != null)
        {
          notFound = prefs.getBoolean("notfound_" + filename, false);

          prefs = null;
        }
      }

      // Only look for filename books that exist.
      if ((notFound == false) && (filename.equals(this.currentFile) == false))
      {
        Intent i = new Intent(this, AudioCacheLoader.class);

        if (i != null)
        {
          i.putExtra("com.quavefen.rnaitdefaulter.extra.FILENAME", filename);
          i.putExtra("com.quavefen.rnaitdefaulter.extra.MERGE_AND_DELETE", true);
          startService(i);

          i = null;
        }
      }
    }
  }

  /**
   * Handles the downloader's five broadcasts. A broadcast counts as current when its
   * AUDIO_CACHE_FILENAME equals currentFile; otherwise it is still applied to the active map when
   * that map already has the key.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    public FileDownloaderReceiver() { super(); }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      String cacheKey = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.AUDIO_CACHE_FILENAME");

      final boolean isCurrentFile;

      if ((cacheKey != null) && (cacheKey.equals(currentFile)))
      {
        isCurrentFile = true;
      }
      else
      {
        isCurrentFile = false;
      }

      if ("com.quavefen.rnaitdefaulter.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0))
        {
          // Adding the key keeps it pending, so its later DOWNLOADED, CANCELLED or ERROR broadcast
          // is matched through isPending.
          if ((isCurrentFile) || (cache.hasItem(fromUri)))
          {
            String toPath = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.TO_PATH");

            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
            addPending(fromUri);

            Intent i = new Intent();

            i.setAction("com.quavefen.rnaitdefaulter.AudioCache.broadcast.DOWNLOADING");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI", fromUri);
            i.putExtra("com.quavefen.rnaitdefaulter.extra.TO_PATH", toPath);

            broadcastManager.sendBroadcast(i);
          }
        }
      }

      if ("com.quavefen.rnaitdefaulter.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if ((isCurrentFile) || (cache.hasItem(fromUri)))
          {
            String toPath = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.TO_PATH");

            cache.setDownloaded(fromUri, true);
            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

            // Autoplay fires here only when the active map takes the download.
            if (intent.getBooleanExtra("com.quavefen.rnaitdefaulter.extra.AUTOPLAY", false) == true)
            {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavefen.rnaitdefaulter.extra.AUTOPLAY_INTENT");

              if (autoplayIntent != null)
              {
                try
                {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                }
              }
            }

            // pending is read before the key is removed below, since isPending would be false
            // afterwards.
            boolean pending = ((isCurrentFile) || (isPending(fromUri)));

            if (pendingDownloads != null)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(fromUri, toPath);

            // A key matched only through hasItem and never pending leaves the count unchanged.
            if (pending)
            {
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;

                saveIfChanged();

                stopForeground(true);
              }
            }
          }

          // Downloads for another cache file are recorded by the updater service
          if (isCurrentFile == false)
          {
            String toPath = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.TO_PATH");

            // No update is sent unless the cache file name, key and path are all non-empty.
            if ((cacheKey != null) && (cacheKey.isEmpty() == false) && (fromUri != null) && (fromUri.isEmpty() == false) && (toPath != null) && (toPath.isEmpty() == false))
            {
              Intent i = new Intent("com.quavefen.rnaitdefaulter.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

              if (i != null)
              {
                if (intent != null)
                {
                  // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied to
                  // the updater. The updater's SAVED broadcast then fires autoplay, unless it was
                  // fired above for a key the active map holds, and lowers activeDownloads in
                  // AudioCacheUpdaterReceiver. KEY and PATH are set after the copy so they take
                  // precedence.
                  i.putExtras(intent.getExtras());
                  if (cache.hasItem(fromUri))
                  {
                    i.removeExtra("com.quavefen.rnaitdefaulter.extra.AUTOPLAY");
                  }
                }

                i.putExtra("com.quavefen.rnaitdefaulter.extra.AUDIO_CACHE_FILENAME", cacheKey);
                i.putExtra("com.quavefen.rnaitdefaulter.extra.KEY", fromUri);
                i.putExtra("com.quavefen.rnaitdefaulter.extra.PATH", toPath);

                // Started as a foreground service so it can run on Android O and later even while
                // the app is in the background.
                ContextCompat.startForegroundService(AudioCacheService.this, i);

                i = null;
              }
            }
          }
        }
      }

      // Progress only updates the notification; the map's progress is not set here.
      if ("com.quavefen.rnaitdefaulter.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromUri = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if ((isCurrentFile) || (cache.hasItem(fromUri)))
          {
            long progressBytes = intent.getLongExtra("com.quavefen.rnaitdefaulter.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.quavefen.rnaitdefaulter.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.TO_PATH");

            String filename = "";

            if (toPath != null)
            {
              // The shown name is the text after the last forward slash, or after the last
              // backslash when there is none; for example "/data/cache/a.mp3" shows "a.mp3", and a
              // path with neither is shown whole.
              int index = toPath.lastIndexOf('/');

              if (index < 0)
              {
                index = toPath.lastIndexOf('\\');
              }

              if (index >= 0)
              {
                filename = toPath.substring(index + 1);
              }
              else
              {
                filename = toPath;
              }
            }

            // Both byte counts are cast to int for setProgress; missing extras default to 0.
            Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)totalBytes, (int)progressBytes, false).build();

            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      // Any matched key gets status CANCELLED, but the count drops only when the broadcast is for
      // the current file or the key is pending.
      if ("com.quavefen.rnaitdefaulter.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if ((isCurrentFile) || (cache.hasItem(fromUri)))
          {
            cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

            if ((isCurrentFile == true) || (isPending(fromUri)))
            {
              if (pendingDownloads != null)
              {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                {
                  pendingDownloads = null;
                }
              }

              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;

                saveIfChanged();

                stopForeground(true);
              }
            }
          }
        }
      }

      // A downloader message is forwarded with the key as FILE; without a message the generic
      // ERROR is sent. The count is handled as for CANCELLED.
      if ("com.quavefen.rnaitdefaulter.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if ((isCurrentFile) || (cache.hasItem(fromUri)))
          {
            cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

            String errorMessage = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.ERROR_MESSAGE");

            if ((errorMessage != null) && (errorMessage.length() > 0))
            {
              Intent i = new Intent();

              i.setAction("com.quavefen.rnaitdefaulter.AudioCache.broadcast.ERROR");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              i.putExtra("com.quavefen.rnaitdefaulter.extra.ERROR_MESSAGE", errorMessage);
              i.putExtra("com.quavefen.rnaitdefaulter.extra.FILE", fromUri);

              broadcastManager.sendBroadcast(i);
            }
            else
            {
              broadcastError();
            }

            if ((isCurrentFile == true) || (isPending(fromUri)))
            {
              if (pendingDownloads != null)
              {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                {
                  pendingDownloads = null;
                }
              }

              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;

                saveIfChanged();

                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Ignores broadcasts for any name but savingFile. Each of SAVED, CANCELLED and ERROR clears
   * savingFile so the next save can start, then loads queuedFile if one is set.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver() { super(); }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if ("com.quavefen.rnaitdefaulter.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String filename = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FILENAME");

        if ((filename != null) && (filename.equals(savingFile)))
        {
          // Only SAVED stamps lastSavedTime, so after a cancelled or failed save isChanged stays
          // true and the next saveIfChanged tries again.
          lastSavedTime = System.currentTimeMillis();

          Intent i = new Intent();

          if (i != null)
          {
            i.setAction("com.quavefen.rnaitdefaulter.AudioCache.broadcast.SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.quavefen.rnaitdefaulter.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(i);

            i = null;
          }

          savingFile = "";

          if ((queuedFile != null) && (queuedFile.length() > 0))
          {
            loadFile(queuedFile);

            // loadFile already clears queuedFile when it starts; this also clears it when that
            // load was skipped because the same name was already loading.
            queuedFile = "";
          }
        }
      }

      if ("com.quavefen.rnaitdefaulter.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FILENAME");

        if ((filename != null) && (filename.equals(savingFile)))
        {
          broadcastCancelled(filename);

          savingFile = "";

          if ((queuedFile != null) && (queuedFile.length() > 0))
          {
            loadFile(queuedFile);

            queuedFile = "";
          }
        }
      }

      if ("com.quavefen.rnaitdefaulter.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FILENAME");

        if ((filename != null) && (filename.equals(savingFile)))
        {
          broadcastError();

          savingFile = "";

          if ((queuedFile != null) && (queuedFile.length() > 0))
          {
            loadFile(queuedFile);

            queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles the loader's broadcasts for both plain loads and merge-and-delete loads; the
   * MERGE_AND_DELETE extra, copied back from the request, selects the path.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    public AudioCacheLoaderReceiver() { super(); }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if ("com.quavefen.rnaitdefaulter.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FILENAME");

        if ((filename != null) && (filename.length() > 0))
        {
          if (intent.getBooleanExtra("com.quavefen.rnaitdefaulter.extra.MERGE_AND_DELETE", false) == true)
          {
            boolean notifyChange = false;

            // Make sure it isn't our current file
            if (filename.equals(currentFile) == false)
            {
              // When no map is registered under the name, nothing changes and no LOADED is sent.
              final AudioCacheMap cache = findCacheMap(filename);

              if (cache != null)
              {
                cache.deleteCallback = deleteListener;
                cache.statusCallback = cacheListener;

                if ((cache != AudioCacheService.this.cache) && (AudioCacheService.this.cache != null))
                {
                  // The active map's entries are merged into the loaded map, which then becomes
                  // the active map and is registered under currentFile.
                  cache.merge(AudioCacheService.this.cache);
                }

                AudioCacheService.this.cache = cache;

                registerCacheMap(currentFile, AudioCacheService.this.cache);

                // getFileStreamPath resolves the name in the app's private files directory; the
                // file is deleted in the background and the result ignored.
                File f = getFileStreamPath(filename);

                if (f != null)
                {
                  final String path = f.getAbsolutePath();

                  if (f.exists())
                  {
                    FileDeleteTask fileDeleteTask;

                    fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                      @Override
                      public final void onComplete(boolean success)
                      {
                        // Do Nothing Callback
                      }
                    });

                    fileDeleteTask.execute(path);

                    fileDeleteTask = null;
                  }

                  f = null;
                }

                // Flagging the name keeps mergeCache from loading it again.
                markNotFound(AudioCacheService.this, filename);

                if (AudioCacheService.cacheMaps != null)
                {
                  // The registry entry for the merged name is dropped, since its map now lives
                  // under currentFile.
                  cacheMaps.remove(filename);
                }

                notifyChange = true;
              }
            }

            if (notifyChange)
            {
              // The stamp makes the merged entries due for the next saveIfChanged.
              lastUpdateTime = System.currentTimeMillis();

              broadcastLoaded(filename);
            }
          }
          else
          {
            // A plain load is applied only when it is for currentFile; a load for a name already
            // switched away from is ignored.
            if (filename.equals(currentFile))
            {
              // switchCache finds the map registered under the name and merges the active entries
              // into it when it differs from the active map; with no map registered it creates one
              // and starts another load.
              switchCache(filename, true);

              if (filename.equals(queuedFile))
              {
                queuedFile = "";
              }

              lastUpdateTime = System.currentTimeMillis();

              broadcastLoaded(filename);

              loadingFile = "";
            }
          }
        }
      }

      if ("com.quavefen.rnaitdefaulter.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FILENAME");

        // Only the load in flight is reported, and clearing loadingFile lets the same name be
        // loaded again.
        if ((filename != null) && (filename.equals(loadingFile)))
        {
          broadcastCancelled(filename);

          loadingFile = "";
        }
      }

      if ("com.quavefen.rnaitdefaulter.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String filename = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FILENAME");

        // For a merge request the missing name is flagged so mergeCache skips it later; for a
        // plain load of the name in flight a generic ERROR is sent.
        if (intent.getBooleanExtra("com.quavefen.rnaitdefaulter.extra.MERGE_AND_DELETE", false) == true)
        {
          markNotFound(AudioCacheService.this, filename);
        }
        else
        {
          if ((filename != null) && (filename.equals(loadingFile)))
          {
            broadcastError();

            loadingFile = "";
          }
        }
      }

      if ("com.quavefen.rnaitdefaulter.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FILENAME");

        // Errors of merge requests are dropped without flagging the name, so mergeCache may try it
        // again.
        if (intent.getBooleanExtra("com.quavefen.rnaitdefaulter.extra.MERGE_AND_DELETE", false) == false)
        {
          if ((filename != null) && (filename.equals(loadingFile)))
          {
            broadcastError();

            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles the updater's results for downloads recorded under another cache file. SAVED fires
   * autoplay when the flag came through and broadcasts DOWNLOADED, lowering the count only for a
   * pending key; CANCELLED and ERROR lower the count for a pending key and broadcast nothing.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    public AudioCacheUpdaterReceiver() { super(); }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if ("com.quavefen.rnaitdefaulter.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String key = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.KEY");

        if ((key != null) && (key.length() > 0))
        {
          String path = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.PATH");

          if (intent.getBooleanExtra("com.quavefen.rnaitdefaulter.extra.AUTOPLAY", false) == true)
          {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavefen.rnaitdefaulter.extra.AUTOPLAY_INTENT");

            if (autoplayIntent != null)
            {
              try
              {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException e)
              {
              }
            }
          }

          if (isPending(key))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(key, path);

            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
          else
          {
            broadcastDownloaded(key, path);
          }
        }
      }

      if ("com.quavefen.rnaitdefaulter.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String key = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.KEY");

        if ((key != null) && (key.length() > 0))
        {
          if (isPending(key))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      }

      if ("com.quavefen.rnaitdefaulter.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String key = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.KEY");

        if ((key != null) && (key.length() > 0))
        {
          if (isPending(key))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      }
    }
  }

  // Service
  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true asks the system to call onRebind when clients bind again after all have
    // unbound.
    return (true);
  }

  // Service
  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind returns a new AudioServiceBinder wrapping this service.
    return new AudioServiceBinder<>(this);
  }

  // Service
  @Override
  public void onCreate()
  {
    // Sets up the broadcast manager and notification channel, makes sure an active map with the
    // status listener exists, and registers the four receivers; the null checks keep each receiver
    // from being registered twice.
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O; this one uses the builder's audio_cache id,
    // low importance, is hidden on the lock screen and has no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

      chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      chan.setShowBadge(false);
      chan.enableLights(false);
      chan.enableVibration(false);

      notificationManager.createNotificationChannel(chan);
    }

    // Replace a missing cache or the shared empty placeholder
    if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY))
    {
      this.cache = new AudioCacheMap(deleteListener);
    }

    // Make sure we get callbacks
    this.cache.statusCallback = cacheListener;

    if (downloaderReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.quavefen.rnaitdefaulter.FileDownloader.broadcast.DOWNLOADED");

      intentFilter.addAction("com.quavefen.rnaitdefaulter.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.quavefen.rnaitdefaulter.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.quavefen.rnaitdefaulter.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.quavefen.rnaitdefaulter.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();

      if (downloaderReceiver != null)
      {
        broadcastManager.registerReceiver(downloaderReceiver, intentFilter);

        intentFilter = null;
      }
    }

    if (saverReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.quavefen.rnaitdefaulter.AudioCacheSaver.broadcast.SAVED");

      intentFilter.addAction("com.quavefen.rnaitdefaulter.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.quavefen.rnaitdefaulter.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();

      if (saverReceiver != null)
      {
        broadcastManager.registerReceiver(saverReceiver, intentFilter);

        // Resetting savingFile means no earlier name blocks the first save.
        savingFile = "";

        intentFilter = null;
      }
    }

    if (loaderReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.quavefen.rnaitdefaulter.AudioCacheLoader.broadcast.LOADED");

      intentFilter.addAction("com.quavefen.rnaitdefaulter.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.quavefen.rnaitdefaulter.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.quavefen.rnaitdefaulter.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();

      if (loaderReceiver != null)
      {
        broadcastManager.registerReceiver(loaderReceiver, intentFilter);

        // Resetting loadingFile means no earlier name blocks the first load.
        loadingFile = "";

        intentFilter = null;
      }
    }

    if (updaterReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.quavefen.rnaitdefaulter.AudioCacheUpdater.broadcast.SAVED");

      intentFilter.addAction("com.quavefen.rnaitdefaulter.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.quavefen.rnaitdefaulter.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();

      if (updaterReceiver != null)
      {
        broadcastManager.registerReceiver(updaterReceiver, intentFilter);

        intentFilter = null;
      }
    }
  }

  // Service
  @Override
  // This is run at the beginning of every operation that uses context.startService
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Needs a non-null intent with an action. START only keeps the service running; SAVE_CACHE and
    // LOAD_CACHE fall back to currentFile when no name is given, SET_ITEM is ignored, and DOWNLOAD
    // and DELETE pass the URI on.
    final String starterAction = intent.getAction();

    if (starterAction.equals("com.quavefen.rnaitdefaulter.AudioCache.action.START") == false)
    {
      if (starterAction.equals("com.quavefen.rnaitdefaulter.AudioCache.action.SAVE_CACHE"))
      {
        String filename = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FILENAME");

        if ((filename == null) || (filename.length() == 0))
        {
          // Use current
          if ((currentFile != null) && (currentFile.length() > 0))
          {
            filename = currentFile;
          }
        }

        // With ONLY_IF_CHANGED false or missing, the save runs even when nothing changed.
        boolean onlyIfChanged = intent.getBooleanExtra("com.quavefen.rnaitdefaulter.extra.ONLY_IF_CHANGED", false);

        if ((onlyIfChanged == false) || (isChanged()))
        {
          saveCache(filename);
        }
      }
      else if (starterAction.equals("com.quavefen.rnaitdefaulter.AudioCache.action.LOAD_CACHE"))
      {
        String filename = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FILENAME");

        if ((filename == null) || (filename.length() == 0))
        {
          // Use current
          if ((currentFile != null) && (currentFile.length() > 0))
          {
            filename = currentFile;
          }
        }

        loadFile(filename);
      }
      else if (starterAction.equals("com.quavefen.rnaitdefaulter.AudioCache.action.SET_ITEM"))
      {
        // Do Nothing
      }
      else if (starterAction.equals("com.quavefen.rnaitdefaulter.AudioCache.action.DOWNLOAD"))
      {
        String fromUri = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI");

        download(fromUri, intent.getBooleanExtra("com.quavefen.rnaitdefaulter.extra.OVERWRITE", false), intent.getBooleanExtra("com.quavefen.rnaitdefaulter.extra.AUTOPLAY", false), intent.getParcelableExtra("com.quavefen.rnaitdefaulter.extra.AUTOPLAY_INTENT"));
      }
      else if (starterAction.equals("com.quavefen.rnaitdefaulter.AudioCache.action.DELETE"))
      {
        String fromUri = intent.getStringExtra("com.quavefen.rnaitdefaulter.extra.FROM_URI");

        deleteCachedFile(fromUri);
      }
    }

    // START_NOT_STICKY tells the system not to recreate the service after killing it unless new
    // start intents are waiting.
    return Service.START_NOT_STICKY;
  }

  // Service
  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  // Service
  @Override
  public void onDestroy()
  {
    // Receivers are unregistered first, so no saver, loader, downloader or updater result reaches
    // this instance while it shuts down.
    if (downloaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(downloaderReceiver);

      downloaderReceiver = null;
    }

    if (saverReceiver != null)
    {
      broadcastManager.unregisterReceiver(saverReceiver);

      saverReceiver = null;

      savingFile = "";
    }

    if (loaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(loaderReceiver);

      loaderReceiver = null;

      loadingFile = "";
    }

    if (updaterReceiver != null)
    {
      broadcastManager.unregisterReceiver(updaterReceiver);

      updaterReceiver = null;
    }

    // This last save starts after the saver receiver is gone, so its SAVED broadcast is not
    // handled here.
    saveIfChanged();

    if (this.cache != null)
    {
      // Clearing both callbacks keeps the map, which may stay in the static registry, from calling
      // into this destroyed service.
      this.cache.statusCallback = null;
      this.cache.deleteCallback = null;
    }
    this.cache = null;

    super.onDestroy();
  }

  // Service
  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }
}
