/*
 * Checks the track info dialog for asset, file and live tracks, then the share text and the
 * ringtone service. Track info is opened through a context menu item on the screen. Tags come from
 * Robolectric's metadata retriever shadow, live details come from status pages served by a local
 * HttpServer, and test playlists are put in place with host.handOver. dialogText returns null for
 * a hidden field, so a null assert means the field is not shown. The ringtone test drives
 * SetRingtoneService through onStartCommand and its local broadcasts.
 */
package com.evsalix.harmonizenevergiveupjune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  private final AndroidHost host = new AndroidHost();
  private Audio539869 screen;

  /**
   * The item id is the track index; group id 6 is passed as it stands.
   */
  private void trackInfo(int track) {
    final RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(6);
    screen.onContextItemSelected(item);
    host.settle();
  }

  private String dialogText(int id) {
    final TextView view = ShadowDialog.getLatestDialog().findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  /**
   * Builds a playlist without a context from the given uris and titles. One description and three
   * copies of the type are passed whatever the number of uris.
   */
  private static Playlist playlist(String[] uris, String[] titles, String type) {
    final Playlist.Builder builder = new Playlist.Builder(null);
    builder.id = "info";
    builder.setTracks(uris, titles, new String[]{"About it"}, new String[]{type, type, type});
    return builder.build();
  }

  /**
   * Serves a stream server's status page, counting the requests.
   */
  private static String serveStatus(String page, AtomicInteger requests) throws IOException {
    // Port 0 lets the system pick a free port, which is read back for the returned address.
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Counts each request. The length header uses page.length(), which equals the byte count only
    // for single-byte text such as these ASCII pages.
    server.createContext("/7.html", exchange -> {
      requests.incrementAndGet();
      exchange.sendResponseHeaders(200, page.length());
      exchange.getResponseBody().write(page.getBytes());
      exchange.close();
    });
    server.start();
    // The returned address is the track URI, while the handler only answers /7.html.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
  }

  @Test
  public void assetTrackInfoShowsItsTagsAndSurvivesRotation() throws IOException {
    // Asset file descriptors become "asset@" plus their offset, so metadata added under the low
    // tone's start offset matches what the screen reads.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    final DataSource asset = DataSource.toDataSource("asset@" + host.app.getAssets().openFd("low_tone.wav").getStartOffset());
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
    host.launch().pause().stop().destroy();
    final ActivityController<Audio539869> controller = host.launch();
    screen = controller.get();
    // A rotation while the tags are read (the playlist then loads again) restarts the lookup.
    final PausedExecutorService tagReader = new PausedExecutorService();
    ShadowPausedAsyncTask.overrideExecutor(tagReader);
    trackInfo(0);
    host.rotate(controller);
    tagReader.runAll();
    host.settle();

    assertEquals("Low", dialogText(R.id.title_text));
    assertEquals("Sox", dialogText(R.id.artist_text));
    assertEquals("Tones", dialogText(R.id.album_text));
    // No year was added, so the year text and its heading are hidden.
    assertEquals(null, dialogText(R.id.year_text));
    assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.year_heading).getVisibility());
    assertEquals(null, dialogText(R.id.shoutcast_text));
    // The description comes from the track descriptions array, not from the tags.
    assertEquals("A low sine tone, two seconds long.", dialogText(R.id.description_text));

    // A second rotation with the dialog open keeps it showing with the same fields. The positive
    // button then dismisses it.
    host.rotate(controller);
    host.settle();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("Sox", dialogText(R.id.artist_text));
    final Dialog dialog = ShadowDialog.getLatestDialog();
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void fileTrackInfoReadsTheFilesTags() {
    screen = host.launch().get();
    host.handOver(playlist(new String[]{"/sdcard/Music/song.mp3"}, new String[]{"Song"}, "file"));
    // Metadata is keyed by the file path. No artist was added, so the artist field is hidden.
    ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/song.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
    trackInfo(0);
    assertEquals("Song", dialogText(R.id.title_text));
    assertEquals("1999", dialogText(R.id.year_text));
    assertEquals(null, dialogText(R.id.artist_text));
  }

  @Test
  public void liveTrackInfoReadsTheStatusPageAndRemembersABadOne() throws IOException {
    final AtomicInteger goodRequests = new AtomicInteger();
    final AtomicInteger badRequests = new AtomicInteger();
    // The good page carries comma-separated values. The asserts show 12 as listeners, 30 as peak,
    // 100 as max, 25 as unique and 128 as bitrate, with the song title last.
    final String good = serveStatus("<html><body>12,1,30,100,25,128,Night Song</body></html>", goodRequests);
    final String bad = serveStatus("<html><body>Not found</body></html>", badRequests);
    screen = host.launch().get();
    host.handOver(playlist(new String[]{good, bad}, new String[]{"Radio", "Other radio"}, "live"));

    trackInfo(0);
    // The live lookup ends asynchronously, so the test waits for an AlertDialog.
    host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    final String newline = System.getProperty("line.separator");
    // The dialog title joins the track title and the song title with a blank line between them.
    assertEquals("Radio" + newline + newline + "Night Song", dialogText(R.id.title_text));
    assertEquals("Online" + newline + "Listeners: 12 (25 unique)" + newline + "Peak listeners: 30" + newline
      + "Max listeners: 100" + newline + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));

    // Robolectric prepares a managed dialog only when it creates it, so the fields are read here.
    trackInfo(1);
    assertTrue(host.until(() -> "Other radio".equals(screen.trackInfoTitle)));
    // The bad page yields an empty shoutcast text, and its URI is kept in lastBadPage.
    assertEquals("", screen.trackInfoShoutcast);
    assertEquals(bad, screen.lastBadPage);
    // Clearing the title lets the wait below see the second lookup finish. The bad server still
    // counts only one request, so the remembered bad page is not fetched again.
    screen.trackInfoTitle = null;
    trackInfo(1);
    assertTrue(host.until(() -> "Other radio".equals(screen.trackInfoTitle)));
    assertEquals(1, badRequests.get());
  }

  @Test
  public void shareDescribesThePlayingTrackTheCurrentItemOrTheScreen() {
    screen = host.launch().get();
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    // Without a current track, the share text names the screen title.
    assertEquals("Listening to Playlist", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    // The three items show three share forms: artist and album in brackets, a year plus the URI
    // for a LIVE source, and a file name in place of an empty title.
    final Playlist described = playlist(new String[]{"a.mp3", "http://127.0.0.1/live", "c.mp3"}, new String[]{"Song", "Radio", ""}, "file");
    described.getItem(0).artist = "Band";
    described.getItem(0).album = "Best";
    described.getItem(1).year = "2001";
    described.getItem(1).source = AudioItem.Source.LIVE;
    final String[] expected = {"Listening to Song (Band, Best)", "Listening to Radio (2001) http://127.0.0.1/live", "Listening to c.mp3"};
    for (int i = 0; i < expected.length; i++) {
      described.setCurrentIndex(i);
      host.handOver(described);
      screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
      assertEquals(expected[i], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    // Once a track is playing, share describes that track.
    host.handOver(playlist(new String[]{"low_tone.wav"}, new String[]{"Low tone"}, "asset"));
    screen.findViewById(R.id.play).performClick();
    host.settle();
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    assertEquals("Listening to Low tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void setRingtoneServiceMakesTheTrackTheDefaultSound() throws IOException {
    // Collects the last dot-separated part of each reply action, each followed by a space. The
    // whole run reads "RINGTONE_SET ERROR RINGTONE_SET ".
    final StringBuilder replies = new StringBuilder();
    final IntentFilter filter = new IntentFilter("com.evsalix.harmonizenevergiveupjune.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.evsalix.harmonizenevergiveupjune.SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        replies.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)).append(' ');
      }
    }, filter);
    // Sets an ASSET item as the alarm. The default alarm URI then points at a file of the asset's
    // length.
    final Intent alarm = new Intent(host.app, SetRingtoneService.class)
      .putExtra("com.evsalix.harmonizenevergiveupjune.SetRingtoneService.AUDIO_ITEM", new AudioItem("low_tone.wav", "Low tone", "", AudioItem.Source.ASSET))
      .putExtra("com.evsalix.harmonizenevergiveupjune.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
    host.service(SetRingtoneService.class).onStartCommand(alarm, 0, 1);
    assertTrue(host.until(() -> replies.length() > 0));
    assertEquals("RINGTONE_SET ", replies.toString());
    final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
    assertEquals(16044, new File(sound.getPath()).length());

    // Copies the alarm intent, replacing the item with a file that does not exist and the type
    // with notification. The service reports ERROR, and no notification default is set.
    final Intent missing = new Intent(alarm)
      .putExtra("com.evsalix.harmonizenevergiveupjune.SetRingtoneService.AUDIO_ITEM", new AudioItem("/nowhere/x.mp3", "X", "", AudioItem.Source.FILE))
      .putExtra("com.evsalix.harmonizenevergiveupjune.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
    host.service(SetRingtoneService.class).onStartCommand(missing, 0, 2);
    assertTrue(host.until(() -> replies.toString().endsWith("ERROR ")));
    assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

    // Serves 3000 zero bytes for the STREAM item, so the notification file must end up exactly
    // that long.
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/tone.wav", exchange -> {
      exchange.sendResponseHeaders(200, 3000);
      exchange.getResponseBody().write(new byte[3000]);
      exchange.close();
    });
    server.start();
    // Copying the missing intent keeps the notification type and replaces only the item.
    final Intent stream = new Intent(missing).putExtra("com.evsalix.harmonizenevergiveupjune.SetRingtoneService.AUDIO_ITEM",
      new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav", "Tone", "", AudioItem.Source.STREAM));
    host.service(SetRingtoneService.class).onStartCommand(stream, 0, 3);
    assertTrue(host.until(() -> replies.toString().endsWith("RINGTONE_SET ")));
    // The server is stopped once the reply has arrived, before the file is checked.
    server.stop(0);
    final Uri notification = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
    assertEquals(3000, new File(notification.getPath()).length());
  }
}
