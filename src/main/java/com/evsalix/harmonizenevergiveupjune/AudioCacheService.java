/*
 * Keeps a map of audio items keyed by source URI, downloads them through FileDownloader, and
 * stores or reloads that map through the AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services, reporting each outcome as a local broadcast. Requests come in through the
 * AudioCacheApi methods on the bound binder, or as actions in onStartCommand. enqueueDownload
 * marks a key pending, raises activeDownloads and puts the service in the foreground. The four
 * receivers registered in onCreate turn helper results into map updates and re-broadcasts, and the
 * last finished download saves the map if it changed and leaves the foreground. Maps pass to the
 * helper services by name through the static cacheMap, and savingFile, loadingFile and
 * queuedFilename keep one save and one load in flight.
 */
package com.evsalix.harmonizenevergiveupjune;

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
 * Every receiver is registered with LocalBroadcastManager, which delivers on the main thread, so
 * the receivers and the state they touch see one callback at a time.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
  /**
   * Name of the cache file that the live map belongs to. Each download is tagged with it as
   * AUDIO_CACHE_FILENAME, so the downloader receiver can tell whether a result belongs to the live
   * map.
   */
  String currentFilename = "";

  LocalBroadcastManager localBroadcastManager;

  private AudioCacheSaverReceiver saverReceiver;

  private AudioCacheLoaderReceiver loaderReceiver;

  private FileDownloaderReceiver downloaderReceiver;

  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Process-wide registry from cache-file name to map, created lazily by putCacheMap. startSaving
   * registers a map here before starting the saver, which is handed only the filename.
   */
  private static Map<String, AudioCacheMap> cacheMap;

  /**
   * Set when the saver reports SAVED for the file in savingFile. hasChanged compares it with
   * lastChangeTime.
   */
  private long lastSaveTime;

  /**
   * Stamped by every status change and by each accepted load, so a later saveCurrent sees unsaved
   * work.
   */
  private long lastChangeTime;

  /**
   * Name of the save in flight, or empty. Only results carrying this name are acted on, and
   * startSaving will not start a second save under the same name.
   */
  private String savingFile;

  /**
   * Name of the load in flight, or empty. Loader results for other names are ignored, except merge
   * loads.
   */
  private String loadingFile;

  /**
   * When non-empty, this file is loaded as soon as the current save reports any outcome, so a load
   * never overlaps that save.
   */
  private String queuedFilename = "";

  private NotificationCompat.Builder notificationBuilder;

  private NotificationManager notificationManager;

  /**
   * Number of downloads counted as started. Each terminal result for a pending key lowers it, and
   * reaching zero saves the map and drops the foreground notification. It is clamped at zero.
   */
  private int activeDownloads;

  /**
   * Keys with a download in flight. It is null rather than empty after the last removal, which is
   * why isPending checks for null.
   */
  private Set<String> pendingDownloads;

  private AudioCacheApi.StatusListener listener;

  /**
   * A null or empty filename is ignored. A null map removes the entry, so passing null unregisters
   * a file.
   */
  public static void putCacheMap(String filename, AudioCacheMap map)
  {
    if (filename != null && filename.length() > 0)
    {
      if (cacheMap == null)
        cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
      if (cacheMap != null)
      {
        if (map != null)
          cacheMap.put(filename, map);
        else
          cacheMap.remove(filename);
      }
    }
  }

  /**
   * Returns null for an empty name, when no map was ever registered, or when nothing is stored
   * under that name.
   */
  public static AudioCacheMap getCacheMap(String filename)
  {
    AudioCacheMap out = null;
    if (filename != null && filename.length() > 0)
    {
      if (cacheMap != null)
        out = cacheMap.get(filename);
    }
    return out;
  }

  /**
   * Turns the map's own file-deletion reports into DELETED broadcasts, or into an ERROR broadcast
   * that carries the localized message.
   */
  private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback()
  {
    @Override
    public void onFileDeleted(String fromUri, String toPath, boolean okay)
    {
      if (okay)
      {
        broadcastDeleted(fromUri, toPath);
      }
      else
      {
        broadcastErrorMessage(fromUri,
            getString(R.string.unable_to_delete_file, toPath));
      }
    }
  };

  /**
   * The live map. setCurrentFile and merge loads replace it, and onDestroy sets it to null, which
   * is why the API methods check it.
   */
  AudioCacheMap cache = new AudioCacheMap(mapCallback);

  /**
   * Attached to the live map. Each status change stamps lastChangeTime so the next saveCurrent
   * writes the map, then broadcasts the state by its enum name together with the URI, then
   * forwards to the optional external listener.
   */
  private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
  {
    @Override
    public void onStatusChanged(String fromUri, CacheItem.CacheState state)
    {
      lastChangeTime = System.currentTimeMillis();
      Intent i = new Intent();
      i.setAction("com.evsalix.harmonizenevergiveupjune.AudioCache.broadcast.STATUS_CHANGE");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.evsalix.harmonizenevergiveupjune.extra.STATUS",
          state.name());
      i.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FILE", fromUri);
      localBroadcastManager.sendBroadcast(i);
      if (listener != null)
      {
        listener.onStatusChanged(fromUri, state);
      }
    }
  };

  /**
   * Reads the flag that markNotFound writes. The name must not be null, because length() is called
   * on it directly. An empty name, or a name that was never flagged, gives false.
   */
  static boolean wasNotFound(Context context, String filename)
  {
    boolean out = false;
    if (filename.length() > 0)
    {
      SharedPreferences p = context.getSharedPreferences(
          "AudioCacheService", Context.MODE_PRIVATE);
      if (p != null)
      {
        out = p.getBoolean("notfound_" + filename, false);
      }
    }
    return out;
  }

  /**
   * Stores true under "notfound_" plus the name, so "old" becomes "notfound_old". apply writes to
   * disk asynchronously, but a later read in this process already sees the value.
   */
  private static void markNotFound(Context context, String filename)
  {
    if (filename != null && filename.length() > 0)
    {
      SharedPreferences p = context.getSharedPreferences(
          "AudioCacheService", Context.MODE_PRIVATE);
      if (p != null)
      {
        SharedPreferences.Editor e = p.edit();
        if (e != null)
        {
          e.putBoolean("notfound_" + filename, true);
          e.apply();
        }
      }
    }
  }

  // AudioCacheApi implementation
  @Override
  public final boolean download(String fromUri)
  {
    // A plain download: no overwrite, no autoplay and no play intent.
    return enqueueDownload(fromUri, false, false, null);
  }

  /**
   * Returns true if the key is already pending, already cached on disk, or a download was started.
   * It returns false for an empty key or when caching is off. The counter and the foreground
   * notification are taken only when a download is started.
   */
  @Override
  public final boolean enqueueDownload(String fromUri, boolean overwrite,
                                 boolean autoPlay, PendingIntent playIntent)
  {
    // Checking pending first stops a duplicate request from starting a second download or raising
    // activeDownloads twice.
    if (isPending(fromUri))
      return true;
    boolean out = false;
    if (cache != null)
    {
      if (fromUri != null && fromUri.length() > 0)
      {
        // A cached entry counts only if its file still exists. When the file is gone, the code
        // falls through and downloads again.
        if (!overwrite && cache.isCached(fromUri))
        {
          String path = cache.getPath(fromUri);
          File f = new File(path);
          if (f.exists())
          {
            // Marking the item READY fires the status listener, and ALREADY_IN_CACHE then tells
            // clients where the file is.
            cache.setStatus(fromUri, CacheItem.CacheState.READY);
            Intent i = new Intent();
            i.setAction(
                "com.evsalix.harmonizenevergiveupjune.AudioCache.broadcast.ALREADY_IN_CACHE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(
                "com.evsalix.harmonizenevergiveupjune.extra.FROM_URI",
                fromUri);
            i.putExtra(
                "com.evsalix.harmonizenevergiveupjune.extra.TO_PATH",
                path);
            localBroadcastManager.sendBroadcast(i);
            out = true;
            return out;
          }
        }
        // With caching disabled, nothing is queued and the result is false.
        if (CachePrefs.isCacheEnabled())
        {
          Notification n = getNotificationBuilder()
              .setContentText("")
              .build();
          // The counter goes up before startForeground. Each start here is matched by one
          // decrement in a downloader or updater result receiver.
          activeDownloads++;
          startForeground(R.id.audio_download_notification, n);
          cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
          File d = new File(cache.getDirectory());
          d.mkdirs();
          // The new filename is stored before getPath is read below, so TO_PATH points at the
          // fresh name.
          String filename = cache.newFilename(fromUri);
          cache.setFilename(fromUri, filename);
          final Intent downloadIntent = new Intent(this, FileDownloader.class);
          downloadIntent.putExtra(
              "com.evsalix.harmonizenevergiveupjune.extra.FROM_URI",
              fromUri);
          downloadIntent.putExtra(
              "com.evsalix.harmonizenevergiveupjune.extra.TO_PATH",
              cache.getPath(fromUri));
          downloadIntent
              .putExtra(
                  "com.evsalix.harmonizenevergiveupjune.extra.ACCEPT_HEADER",
                  "audio/*");
          downloadIntent
              .putExtra(
                  "com.evsalix.harmonizenevergiveupjune.extra.AUTOPLAY",
                  autoPlay);
          // Tags the download with the live cache file. A result arriving after the current file
          // has changed is routed to the updater instead.
          downloadIntent
              .putExtra(
                  "com.evsalix.harmonizenevergiveupjune.extra.AUDIO_CACHE_FILENAME",
                  currentFilename);
          downloadIntent
              .putExtra(
                  "com.evsalix.harmonizenevergiveupjune.extra.TIMESTAMP",
                  System.currentTimeMillis());
          if (playIntent != null)
          {
            downloadIntent.putExtra(
                "com.evsalix.harmonizenevergiveupjune.extra.AUTOPLAY_INTENT",
                playIntent);
          }
          // The downloader always gets OVERWRITE false. The overwrite argument only skips the
          // cached-file shortcut above.
          downloadIntent.putExtra(
              "com.evsalix.harmonizenevergiveupjune.extra.OVERWRITE",
              false);
          // reject HTML pages served in place of audio
          ArrayList<String> mimeTypes = new ArrayList<>();
          mimeTypes.add("text/html");
          downloadIntent
              .putStringArrayListExtra(
                  "com.evsalix.harmonizenevergiveupjune.extra.UNACCEPTABLE_MIME_TYPES",
                  mimeTypes);
          // The key is added to pending after the service start. The downloader's broadcasts
          // arrive later on the main thread and find it there.
          startService(downloadIntent);
          addPending(fromUri);
          out = true;
        }
      }
    }
    return out;
  }

  @Override
  public final boolean deleteItem(final String fromUri)
  {
    // Returns true when an async delete was started, when the file was already missing, or when
    // the item has no path. Returns false when the key is empty, caching is off, or the item isn't
    // cached.
    boolean out = false;
    if (cache != null)
    {
      if (fromUri != null && fromUri.length() > 0)
      {
        if (CachePrefs.isCacheEnabled())
        {
          if (cache.isCached(fromUri))
          {
            final String toPath = cache.getPath(fromUri);
            if (toPath != null && toPath.length() > 0)
            {
              File f = new File(toPath);
              if (f.exists())
              {
                // Deletion runs in a DeleteFileTask. Its callback clears the downloaded flag and
                // sets READY only after a successful delete, and reports failure as an ERROR
                // broadcast with the path.
                DeleteFileTask task = new DeleteFileTask(
                    new DeleteFileTask.DeleteCallback()
                    {
                      @Override
                      public void onDeleted(boolean okay)
                      {
                        if (okay)
                        {
                          cache.setDownloaded(fromUri, false);
                          cache.setStatus(fromUri,
                              CacheItem.CacheState.READY);
                          broadcastDeleted(fromUri, toPath);
                        }
                        else
                        {
                          broadcastErrorMessage(fromUri,
                              getString(
                                  R.string.unable_to_delete_file,
                                  toPath));
                        }
                      }
                    });
                task.execute(toPath);
                out = true;
              }
              else
              {
                // If the file is already missing, the entry is reset right away and no DELETED
                // broadcast is sent.
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri,
                    CacheItem.CacheState.READY);
                out = true;
              }
            }
            else
            {
              out = true;
            }
          }
        }
      }
    }
    return out;
  }

  @Override
  public final boolean hasItem(String fromUri)
  {
    // These pass-throughs answer with defaults when the map is gone (after onDestroy): false, an
    // empty path, or CacheItem.empty().
    boolean out = false;
    if (cache != null)
    {
      out = cache.hasItem(fromUri);
    }
    return out;
  }

  @Override
  public final void setItemStatus(String fromUri, CacheItem.CacheState status)
  {
    if (cache != null)
    {
      cache.setStatus(fromUri, status);
    }
  }

  @Override
  public final void setItemPinned(String fromUri, boolean pinned)
  {
    if (cache != null)
      cache.setDownloaded(fromUri, pinned);
  }

  @Override
  public final boolean isCached(String fromUri)
  {
    boolean out = false;
    if (cache != null)
    {
      out = cache.isCached(fromUri);
    }
    return out;
  }

  @Override
  public final String getItemPath(String fromUri)
  {
    String out = "";
    if (cache != null)
    {
      out = cache.getPath(fromUri);
    }
    return out;
  }

  @Override
  public final CacheItem getItem(String fromUri)
  {
    CacheItem out;
    if (cache != null)
    {
      out = cache.getItem(fromUri);
    }
    else
    {
      out = CacheItem.empty();
    }
    return out;
  }

  @Override
  public final void setItemProgress(String fromUri, int progress)
  {
    if (cache != null)
    {
      cache.setProgress(fromUri, progress);
    }
  }

  /**
   * The set is created on first use. ArraySet ignores a key that is already present.
   */
  private void addPending(String fromUri)
  {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<String>();
    pendingDownloads.add(fromUri);
  }

  /**
   * Handles the saver's three outcomes. Each one counts only if its filename matches savingFile,
   * then clears savingFile and starts any queued load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.evsalix.harmonizenevergiveupjune.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String f = intent
            .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME");
        if (f != null && f.equals(savingFile))
        {
          // The save time is stamped before the broadcast, so hasChanged turns false until the
          // next status change.
          lastSaveTime = System.currentTimeMillis();
          Intent i = new Intent();
          i.setAction("com.evsalix.harmonizenevergiveupjune.AudioCache.broadcast.SAVED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME", f);
          localBroadcastManager.sendBroadcast(i);
          savingFile = "";
          if (queuedFilename != null && queuedFilename.length() > 0)
          {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
      }
      else if ("com.evsalix.harmonizenevergiveupjune.AudioCacheSaver.broadcast.CANCELLED"
          .equals(action))
      {
        String f = intent
            .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME");
        if (f != null && f.equals(savingFile))
        {
          broadcastCancelled(f);
          savingFile = "";
          if (queuedFilename != null && queuedFilename.length() > 0)
          {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
      }
      else if ("com.evsalix.harmonizenevergiveupjune.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String f = intent
            .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME");
        if (f != null && f.equals(savingFile))
        {
          broadcastError();
          savingFile = "";
          if (queuedFilename != null && queuedFilename.length() > 0)
          {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  /**
   * LOADED comes in two modes. A merge-and-delete load folds another cache file into the live map
   * and removes that file. A normal load installs the file that is current or being loaded.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.evsalix.harmonizenevergiveupjune.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String f = intent
            .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME");
        if (f != null && f.length() > 0)
        {
          boolean mergeAndDelete = intent
              .getBooleanExtra(
                  "com.evsalix.harmonizenevergiveupjune.extra.MERGE_AND_DELETE",
                  false);
          if (mergeAndDelete)
          {
            boolean loaded = false;
            // A merge load of the current file itself is skipped, because merging a map into
            // itself and deleting its file would lose it.
            if (f.length() > 0 && !f.equals(currentFilename))
            {
              // Example: current "main", merge-loaded "old". The "old" map takes in main's
              // entries, becomes the live map under "main", has its file in the app files
              // directory deleted, gets "notfound_old" set, and loses its static entry.
              AudioCacheMap map = getCacheMap(f);
              if (map != null)
              {
                loaded = true;
                map.callback = mapCallback;
                map.statusListener = statusListener;
                if (map != cache)
                {
                  if (cache != null)
                    map.merge(cache);
                }
                cache = map;
                putCacheMap(currentFilename, cache);
                File file = getFileStreamPath(f);
                if (file.exists())
                {
                  DeleteFileTask task = new DeleteFileTask(
                      new DeleteFileTask.DeleteCallback()
                      {
                        @Override
                        public void onDeleted(boolean okay)
                        {
                          // the result is not used
                        }
                      });
                  task.execute(file.getAbsolutePath());
                }
                markNotFound(AudioCacheService.this, f);
                // clean up static map...
                if (cacheMap != null && f.length() > 0)
                {
                  cacheMap.remove(f);
                }
              }
            }
            if (loaded)
            {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(f);
            }
          }
          else if (f.equals(currentFilename) || f.equals(loadingFile))
          {
            setCurrentFile(f, true);
            if (f.equals(queuedFilename))
              queuedFilename = "";
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(f);
            loadingFile = "";
          }
        }
      }
      else if ("com.evsalix.harmonizenevergiveupjune.AudioCacheLoader.broadcast.CANCELLED"
          .equals(action))
      {
        String f = intent
            .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME");
        if (f != null && f.equals(loadingFile))
        {
          broadcastCancelled(f);
          loadingFile = "";
        }
      }
      else if ("com.evsalix.harmonizenevergiveupjune.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
          .equals(action))
      {
        String f = intent
            .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME");
        boolean mergeAndDelete = intent
            .getBooleanExtra(
                "com.evsalix.harmonizenevergiveupjune.extra.MERGE_AND_DELETE",
                false);
        // For a merge load, a missing file is only flagged so wasNotFound reports it, and no error
        // reaches clients. Otherwise the error counts only for the file being loaded.
        if (mergeAndDelete)
        {
          markNotFound(AudioCacheService.this, f);
        }
        else
        {
          if (f != null && f.equals(loadingFile))
          {
            broadcastError();
            loadingFile = "";
          }
        }
      }
      else if ("com.evsalix.harmonizenevergiveupjune.AudioCacheLoader.broadcast.ERROR"
          .equals(action))
      {
        String f = intent
            .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME");
        boolean mergeAndDelete = intent
            .getBooleanExtra(
                "com.evsalix.harmonizenevergiveupjune.extra.MERGE_AND_DELETE",
                false);
        // Errors from merge loads are dropped silently.
        if (!mergeAndDelete)
        {
          if (f != null && f.equals(loadingFile))
          {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * A result is applied to the live map when its download was tagged with currentFilename, or when
   * the map already holds the key.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String fileName = intent
          .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.AUDIO_CACHE_FILENAME");
      boolean currentFile = fileName != null
          && fileName.equals(currentFilename);
      if ("com.evsalix.harmonizenevergiveupjune.FileDownloader.broadcast.DOWNLOADING"
          .equals(action))
      {
        String fromUri = intent
            .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (currentFile || cache.hasItem(fromUri))
          {
            String toPath = intent
                .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.TO_PATH");
            cache.setStatus(fromUri,
                CacheItem.CacheState.DOWNLOADING);
            // A DOWNLOADING report makes the key pending even if this service did not queue it.
            // activeDownloads isn't raised here, so the clamp at zero below keeps the count from
            // going negative.
            addPending(fromUri);
            Intent i = new Intent();
            i.setAction(
                "com.evsalix.harmonizenevergiveupjune.AudioCache.broadcast.DOWNLOADING");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(
                "com.evsalix.harmonizenevergiveupjune.extra.FROM_URI",
                fromUri);
            i.putExtra(
                "com.evsalix.harmonizenevergiveupjune.extra.TO_PATH",
                toPath);
            localBroadcastManager.sendBroadcast(i);
          }
        }
      }
      if ("com.evsalix.harmonizenevergiveupjune.FileDownloader.broadcast.DOWNLOADED"
          .equals(action))
      {
        String fromUri = intent
            .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (currentFile || cache.hasItem(fromUri))
          {
            String toPath = intent
                .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.TO_PATH");
            // The downloaded flag is set before the status change, because the status listener
            // triggers the change stamp and the broadcast.
            cache.setDownloaded(fromUri, true);
            cache.setStatus(fromUri,
                CacheItem.CacheState.DOWNLOADED);
            boolean autoPlay = intent
                .getBooleanExtra(
                    "com.evsalix.harmonizenevergiveupjune.extra.AUTOPLAY",
                    false);
            if (autoPlay)
            {
              PendingIntent pi = intent
                  .getParcelableExtra("com.evsalix.harmonizenevergiveupjune.extra.AUTOPLAY_INTENT");
              if (pi != null)
              {
                try
                {
                  pi.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                  // ignored
                }
              }
            }
            // Whether to decrement must be decided before the key leaves pending, because
            // isPending would be false afterwards.
            boolean decrement = currentFile || isPending(fromUri);
            // remove from queued set
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, toPath);
            if (decrement)
            {
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                // The map is saved while the service is still in the foreground, then the
                // notification is removed.
                saveCurrent();
                stopForeground(true);
              }
            }
          }
          // Runs even when the block above also ran. A download tagged with another cache file is
          // handed to AudioCacheUpdater with all the original extras plus KEY and PATH, and only
          // when the file name, URI and path are all non-empty.
          if (!currentFile)
          {
            // the download belongs to another cache file; let the updater record it there
            String toPath = intent
                .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.TO_PATH");
            if (fileName != null
                && !fileName.isEmpty()
                && fromUri != null
                && !fromUri.isEmpty()
                && toPath != null
                && !toPath.isEmpty())
            {
              Intent updaterIntent = new Intent(
                  "com.evsalix.harmonizenevergiveupjune.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null, getApplicationContext(),
                  AudioCacheUpdater.class);
              if (intent != null)
              {
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent
                  .putExtra(
                      "com.evsalix.harmonizenevergiveupjune.extra.AUDIO_CACHE_FILENAME",
                      fileName);
              updaterIntent.putExtra(
                  "com.evsalix.harmonizenevergiveupjune.extra.KEY",
                  fromUri);
              updaterIntent.putExtra(
                  "com.evsalix.harmonizenevergiveupjune.extra.PATH",
                  toPath);
              ContextCompat
                  .startForegroundService(
                      AudioCacheService.this,
                      updaterIntent);
            }
          }
        }
      }
      else if ("com.evsalix.harmonizenevergiveupjune.FileDownloader.broadcast.PROGRESS"
          .equals(action))
      {
        String fromUri = intent
            .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (currentFile || cache.hasItem(fromUri))
          {
            long done = intent
                .getLongExtra(
                    "com.evsalix.harmonizenevergiveupjune.extra.PROGRESS_BYTES",
                    0L);
            long total = intent
                .getLongExtra(
                    "com.evsalix.harmonizenevergiveupjune.extra.TOTAL_BYTES",
                    0L);
            String toPath = intent
                .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.TO_PATH");
            // Takes the part after the last '/', or after the last '\' when there is no '/'. So
            // "/a/b/song.mp3" shows "song.mp3", and a path with no separator is shown whole.
            String filename = "";
            if (toPath != null)
            {
              int i = toPath.lastIndexOf('/');
              if (i < 0)
                i = toPath.lastIndexOf('\\');
              if (i >= 0)
              {
                filename = toPath.substring(i + 1);
              }
              else
              {
                filename = toPath;
              }
            }
            // Reuses the shared builder, so this replaces the foreground notification under the
            // same id instead of adding a new one.
            Notification n = getNotificationBuilder()
                .setContentText(
                    filename)
                .setProgress(
                    (int) total,
                    (int) done,
                    false)
                .build();
            notificationManager
                .notify(R.id.audio_download_notification,
                    n);
          }
        }
      }
      else if ("com.evsalix.harmonizenevergiveupjune.FileDownloader.broadcast.CANCELLED"
          .equals(action))
      {
        String fromUri = intent
            .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (currentFile || cache.hasItem(fromUri))
          {
            // A cancellation marks the item CANCELLED and settles pending and the counter the same
            // way a completed download does.
            cache.setStatus(fromUri,
                CacheItem.CacheState.CANCELLED);
            boolean decrement = currentFile || isPending(fromUri);
            // remove from queued set
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            if (decrement)
            {
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
        }
      }
      else if ("com.evsalix.harmonizenevergiveupjune.FileDownloader.broadcast.ERROR"
          .equals(action))
      {
        String fromUri = intent
            .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (currentFile || cache.hasItem(fromUri))
          {
            cache.setStatus(fromUri,
                CacheItem.CacheState.ERROR);
            // A non-empty downloader message is re-broadcast as ERROR carrying it in the FILE
            // extra. Otherwise the generic empty error goes out.
            String errMessage = intent
                .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.ERROR_MESSAGE");
            if (errMessage != null
                && errMessage.length() > 0)
            {
              Intent i = new Intent();
              i.setAction("com.evsalix.harmonizenevergiveupjune.AudioCache.broadcast.ERROR");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              i.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FILE", errMessage);
              localBroadcastManager.sendBroadcast(i);
            }
            else
            {
              broadcastError();
            }
            boolean decrement = currentFile || isPending(fromUri);
            // remove from queued set
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            if (decrement)
            {
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Results from AudioCacheUpdater, which records downloads for cache files other than the live
   * one. Only keys still pending here affect the counter.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.evsalix.harmonizenevergiveupjune.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String key = intent
            .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.KEY");
        if (key != null && key.length() > 0)
        {
          String downloadedFilePath = intent
              .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.PATH");
          boolean autoPlay = intent
              .getBooleanExtra(
                  "com.evsalix.harmonizenevergiveupjune.extra.AUTOPLAY",
                  false);
          // Autoplay fires from here as well, because downloads forwarded to the updater skip the
          // downloader receiver's autoplay.
          if (autoPlay)
          {
            PendingIntent pi = intent
                .getParcelableExtra("com.evsalix.harmonizenevergiveupjune.extra.AUTOPLAY_INTENT");
            if (pi != null)
            {
              try
              {
                pi.send();
              }
              catch (PendingIntent.CanceledException e)
              {
                // ignored
              }
            }
          }
          if (isPending(key))
          {
            // remove from queued set
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            // A pending key is settled and counted down. A non-pending key is only announced.
            broadcastDownloaded(key,
                downloadedFilePath);
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
          else
          {
            broadcastDownloaded(key,
                downloadedFilePath);
          }
        }
      }
      else if ("com.evsalix.harmonizenevergiveupjune.AudioCacheUpdater.broadcast.CANCELLED"
          .equals(action))
      {
        String key = intent
            .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.KEY");
        // Cancellations and errors from the updater send no broadcast. They only release a pending
        // key and its share of the counter.
        if (key != null)
        {
          if (key.length() > 0 && isPending(key))
          {
            // remove from queued set
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.evsalix.harmonizenevergiveupjune.AudioCacheUpdater.broadcast.ERROR"
          .equals(action))
      {
        String key = intent
            .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.KEY");
        if (key != null)
        {
          if (key.length() > 0 && isPending(key))
          {
            // remove from queued set
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Saves the live map under any name, whether or not it changed.
   */
  final void save(String fileName)
  {
    startSaving(fileName, cache);
  }

  /**
   * Saves only when a change is newer than the last save. Example: change stamped at 5000 and last
   * save at 4000 starts a save; save at 6000 skips it.
   */
  private void saveCurrent()
  {
    if (hasChanged())
    {
      startSaving(currentFilename, cache);
    }
  }

  /**
   * Does nothing for an empty name, a null map, or a name already being saved. A different name
   * can start while another save runs, and savingFile then tracks only the newer one.
   */
  private void startSaving(String filename, AudioCacheMap map)
  {
    if (filename != null && filename.length() > 0)
    {
      if (map != null && !filename.equals(savingFile))
      {
        // The map is registered under the filename before the saver starts, since the intent
        // carries only the name.
        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        saverIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME", filename);
        savingFile = filename;
        ContextCompat.startForegroundService(this, saverIntent);
      }
    }
  }

  /**
   * A repeat request for the file already loading is ignored. Starting the load clears a matching
   * queued load so it doesn't run twice.
   */
  final void loadFile(String filename)
  {
    if (filename != null && filename.length() > 0)
    {
      if (!filename.equals(loadingFile))
      {
        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME", filename);
        loadingFile = filename;
        startService(loaderIntent);
        if (filename.equals(queuedFilename))
          queuedFilename = "";
      }
    }
  }

  /**
   * With no registered map, a fresh one goes live and a load starts. The LOADED result calls back
   * here with merge true, and if a different map is then registered under the name, the live
   * entries are merged into it. An existing map is rewired to this service's callbacks before it
   * becomes live.
   */
  final void setCurrentFile(String fileName, boolean merge)
  {
    AudioCacheMap map = getCacheMap(fileName);
    if (map == null)
    {
      cache = new AudioCacheMap(mapCallback);
      cache.statusListener = statusListener;
      putCacheMap(fileName, cache);
      loadFile(fileName);
    }
    else
    {
      map.callback = mapCallback;
      map.statusListener = statusListener;
      if (merge && cache != null && map != cache)
      {
        map.merge(cache);
      }
      cache = map;
    }
    currentFilename = fileName;
  }

  /**
   * A strict comparison: a change stamped in the same millisecond as the save counts as saved.
   */
  private boolean hasChanged()
  {
    return lastChangeTime > lastSaveTime;
  }

  final void broadcastCancelled(String fileName)
  {
    Intent i = new Intent();
    i.setAction("com.evsalix.harmonizenevergiveupjune.AudioCache.broadcast.CANCELLED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastLoaded(String fileName)
  {
    Intent i = new Intent();
    i.setAction("com.evsalix.harmonizenevergiveupjune.AudioCache.broadcast.LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastDownloaded(String fromUri, String toPath)
  {
    Intent i = new Intent();
    i.setAction("com.evsalix.harmonizenevergiveupjune.AudioCache.broadcast.DOWNLOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FROM_URI", fromUri);
    i.putExtra("com.evsalix.harmonizenevergiveupjune.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastDeleted(String fromUri, String toPath)
  {
    Intent i = new Intent();
    i.setAction("com.evsalix.harmonizenevergiveupjune.AudioCache.broadcast.DELETED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FROM_URI", fromUri);
    i.putExtra("com.evsalix.harmonizenevergiveupjune.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * The empty FILE extra and missing ERROR_MESSAGE tell this generic error apart from
   * broadcastErrorMessage.
   */
  final void broadcastError()
  {
    Intent i = new Intent();
    i.setAction("com.evsalix.harmonizenevergiveupjune.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FILE", "");
    localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastErrorMessage(String fileName, String message)
  {
    Intent i = new Intent();
    i.setAction("com.evsalix.harmonizenevergiveupjune.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.evsalix.harmonizenevergiveupjune.extra.ERROR_MESSAGE", message);
    i.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FILE", fileName);
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * Built once and reused, so enqueueDownload and the progress updates share one "audio_cache"
   * notification, the channel that onCreate creates.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null)
    {
      notificationBuilder = new NotificationCompat.Builder(
          getApplicationContext(), "audio_cache")
          .setContentTitle(
              getString(
                  R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(
              android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Safe for a null set and a null key, both of which give false.
   */
  final boolean isPending(String key)
  {
    return pendingDownloads != null && key != null
        && pendingDownloads.contains(key);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // A new binder wrapping this service is returned for each bind.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel is needed on Android O and later. Low importance, no lights, no vibration and a
    // secret lock-screen setting keep download progress quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      // Create the NotificationChannel
      CharSequence name = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel mChannel = new NotificationChannel(
          "audio_cache", name, importance);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      mChannel.setShowBadge(false);
      mChannel.enableLights(false);
      mChannel.enableVibration(false);
      // Register the channel with the system
      notificationManager.createNotificationChannel(mChannel);
    }
    // A null or EMPTY map is replaced by a writable one, then the status listener is attached so
    // changes are stamped and broadcast.
    if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
      this.cache = new AudioCacheMap(mapCallback);
    this.cache.statusListener = statusListener;
    if (downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.evsalix.harmonizenevergiveupjune.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.evsalix.harmonizenevergiveupjune.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.evsalix.harmonizenevergiveupjune.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.evsalix.harmonizenevergiveupjune.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.evsalix.harmonizenevergiveupjune.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        localBroadcastManager.registerReceiver(downloaderReceiver,
            filter);
    }
    // The saver and loader are registered with their in-flight names reset, so results from an
    // earlier instance are ignored.
    if (saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.evsalix.harmonizenevergiveupjune.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.evsalix.harmonizenevergiveupjune.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.evsalix.harmonizenevergiveupjune.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        localBroadcastManager.registerReceiver(saverReceiver,
            filter);
        savingFile = "";
      }
    }
    if (loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.evsalix.harmonizenevergiveupjune.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.evsalix.harmonizenevergiveupjune.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.evsalix.harmonizenevergiveupjune.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.evsalix.harmonizenevergiveupjune.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        localBroadcastManager.registerReceiver(loaderReceiver,
            filter);
        loadingFile = "";
      }
    }
    if (updaterReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.evsalix.harmonizenevergiveupjune.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.evsalix.harmonizenevergiveupjune.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.evsalix.harmonizenevergiveupjune.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        localBroadcastManager.registerReceiver(updaterReceiver,
            filter);
    }
  }

  @Override
  public void onDestroy()
  {
    // Receivers are unregistered first, so no helper result can touch the map while it is being
    // saved and detached.
    if (downloaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // The save has to run before cache is set to null, since saveCurrent passes cache to
    // startSaving.
    saveCurrent();
    if (cache != null)
    {
      cache.statusListener = null;
      cache.callback = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The intent and its action must be non-null, because action.equals is called directly. START
    // and SET_ITEM only make sure the service is running.
    String action = intent.getAction();
    if (action.equals("com.evsalix.harmonizenevergiveupjune.AudioCache.action.START"))
    {
      // do nothing
    }
    else if (action.equals("com.evsalix.harmonizenevergiveupjune.AudioCache.action.SAVE_CACHE"))
    {
      String filename = intent.getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME");
      // An empty FILENAME falls back to the current file. ONLY_IF_CHANGED limits the save to
      // unsaved changes.
      if ((filename == null || filename.length() == 0) && currentFilename != null
          && currentFilename.length() > 0)
        filename = currentFilename;
      boolean onlyIfChanged = intent.getBooleanExtra("com.evsalix.harmonizenevergiveupjune.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasChanged())
      {
        save(filename);
      }
    }
    else if (action.equals("com.evsalix.harmonizenevergiveupjune.AudioCache.action.LOAD_CACHE"))
    {
      String filename = intent.getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null
          && currentFilename.length() > 0)
        filename = currentFilename;
      loadFile(filename);
    }
    else if (action.equals("com.evsalix.harmonizenevergiveupjune.AudioCache.action.SET_ITEM"))
    {
      // do nothing
    }
    else if (action.equals("com.evsalix.harmonizenevergiveupjune.AudioCache.action.DOWNLOAD"))
    {
      String fromUri = intent.getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FROM_URI");
      boolean overwrite = intent
          .getBooleanExtra(
              "com.evsalix.harmonizenevergiveupjune.extra.OVERWRITE",
              false);
      boolean autoPlay = intent
          .getBooleanExtra(
              "com.evsalix.harmonizenevergiveupjune.extra.AUTOPLAY",
              false);
      PendingIntent pendingIntent = intent
          .getParcelableExtra("com.evsalix.harmonizenevergiveupjune.extra.AUTOPLAY_INTENT");
      enqueueDownload(fromUri, overwrite, autoPlay, pendingIntent);
    }
    else if (action.equals("com.evsalix.harmonizenevergiveupjune.AudioCache.action.DELETE"))
    {
      String fromUri = intent
          .getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FROM_URI");
      deleteItem(fromUri);
    }
    // Not sticky: if the system kills the service, it recreates it only for pending start
    // requests.
    return Service.START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true makes the system call onRebind when clients bind again later.
    return true;
  }
}
