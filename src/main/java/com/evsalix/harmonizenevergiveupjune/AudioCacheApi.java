/*
 * Declares the calls a bound client may make on the download cache, each keyed by a track's URI,
 * plus a listener for state changes.
 */
package com.evsalix.harmonizenevergiveupjune;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the download cache.
 */
interface AudioCacheApi {

  /**
   * AudioCacheMap.setStatus calls this with the URI and its new state each time it records one.
   */
  interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
  }

  boolean download(String fromUri);

  boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent);

  boolean deleteItem(String fromUri);

  boolean hasItem(String fromUri);

  void setItemStatus(String fromUri, CacheItem.CacheState status);

  void setItemPinned(String fromUri, boolean pinned);

  boolean isCached(String fromUri);

  String getItemPath(String fromUri);

  CacheItem getItem(String fromUri);

  void setItemProgress(String fromUri, int progress);
}
