/*
 * Runs HTTP downloads on the IntentService worker thread, one queued intent after another, and
 * reports each step as a local broadcast whose extras copy the request's. Cancels take another
 * path: onStartCommand records them in cancelTimes at once on the calling thread, before they are
 * queued, so a download already running sees them between reads; the queued cancel intent itself
 * is then dropped by onHandleIntent. A download counts as cancelled when the latest cancel stamp
 * for its URI is at or after its own stamp.
 */
package com.evsalix.harmonizenevergiveupjune;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and answers with
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's
 * extras. A CANCEL stops the download of its FROM_URI that was requested before the cancel's
 * TIMESTAMP, whether it runs or waits.
 */
public class FileDownloader extends IntentService {
  /**
   * PREFIX + "action.CANCEL" marks a cancel and PREFIX + "broadcast." + a name marks a reply;
   * every extra key begins with EXTRA_PREFIX.
   */
  private static final String PREFIX = "com.evsalix.harmonizenevergiveupjune.FileDownloader.";
  private static final String EXTRA_PREFIX = "com.evsalix.harmonizenevergiveupjune.extra.";

  /**
   * The TIMESTAMP of the last CANCEL of each URI.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * The cancel is recorded here and not in onHandleIntent, where it would wait behind the running
   * download. A cancel without TIMESTAMP is stamped with the current time, and only the latest
   * cancel per URI is kept.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
      final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
      if (fromUri != null) {
        cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Example: a request stamped 100 and a cancel stamped 150 give 150 >= 100, so it is cancelled; a
   * request stamped 200 after that is not. Equal stamps count as cancelled.
   */
  private boolean isCancelled(String fromUri, long requestTime) {
    final Long cancelTime = cancelTimes.get(fromUri);
    return cancelTime != null && cancelTime >= requestTime;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
      return;
    }
    final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
    final String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
    // A request without TIMESTAMP reads as 0, so any recorded cancel of its URI stops it.
    final long requestTime = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);
    // A request cancelled while it waited in the queue answers CANCELLED without opening a
    // connection.
    if (isCancelled(fromUri, requestTime)) {
      send(reply(intent, "CANCELLED"));
      return;
    }
    send(reply(intent, "DOWNLOADING"));
    final File file = new File(toPath);
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      final String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      final int code = connection.getResponseCode();
      // Any status but 200 becomes an IOException and so an ERROR broadcast carrying this text.
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
      }
      final String contentType = connection.getContentType();
      final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
      // Only the media type before any parameters is compared, lowercased: "Audio/MPEG; charset=x"
      // is checked as "audio/mpeg", so list entries must be lowercase to match.
      if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
        throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
      }
      // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES unchanged.
      final long total = connection.getContentLength();
      long done = 0;
      final InputStream in = connection.getInputStream();
      final OutputStream out = new FileOutputStream(file);
      try {
        final byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) != -1; ) {
          // Checked before each chunk is written, so a cancel stops the copy at the next read; one
          // PROGRESS follows each chunk of up to 16384 bytes.
          if (isCancelled(fromUri, requestTime)) {
            break;
          }
          out.write(buffer, 0, n);
          done += n;
          final Intent progress = reply(intent, "PROGRESS");
          progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
          progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
          send(progress);
        }
      } finally {
        out.close();
        in.close();
      }
      // Checked again because a cancel can arrive after the last read; the written file is then
      // deleted even if it is complete.
      if (isCancelled(fromUri, requestTime)) {
        file.delete();
        send(reply(intent, "CANCELLED"));
      } else {
        send(reply(intent, "DOWNLOADED"));
      }
    } catch (IOException | RuntimeException e) {
      // Deletes whatever was written to TO_PATH before the failure.
      file.delete();
      final Intent error = reply(intent, "ERROR");
      error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
      send(error);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * A broadcast with the request's extras; it is not sent yet.
   */
  private Intent reply(Intent request, String name) {
    final Intent intent = new Intent(PREFIX + "broadcast." + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying all request extras lets a receiver match a reply to its request by FROM_URI, TO_PATH
    // or any extra it set.
    intent.putExtras(request);
    return intent;
  }

  private void send(Intent intent) {
    // Local broadcasts reach only receivers registered in this process.
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
