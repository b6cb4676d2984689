package com.evsalix.harmonizenevergiveupjune;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService published under FILENAME into the app's file of
 * that name, and answers SAVED, or ERROR when there is no such map or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME");
    final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    String result = "ERROR";
    if (map != null) {
      try {
        map.save(this, filename);
        result = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    final Intent reply = new Intent("com.evsalix.harmonizenevergiveupjune.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
