package com.evsalix.harmonizenevergiveupjune;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A lookup of a track's info off the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

  interface Listener {
    void onComplete(String title, String artist, String album, String year);
  }

  /**
   * Title, artist, album and year from the retriever's source; null for each tag it lacks.
   */
  static String[] readTags(MediaMetadataRetriever retriever) {
    return new String[]{
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
  }
}
