/*
 * Runs the audio cache service and the player screen against a local HTTP server, checking
 * downloads, duplicate requests, cancelling, deleting, saving, loading and the sync with the disk.
 * /track.wav sends 40,000 bytes in four 10,000-byte chunks and sends them slowly when the URI has
 * a query. /page.html returns a tiny HTML page. Tests either send start intents straight to the
 * service or pick row menu items on the screen. They then poll the host until a broadcast name,
 * cache state or notification appears. A receiver records each cache broadcast in the order it
 * arrives.
 */
package com.evsalix.harmonizenevergiveupjune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  private static final String ACTION = "com.evsalix.harmonizenevergiveupjune.AudioCache.action.";
  private static final String EXTRA = "com.evsalix.harmonizenevergiveupjune.extra.";
  /**
   * JUnit makes a new instance for each test, so each test gets a fresh host. That host resets the
   * local broadcast manager before serve registers its receiver.
   */
  private final AndroidHost host = new AndroidHost();
  private final List<String> replies = new ArrayList<>();
  private HttpServer server;
  private String base;
  /**
   * Counts the requests for /track.wav, with or without a query. The count is bumped on the
   * server's threads and read on the test thread.
   */
  private volatile int slowAndFastRequests;

  @Before
  public void serve() throws IOException {
    // Port 0 lets the system pick a free port; base reads it back after the server starts.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    final byte[] audio = new byte[40000];
    server.createContext("/track.wav", exchange -> {
      slowAndFastRequests++;
      exchange.getResponseHeaders().set("Content-Type", "audio/wav");
      exchange.sendResponseHeaders(200, audio.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // Four writes of 10,000 bytes each. With a query, every write is followed by a 400 ms
        // pause, so a ?slow download takes at least 1.6 seconds, long enough to watch its progress
        // or cancel it.
        for (int i = 0; i < audio.length; i += 10000) {
          out.write(audio, i, 10000);
          out.flush();
          if (exchange.getRequestURI().getQuery() != null) {
            sleep(400);
          }
        }
      } catch (IOException e) {
        // the client went away
      }
    });
    server.createContext("/page.html", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      // The declared length of 4 matches the four bytes of "<p/>". The text/html type is what the
      // cache must refuse.
      exchange.sendResponseHeaders(200, 4);
      exchange.getResponseBody().write("<p/>".getBytes());
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();

    final IntentFilter filter = new IntentFilter();
    for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"}) {
      filter.addAction("com.evsalix.harmonizenevergiveupjune.AudioCache.broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Keeps only the text after the last dot: an action ending in .broadcast.DOWNLOADED is
        // stored as DOWNLOADED, the name the tests look for.
        replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }, filter);
  }

  @After
  public void stop() {
    // A delay of 0 stops the server without waiting for open exchanges, so a slow handler left
    // running does not hold the port.
    server.stop(0);
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * The host builds each service once and returns the same instance afterwards, so state set
   * through one call is seen through the next.
   */
  private AudioCacheService cacheService() {
    return host.service(AudioCacheService.class);
  }

  private void send(String action, String uri) {
    // Calls onStartCommand directly with start id 1, so the intent reaches the service at once
    // rather than through the host's delivery loop.
    cacheService().onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", uri), 0, 1);
  }

  /**
   * Hands the screen a playlist of the served tracks, as the playlist manager does.
   */
  private Audio539869 screenWithServedTracks(String... paths) {
    final Audio539869 screen = host.launch().get();
    final String[] uris = new String[paths.length];
    final String[] types = new String[paths.length];
    for (int i = 0; i < paths.length; i++) {
      uris[i] = base + paths[i];
      types[i] = "stream";
    }
    // The URIs go in as both of the first two arrays, so getTrackTitle later returns the URI
    // itself.
    final Playlist.Builder builder = new Playlist.Builder(screen);
    builder.id = "served";
    builder.setTracks(uris, uris, new String[0], types);
    host.handOver(builder.build());
    return screen;
  }

  /**
   * The tests pass the row index as the item id and the action as the group id. Judged by what
   * each call leads to, 11 downloads and plays, 12 downloads, 13 cancels, 18 restarts and 19
   * deletes.
   */
  private void rowMenu(Audio539869 screen, int track, int group) {
    final RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(group);
    screen.onContextItemSelected(item);
  }

  @Test
  public void downloadsIntoTheCacheWithProgressAndDeletes() {
    final String uri = base + "/track.wav?slow";
    send("DOWNLOAD", uri);
    final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // A progress value of 10,000 or more is the size of one chunk. The slow server reaches it
    // while the download is still running, which shows that progress is reported during the
    // transfer.
    assertTrue(host.until(() -> {
      final Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
      return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) >= 10000;
    }));
    assertTrue(host.until(() -> replies.contains("DOWNLOADED")));
    // DOWNLOADING must be the first broadcast, ahead of DOWNLOADED.
    assertEquals("DOWNLOADING", replies.get(0));
    final AudioCacheService service = cacheService();
    final File file = new File(service.getItemPath(uri));
    assertEquals(40000, file.length());
    assertTrue(file.getPath().startsWith(service.cache.getDirectory()));
    assertTrue(service.isCached(uri));
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.cache.getState(uri));
    // The download notification is removed once the download completes.
    assertEquals(null, shadowOf(notifications).getNotification(R.id.audio_download_notification));
    // Asking again for a track that is on disk starts no download and shows no notification.
    send("DOWNLOAD", uri);
    assertEquals(null, shadowOf(notifications).getNotification(R.id.audio_download_notification));

    // Deleting must remove both the file and the cached mark.
    send("DELETE", uri);
    assertTrue(host.until(() -> replies.contains("DELETED")));
    assertFalse(file.exists());
    assertFalse(service.isCached(uri));

    // Two tracks whose URIs end alike, named in one millisecond, get two files.
    final AudioCacheMap cache = service.cache;
    cache.setFilename("http://x/1/tone.mp3", cache.newFilename("http://x/1/tone.mp3"));
    cache.setFilename("http://x/2/tone.mp3", cache.newFilename("http://x/2/tone.mp3"));
    assertNotEquals(cache.getPath("http://x/1/tone.mp3"), cache.getPath("http://x/2/tone.mp3"));
  }

  @Test
  public void pendingDownloadsAreAskedForOnceAndHoldTheNotificationUntilTheLastEnds() {
    final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The slow URI is sent twice. The second request must join the pending one, so the server
    // counts exactly two requests in all.
    send("DOWNLOAD", base + "/track.wav");
    send("DOWNLOAD", base + "/track.wav?slow");
    send("DOWNLOAD", base + "/track.wav?slow");
    assertTrue(host.until(() -> cacheService().isCached(base + "/track.wav")));
    // The fast track has finished while the slow one is still running, so the shared notification
    // must still be showing.
    assertTrue(shadowOf(notifications).getNotification(R.id.audio_download_notification) != null);
    assertTrue(host.until(() -> cacheService().isCached(base + "/track.wav?slow")));
    // Only after the last download ends is the notification gone.
    assertEquals(null, shadowOf(notifications).getNotification(R.id.audio_download_notification));
    assertEquals(2, slowAndFastRequests);
  }

  @Test
  public void htmlPagesAndHttpErrorsAreNotCached() {
    // The server answers 200 here, but the HTML content type alone must mark the item ERROR and
    // leave no file.
    send("DOWNLOAD", base + "/page.html");
    assertTrue(host.until(() -> replies.contains("ERROR")));
    assertEquals(CacheItem.CacheState.ERROR, cacheService().cache.getState(base + "/page.html"));
    assertFalse(new File(cacheService().getItemPath(base + "/page.html")).exists());
    // Clearing the replies makes the next wait see only the ERROR from the second request.
    replies.clear();
    // No context matches /missing.wav, so the JDK server answers 404.
    send("DOWNLOAD", base + "/missing.wav");
    assertTrue(host.until(() -> replies.contains("ERROR")));
    assertEquals(CacheItem.CacheState.ERROR, cacheService().cache.getState(base + "/missing.wav"));
  }

  @Test
  public void cacheMapSurvivesASaveAndALoad() {
    final AudioCacheService service = cacheService();
    // Points the service at the shared cache file. settle runs the work this starts before the
    // entries are added.
    service.setCurrentFile("audio_cache.dat", false);
    host.settle();
    service.cache.setFilename("http://x/a.wav", "1_a.wav");
    service.cache.setDownloaded("http://x/a.wav", true);
    service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
    assertTrue(host.until(() -> replies.contains("SAVED")));

    // Clears what is held under that file name and gives the service an empty map, so the entry
    // must come back from LOAD_CACHE.
    AudioCacheService.putCacheMap("audio_cache.dat", null);
    service.cache = new AudioCacheMap(null);
    service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 2);
    assertTrue(host.until(() -> replies.contains("LOADED")));
    assertTrue(service.isCached("http://x/a.wav"));
    // The stored filename survives the round trip: the path still ends in /1_a.wav.
    assertTrue(service.getItemPath("http://x/a.wav").endsWith("/1_a.wav"));
  }

  @Test
  public void theScreenMergesItsModuleCacheFileWhenItBinds() throws IOException {
    final AudioCacheMap moduleCache = new AudioCacheMap(null);
    moduleCache.setFilename("http://x/b.wav", "2_b.wav");
    moduleCache.setDownloaded("http://x/b.wav", true);
    // A module cache file is written to the app's files directory before launch. Binding the
    // screen must merge it into audio_cache.dat, remove it and report it as not found.
    final File moduleFile = new File(host.app.getFilesDir(), "Audio539869_cache.dat");
    moduleFile.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(moduleFile)) {
      moduleCache.write(out);
    }
    host.launch();
    assertTrue(host.until(() -> !moduleFile.exists()));
    assertEquals("audio_cache.dat", cacheService().currentFilename);
    assertTrue(cacheService().isCached("http://x/b.wav"));
    assertTrue(AudioCacheService.wasNotFound(host.app, "Audio539869_cache.dat"));
  }

  @Test
  public void rowMenuDownloadsAndPlaysRestartsAndDeletes() {
    final Audio539869 screen = screenWithServedTracks("/track.wav", "/track.wav?slow");
    final AudioCacheService service = cacheService();
    rowMenu(screen, 0, 11);
    assertTrue(host.until(() -> host.service(AudioService.class).isPlaying()));
    assertTrue(service.isCached(base + "/track.wav"));
    assertEquals(base + "/track.wav", host.service(AudioService.class).getTrackTitle());

    // Progress is set to 5000 so that restarting can be seen resetting it to 0.
    service.setItemProgress(base + "/track.wav", 5000);
    rowMenu(screen, 0, 18);
    assertEquals(0, service.getItem(base + "/track.wav").progress);

    rowMenu(screen, 0, 19);
    assertTrue(host.until(() -> replies.contains("DELETED")));
    assertFalse(service.isCached(base + "/track.wav"));

    rowMenu(screen, 1, 12);
    // The slow URI's 1.6 seconds leave time to see DOWNLOADING and cancel before it completes.
    assertTrue(host.until(() -> service.cache.getState(base + "/track.wav?slow") == CacheItem.CacheState.DOWNLOADING));
    rowMenu(screen, 1, 13);
    assertTrue(host.until(() -> service.cache.getState(base + "/track.wav?slow") == CacheItem.CacheState.CANCELLED));
    // Cancelling leaves no partial file behind.
    assertFalse(new File(service.getItemPath(base + "/track.wav?slow")).exists());
  }

  @Test
  public void syncUnmarksDownloadedTracksWhoseFileIsGone() throws IOException {
    // Three entries are saved. middle_tone has a file on disk, low_tone is marked downloaded with
    // no file, and high_tone has DOWNLOADED status with no file. Launching syncs the map with the
    // disk.
    final AudioCacheMap map = new AudioCacheMap(null);
    map.setFilename("middle_tone.wav", "5_middle_tone.wav");
    map.setDownloaded("middle_tone.wav", true);
    final File present = new File(map.getPath("middle_tone.wav"));
    present.getParentFile().mkdirs();
    present.createNewFile();
    map.setFilename("low_tone.wav", "3_low_tone.wav");
    map.setDownloaded("low_tone.wav", true);
    map.setFilename("high_tone.wav", "4_high_tone.wav");
    map.setStatus("high_tone.wav", CacheItem.CacheState.DOWNLOADED);
    AudioCacheService.putCacheMap("audio_cache.dat", map);
    host.launch();
    // low_tone loses its downloaded mark and high_tone falls back to NONE, while middle_tone,
    // whose file exists, stays cached.
    assertTrue(host.until(() -> !cacheService().isCached("low_tone.wav")
      && cacheService().cache.getState("high_tone.wav") == CacheItem.CacheState.NONE));
    assertTrue(cacheService().isCached("middle_tone.wav"));
  }
}
