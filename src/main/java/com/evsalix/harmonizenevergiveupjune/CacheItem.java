package com.evsalix.harmonizenevergiveupjune;

/**
 * One track in the download cache: its file name in the cache directory, whether the file is
 * downloaded (pinned), its state and its play progress.
 */
final class CacheItem {

  enum CacheState {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED,
    CANCELLED,
    ERROR
  }

  private static final CacheItem EMPTY = new CacheItem();

  CacheState state = CacheState.NONE;
  String path = "";
  boolean pinned;
  int progress;

  /**
   * The shared item for a track the cache does not hold; it is never changed.
   */
  static CacheItem empty() {
    return EMPTY;
  }
}
