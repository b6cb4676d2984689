/*
 * Exercises the playlist manager service by calling onStartCommand directly with LOAD, EXPAND,
 * SAVE and CANCEL intents and reading the local broadcasts it sends back. It also checks how the
 * screen uses the manager on launch, refresh, return from the background and rotation. The
 * constructor registers one receiver for the five reply actions, and ask pairs each command with
 * the first reply that follows it. The steps in each test depend on their order: a LOAD reports
 * NOT_FOUND until an EXPAND with saving has written the file.
 */
package com.evsalix.harmonizenevergiveupjune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Prefix of the manager's action and broadcast names. action adds "action." to it, and the
   * receiver strips "broadcast." from replies.
   */
  private static final String PREFIX = "com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.";
  /**
   * Prefix of the extra keys, such as FILENAME and STATUS.
   */
  private static final String EXTRA = "com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.";
  private static final String FILENAME = "Audio539869_playlist.json";
  private final AndroidHost host = new AndroidHost();
  /**
   * Each broadcast of the manager as "ACTION STATUS".
   */
  private final List<String> replies = new ArrayList<>();

  /**
   * Registers the receiver when the test object is built, so replies are recorded from the first
   * command. A reply whose action is not in the filter is never recorded, and ask would then fail
   * its wait.
   */
  public PlaylistManagerTest() {
    final IntentFilter filter = new IntentFilter();
    for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Keeps only the part after "broadcast." and the STATUS extra. A reply without a status
        // shows as "null" through string concatenation, as in "PLAYLIST_EXPANDED null".
        replies.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + " "
          + intent.getStringExtra(EXTRA + "STATUS"));
      }
    }, filter);
  }

  /**
   * Notes the reply count, sends the command, waits for a newer reply and returns the first new
   * one. Later replies, such as PLAYLIST_SAVED after an EXPAND, stay in the list for contains
   * checks.
   */
  private String ask(Intent intent) {
    final int before = replies.size();
    host.service(Audio539869_PlaylistManager.class).onStartCommand(intent, 0, 1);
    assertTrue(host.until(() -> replies.size() > before));
    return replies.get(before);
  }

  private Intent action(String name, String filename) {
    return new Intent(PREFIX + "action." + name, null, host.app, Audio539869_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
  }

  /**
   * Sets a current playlist that has only an id. It then builds an EXPAND intent naming the
   * resource arrays for files, titles, descriptions and types, with saving after expanding turned
   * on.
   */
  private Intent expand(String filename) {
    final Playlist.Builder builder = new Playlist.Builder(host.app);
    builder.id = "Audio539869/playlist_981430_612866_539869";
    Audio539869_PlaylistManager.setCurrentPlaylist(builder.build());
    return action("EXPAND", filename)
      .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio539869_track_files)
      .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio539869_track_titles)
      .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio539869_track_descriptions)
      .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio539869_track_types)
      .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private int rows(Audio539869 screen) {
    return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount();
  }

  @Test
  public void managerExpandsSavesAndLoadsThePlaylist() {
    // Before any save, the file does not exist.
    assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", ask(action("LOAD", FILENAME)));

    assertEquals("PLAYLIST_EXPANDED null", ask(expand(FILENAME)));
    assertEquals(3, Audio539869_PlaylistManager.getCurrentPlaylist().count());
    // The save reply comes after the expand reply, so it is awaited on its own. Afterwards the
    // file exists and the stored status is SAVED.
    assertTrue(host.until(() -> replies.contains("PLAYLIST_SAVED null")));
    assertTrue(new File(host.app.getFilesDir(), FILENAME).exists());
    assertEquals(PlaylistStatus.SAVED, Audio539869_PlaylistManager.readStatus(host.app));

    // Clearing the current playlist makes the next LOAD rebuild it from the file. A loaded track
    // keeps its ASSET source, and the status becomes FRESH.
    Audio539869_PlaylistManager.setCurrentPlaylist(null);
    assertEquals("PLAYLIST_LOADED null", ask(action("LOAD", FILENAME)));
    final Playlist loaded = Audio539869_PlaylistManager.getCurrentPlaylist();
    assertEquals("Middle tone", loaded.getItem(1).title);
    assertEquals(AudioItem.Source.ASSET, loaded.getItem(1).source);
    assertEquals(PlaylistStatus.FRESH, Audio539869_PlaylistManager.readStatus(host.app));
    assertFalse(Audio539869_PlaylistManager.isLoading(host.app));
  }

  @Test
  public void managerRefusesStaleMissingUnnamedAndCancelledWork() throws InterruptedException {
    ask(expand(FILENAME));
    host.until(() -> replies.contains("PLAYLIST_SAVED null"));
    // Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS given next, so
    // the load reports STALE.
    Thread.sleep(20);
    assertEquals("PLAYLIST_NOT_LOADED STALE", ask(action("LOAD", FILENAME).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
    assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", ask(action("LOAD", "other.json")));
    // An empty file name gives an error rather than NOT_FOUND.
    assertEquals("ERROR ERROR_LOADING", ask(action("LOAD", "")));
    Audio539869_PlaylistManager.setCurrentPlaylist(null);
    // With no current playlist, SAVE reports an error.
    assertEquals("ERROR ERROR_SAVING", ask(action("SAVE", FILENAME)));

    // A CANCEL sent before the next LOAD makes that load report CANCELLED_LOADING.
    host.service(Audio539869_PlaylistManager.class).onStartCommand(action("CANCEL", FILENAME), 0, 1);
    assertEquals("ERROR CANCELLED_LOADING", ask(action("LOAD", FILENAME)));
  }

  @Test
  public void screenLoadsItsSavedPlaylistAndRefreshes() {
    // The first screen is destroyed before the next launch, and that launch's screen reports saved
    // state.
    host.launch().pause().stop().destroy();
    assertTrue(Playlist.hasSavedState(host.launch().get()));

    // The second launch finds no file: the playlist is expanded, shown and saved.
    ActivityController<Audio539869> controller = host.launch();
    assertTrue(replies.contains("PLAYLIST_NOT_LOADED NOT_FOUND"));
    assertTrue(replies.contains("PLAYLIST_EXPANDED null"));
    assertEquals(3, rows(controller.get()));
    controller.pause().stop().destroy();
    host.settle();

    // Cleared so that index 0 holds the first reply of this launch, which loads the file saved by
    // the earlier launch.
    replies.clear();
    controller = host.launch();
    final Audio539869 screen = controller.get();
    assertEquals("PLAYLIST_LOADED null", replies.get(0));
    assertEquals(3, rows(screen));

    // While refresh runs, its action view is expanded; after the EXPAND reply it is collapsed.
    final MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    screen.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    host.settle();
    assertTrue(replies.contains("PLAYLIST_EXPANDED null"));
    assertFalse(refresh.isActionViewExpanded());

    // Coming back from the background reloads the saved playlist.
    replies.clear();
    controller.pause().stop();
    host.settle();
    controller.restart().start().resume();
    host.settle();
    assertTrue(replies.contains("PLAYLIST_LOADED null"));
  }

  @Test
  public void rotationKeepsTrackInfoAndMenuFlags() {
    host.launch().pause().stop().destroy();
    final ActivityController<Audio539869> controller = host.launch();
    // Sets the track info fields directly, and recreate must carry them to the new screen.
    controller.get().trackInfoArtist = "Band";
    controller.get().trackInfoYear = "1999";
    controller.recreate();
    host.settle();
    final Audio539869 screen = controller.get();
    assertEquals("Band", screen.trackInfoArtist);
    assertEquals("1999", screen.trackInfoYear);
    // After recreating, the refresh item is still in the options menu and all three rows are shown
    // again.
    assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    assertEquals(3, rows(screen));
  }
}
