package com.evsalix.harmonizenevergiveupjune;

/**
 * A track's tags.
 */
final class TrackMetadata {
  String artist;
  String album;
  String year;
}
