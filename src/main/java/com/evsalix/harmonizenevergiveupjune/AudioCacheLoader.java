/*
 * Loads a cache file on a background worker and publishes the map for AudioCacheService, then
 * reports the outcome in a local broadcast whose action ends in the result. The reply carries the
 * file name and the request's MERGE_AND_DELETE flag unchanged, so the receiver can decide what to
 * do with the loaded map.
 */
package com.evsalix.harmonizenevergiveupjune;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a map that it publishes under that name for
 * AudioCacheService, and answers LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME");
    // Stays ERROR when the file exists but cannot be read or is not a cache map; no map is
    // published then.
    String result = "ERROR";
    try {
      AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      e.printStackTrace();
    }
    final Intent reply = new Intent("com.evsalix.harmonizenevergiveupjune.AudioCacheLoader.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME", filename);
    reply.putExtra("com.evsalix.harmonizenevergiveupjune.extra.MERGE_AND_DELETE",
      intent.getBooleanExtra("com.evsalix.harmonizenevergiveupjune.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
