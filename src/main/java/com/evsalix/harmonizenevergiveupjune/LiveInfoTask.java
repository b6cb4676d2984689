package com.evsalix.harmonizenevergiveupjune;

/**
 * What a live stream's info lookup reports back.
 */
final class LiveInfoTask {
  /**
   * Error code of a status page that could not be read.
   */
  static final int ERROR_UNREADABLE = -1;
  /**
   * Error code of a status page that was read but is not a stream status.
   */
  static final int ERROR_UNPARSEABLE = -3;

  private LiveInfoTask() {
  }

  interface MediaCallback {
    void onMediaLoaded(StreamMetadata data);

    void onError(String url, int errorCode);
  }
}
