/*
 * Marks one track as downloaded in a named cache file on a background worker: it edits the map
 * AudioCacheService publishes under that name, or else loads the file, or starts an empty map when
 * there is none, then saves it. Any other action is ignored with no reply.
 */
package com.evsalix.harmonizenevergiveupjune;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the cache service's current file, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String EXTRA_PREFIX = "com.evsalix.harmonizenevergiveupjune.extra.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (!"com.evsalix.harmonizenevergiveupjune.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
    final String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
    String result = "ERROR";
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        try {
          map = AudioCacheMap.load(this, filename);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }
      // Only the file name is kept, since AudioCacheMap.getPath joins it to the cache directory; a
      // different older file of the track is deleted there.
      map.setFilename(key, new File(path).getName());
      map.setDownloaded(key, true);
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      // Saving also happens when the map came from AudioCacheService, so the file matches the
      // shared map.
      map.save(this, filename);
      result = "SAVED";
    } catch (IOException e) {
      e.printStackTrace();
    }
    final Intent reply = new Intent("com.evsalix.harmonizenevergiveupjune.AudioCacheUpdater.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
