/*
 * Opens the first asset descriptor in a MediaMetadataRetriever, reads its tags with readTags and
 * hands four of them to the listener when the task finishes.
 */
package com.evsalix.harmonizenevergiveupjune;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
  private final Listener listener;

  AssetTrackInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected String[] doInBackground(AssetFileDescriptor... descriptors) {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      final AssetFileDescriptor descriptor = descriptors[0];
      retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
      return readTags(retriever);
    } catch (RuntimeException e) {
      // A descriptor the retriever cannot read yields four nulls, so the listener is still called.
      return new String[4];
    } finally {
      // Release and close run on success and failure alike, and the descriptor's close is what can
      // throw IOException.
      try {
        retriever.release();
        descriptors[0].close();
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
