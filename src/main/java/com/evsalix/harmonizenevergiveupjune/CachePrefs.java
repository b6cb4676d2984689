package com.evsalix.harmonizenevergiveupjune;

/**
 * The download cache settings of this app: tracks are cached when the user asks, and queued
 * tracks are not fetched by themselves.
 */
final class CachePrefs {
  private CachePrefs() {
  }

  static boolean isCacheEnabled() {
    return true;
  }

  static boolean isAutoDownload() {
    return false;
  }
}
