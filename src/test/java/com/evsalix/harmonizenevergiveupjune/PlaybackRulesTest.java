/*
 * Checks how a three-track playlist steps under each repeat mode and under shuffle. Also checks
 * that the audio service asks for a playlist it does not hold, plays it once handed over and
 * broadcasts each state change in order. Playlists are built with a null context. The service test
 * uses the Robolectric host so that started intents and the main looper run as on a device.
 */
package com.evsalix.harmonizenevergiveupjune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

  /**
   * Three asset tracks titled A, B and C at indexes 0 to 2.
   */
  private static Playlist playlist(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
    final Playlist.Builder builder = new Playlist.Builder(null);
    builder.id = "list";
    builder.setTracks(new String[]{"low_tone.wav", "middle_tone.wav", "high_tone.wav"}, new String[]{"A", "B", "C"}, new String[0], new String[]{"asset", "asset", "asset"});
    builder.shuffleMode = shuffleMode;
    builder.repeatMode = repeatMode;
    return builder.build();
  }

  @Test
  public void aTracksEndFollowsRepeatMode() {
    final Playlist off = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
    // With repeat off, an automatic advance from index 1 reaches 2, then stops there and returns
    // false. A manual next still wraps to 0, and previous from 0 wraps back to 2.
    off.setCurrentIndex(1);
    assertTrue(off.moveNext(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(2, off.getCurrentIndex());
    assertFalse(off.moveNext(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(2, off.getCurrentIndex());
    assertTrue(off.moveNext(Playlist.AdvanceMode.MANUAL));
    assertEquals(0, off.getCurrentIndex());
    assertTrue(off.movePrevious());
    assertEquals(2, off.getCurrentIndex());

    // Repeat one keeps index 2 on an automatic advance, while a manual next moves on and wraps to
    // 0.
    final Playlist one = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
    one.setCurrentIndex(2);
    assertTrue(one.moveNext(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(2, one.getCurrentIndex());
    assertTrue(one.moveNext(Playlist.AdvanceMode.MANUAL));
    assertEquals(0, one.getCurrentIndex());

    final Playlist all = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
    // Repeat all wraps an automatic advance from the last index, 2, to 0.
    all.setCurrentIndex(2);
    assertTrue(all.moveNext(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(0, all.getCurrentIndex());
  }

  @Test
  public void shuffledPlaylistsPlayEveryTrackOnceInTheirOrder() {
    final Playlist shuffled = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
    // The order is read before any move. Three automatic advances must visit it exactly, and the
    // fourth wraps to its first entry under repeat all.
    final List<Integer> order = shuffled.shuffledOrder;
    final List<Integer> played = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      assertTrue(shuffled.moveNext(Playlist.AdvanceMode.AUTOMATIC));
      played.add(shuffled.getCurrentIndex());
    }
    assertEquals(order, played);
    assertTrue(shuffled.moveNext(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(order.get(0), Integer.valueOf(shuffled.getCurrentIndex()));
  }

  @Test
  public void serviceBroadcastsEachStateAndWaitsForAPlaylistItDoesNotHold() {
    final AndroidHost host = new AndroidHost();
    final List<String> states = new ArrayList<>();
    final IntentFilter filter = new IntentFilter("com.evsalix.harmonizenevergiveupjune.broadcast.STATE_CHANGED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        states.add(intent.getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.STATE"));
      }
    }, filter);
    final AudioService service = host.service(AudioService.class);
    // The load intent travels inside the play intent as a PendingIntent. The service holds no
    // playlist with id list, so it fires that intent instead of playing. Nothing has been settled
    // yet, so the intent is still queued when the test reads it.
    final Intent load = new Intent("load", null, host.app, AudioService.class);
    final Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
      .putExtra("com.evsalix.harmonizenevergiveupjune.extra.PLAYLIST_ID", "list")
      .putExtra("com.evsalix.harmonizenevergiveupjune.extra.TRACK_INDEX", 1)
      .putExtra("com.evsalix.harmonizenevergiveupjune.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
    service.onStartCommand(play, 0, 1);
    assertTrue(load.filterEquals(org.robolectric.Shadows.shadowOf(host.app).getNextStartedService()));
    assertFalse(service.hasTrack());

    // Handing the playlist over lets the waiting request play track index 1, whose title is B.
    AudioService.playlistLoaded(playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
    host.settle();
    assertEquals("B", service.getTrackTitle());
    service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
    service.onStartCommand(new Intent(service.getStopAction()), 0, 3);
    host.settle();
    // Exactly four broadcasts in this order; a missing, extra or repeated state fails the
    // comparison.
    assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), states);
  }
}
