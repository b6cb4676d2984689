/*
 * Reads four tags from a track file or URI with MediaMetadataRetriever on a background thread and
 * hands them to the listener on the main thread.
 */
package com.evsalix.harmonizenevergiveupjune;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in a file, given its path or URI.
 */
final class FileTrackInfoTask extends TrackInfoTask<String, String[]> {
  private final Listener listener;

  FileTrackInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected String[] doInBackground(String... paths) {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(AudioItem.normalizeUri(paths[0]));
      return readTags(retriever);
    } catch (RuntimeException e) {
      return new String[4];
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(String[] tags) {
    listener.onComplete(tags[0], tags[1], tags[2], tags[3]);
  }
}
