package com.evsalix.harmonizenevergiveupjune;

/**
 * A live stream server's status: its status page (7.html) holds "current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, song title", comma-separated.
 */
final class StreamMetadata {
  private static final StreamMetadata EMPTY = new StreamMetadata();

  int status;
  int currentListeners;
  int totalListeners;
  int peakListeners;
  int maxListeners;
  int bitrate;
  String songTitle = "";

  /**
   * The one object that stands for "no metadata"; callers compare with it by reference.
   */
  static StreamMetadata empty() {
    return EMPTY;
  }

  /**
   * The status page's body text; IllegalArgumentException when it is not a stream status.
   */
  static StreamMetadata parse(String page) {
    final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 6) {
      throw new IllegalArgumentException("Not a stream status: " + page);
    }
    final StreamMetadata metadata = new StreamMetadata();
    metadata.currentListeners = Integer.parseInt(fields[0].trim());
    metadata.status = Integer.parseInt(fields[1].trim());
    metadata.peakListeners = Integer.parseInt(fields[2].trim());
    metadata.maxListeners = Integer.parseInt(fields[3].trim());
    metadata.totalListeners = Integer.parseInt(fields[4].trim());
    metadata.bitrate = Integer.parseInt(fields[5].trim());
    metadata.songTitle = fields.length > 6 ? fields[6].trim() : "";
    return metadata;
  }

  /**
   * What the stream is playing now.
   */
  String description() {
    return songTitle;
  }
}
