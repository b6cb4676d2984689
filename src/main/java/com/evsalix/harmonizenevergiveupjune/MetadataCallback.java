package com.evsalix.harmonizenevergiveupjune;

/**
 * What a track's tag lookup reports back.
 */
interface MetadataCallback {
  void onMetadataLoaded(TrackMetadata data);
}
