package com.evsalix.harmonizenevergiveupjune;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, /7.html on the stream's server, into StreamMetadata. A page
 * that cannot be read or parsed is reported to onError, and then the callback gets
 * StreamMetadata.empty().
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
  private final LiveInfoTask.MediaCallback callback;
  private String streamUrl;
  private int errorCode;

  StreamInfoTask(LiveInfoTask.MediaCallback callback) {
    this.callback = callback;
  }

  @Override
  protected StreamMetadata doInBackground(String... urls) {
    streamUrl = urls[0];
    final String page;
    try {
      final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
      try {
        // the stream servers answer browsers only
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        final InputStream in = connection.getInputStream();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
          bytes.write(buffer, 0, n);
        }
        in.close();
        page = bytes.toString("UTF-8");
      } finally {
        connection.disconnect();
      }
    } catch (IOException | RuntimeException e) {
      errorCode = LiveInfoTask.ERROR_UNREADABLE;
      return null;
    }
    try {
      return StreamMetadata.parse(page);
    } catch (IllegalArgumentException e) {
      errorCode = LiveInfoTask.ERROR_UNPARSEABLE;
      return null;
    }
  }

  @Override
  protected void onPostExecute(StreamMetadata metadata) {
    if (metadata == null) {
      callback.onError(streamUrl, errorCode);
      metadata = StreamMetadata.empty();
    }
    callback.onMediaLoaded(metadata);
  }
}
