/*
 * Drives the playlist screen and its AudioService under Robolectric through row taps, button
 * clicks, context and options menu items and simulated time, then checks titles, times, button
 * visibility, row selection and the service state. The helpers that act (click, play, rowMenu,
 * elapse) each call host.settle afterwards, so the asserts read the state after the action. elapse
 * advances the main looper's clock, and that is what moves a track toward its end. The tones are
 * two seconds long ("0:02"), so 2100 ms crosses a track's end, and the next assert sees what the
 * repeat or shuffle mode picked.
 */
package com.evsalix.harmonizenevergiveupjune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  private final AndroidHost host = new AndroidHost();
  /**
   * Current screen. launch and the tests reassign it after each relaunch, and every helper reads
   * it, so it must be set before any helper is used.
   */
  private Audio539869 screen;

  private Audio539869 launch() {
    screen = host.launch().get();
    return screen;
  }

  /**
   * Casts the view found by id to TextView, so the id must name a TextView.
   */
  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private boolean shows(int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /**
   * Child views of the RecyclerView by position; these match track indices here because all three
   * rows are laid out.
   */
  private View row(int index) {
    return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    host.settle();
  }

  private void play(int index) {
    row(index).performClick();
    host.settle();
  }

  /**
   * Sends a context menu item whose item id is the track index and whose group id is passed as it
   * stands.
   */
  private void rowMenu(int track, int group) {
    final RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(group);
    screen.onContextItemSelected(item);
    host.settle();
  }

  /**
   * Advances the main looper's clock so delayed work runs. For example, 1000 ms after a track
   * starts, time_current reads 0:01.
   */
  private void elapse(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    host.settle();
  }

  @Test
  public void tappingARowPlaysItsTrack() {
    ActivityController<Audio539869> controller = host.launch();
    screen = controller.get();
    // Row 1 is the middle tone. Its total of 0:02 and the shown pause button confirm that it
    // started.
    play(1);

    assertEquals("Middle tone", text(R.id.track_title));
    assertEquals("0:02", text(R.id.time_total));
    assertTrue(shows(R.id.pause));
    assertFalse(shows(R.id.play));
    assertTrue(row(1).isSelected());
    assertFalse(row(0).isSelected());
    // After 1000 ms the seek bar progress, in milliseconds, divided by 1000 gives 1.
    elapse(1000);
    assertEquals("0:01", text(R.id.time_current));
    assertEquals(1, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);

    // Reopened while the service plays (an expanded, then a loaded playlist), the screen shows the
    // service's track, and the service goes on from it.
    controller.pause().stop().destroy();
    controller = host.launch();
    screen = controller.get();
    assertEquals("Middle tone", text(R.id.track_title));
    assertTrue(shows(R.id.pause));
    assertTrue(row(1).isSelected());
    controller.pause().stop().destroy();
    host.settle();
    // 1000 ms were already played, so 1100 ms more passes the two-second end while no screen
    // exists. The service moves from the middle tone (index 1) to the high tone (index 2).
    elapse(1100);
    screen = host.launch().get();
    assertEquals("High tone", text(R.id.track_title));
    assertTrue(row(2).isSelected());
    // The high tone is the last of the three tracks. With repeat-all, its end after 2100 ms wraps
    // to the low tone at index 0.
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
    elapse(2100);
    assertEquals("Low tone", text(R.id.track_title));
  }

  @Test
  public void controlsPauseResumeSkipSeekAndStop() {
    launch();
    play(0);
    final AudioService service = host.service(AudioService.class);

    // While paused, the current time blinks: it is hidden at 500 ms and shown again at 1000 ms.
    click(R.id.pause);
    assertTrue(service.isPaused());
    assertTrue(shows(R.id.play));
    elapse(500);
    assertNotEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    elapse(500);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

    // Resuming keeps the low tone (index 0) that play(0) started.
    click(R.id.play);
    assertTrue(service.isPlaying());
    assertEquals("Low tone", text(R.id.track_title));

    click(R.id.next);
    assertEquals("Middle tone", text(R.id.track_title));
    // From the middle tone, one prev returns to the low tone. A second prev goes back past the
    // first track to the last one, the high tone.
    click(R.id.prev);
    click(R.id.prev);
    assertEquals("High tone", text(R.id.track_title));

    final SeekBar seekBar = screen.findViewById(R.id.seekbar);
    // Calls the listener as a user drag to 1500 ms. The service position divided by 100 is 15, and
    // 1.5 s shows as 0:01, in whole seconds only.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
    host.settle();
    assertEquals(15, service.getPosition() / 100);
    assertEquals("0:01", text(R.id.time_current));

    // Stop from the options menu resets the time to 0:00 and clears the title.
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
    host.settle();
    assertTrue(service.isStopped());
    assertTrue(shows(R.id.play));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("", text(R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatAreStoredAndFollowedAtATracksEnd() {
    launch();
    // The first press of the repeat indicator repeats the current song, so the high tone plays
    // again after its end.
    click(R.id.indicator_repeat);
    assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
    play(2);
    elapse(2100);
    assertEquals("High tone", text(R.id.track_title));

    // A second press switches to repeating all, so the end of the high tone, the last track, wraps
    // to the low tone.
    click(R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    elapse(2100);
    assertEquals("Low tone", text(R.id.track_title));

    // Repeat is turned off before shuffle, so a track's end follows the shuffled order.
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    final Playlist playlist = host.service(AudioService.class).getPlaylist();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    // shuffledOrder holds playlist indices, and current is the playing track's position in it. The
    // following position decides the title after the end; if current is the last position, the
    // service is stopped instead.
    final int current = playlist.shuffledOrder.indexOf(playlist.getCurrentIndex());
    elapse(2100);
    if (current + 1 < playlist.count()) {
      assertEquals(playlist.getItem(playlist.shuffledOrder.get(current + 1)).title, text(R.id.track_title));
    } else {
      assertTrue(host.service(AudioService.class).isStopped());
    }

    // A new screen reads the stored modes: the submenus check them.
    screen = host.launch().get();
    final android.view.Menu menu = shadowOf(screen).getOptionsMenu();
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
  }

  @Test
  public void autoPlayTrackExtraPlaysThatTrackOnceConnected() {
    // The AutoPlayTrack extra names index 2, the high tone, which plays once the screen is set up.
    final Intent intent = new Intent(Intent.ACTION_MAIN).setClass(host.app, Audio539869.class).putExtra("AutoPlayTrack", 2);
    screen = Robolectric.buildActivity(Audio539869.class, intent).setup().get();
    host.settle();
    assertEquals("High tone", text(R.id.track_title));
    assertTrue(host.service(AudioService.class).isPlaying());
  }

  @Test
  public void rowMenuPlaysPausesAndStops() {
    launch();
    final AudioService service = host.service(AudioService.class);
    // The group ids are passed as they stand. The asserts after each call show the title and
    // service state each one leads to.
    rowMenu(1, 14);
    assertEquals("Middle tone", text(R.id.track_title));
    rowMenu(1, 16);
    assertTrue(service.isPaused());
    rowMenu(2, 15);
    assertEquals("High tone", text(R.id.track_title));
    assertTrue(service.isPlaying());
    rowMenu(2, 17);
    assertTrue(service.isStopped());
  }

  @Test
  public void aTrackThatFailsToPlayShowsItsError() {
    // A media info provider that returns null gives the shadow player no media info for any
    // source, so starting the low tone fails.
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
    launch();
    play(0);
    assertEquals("Unable to play Low tone", text(R.id.track_title));
    assertTrue(host.service(AudioService.class).isStopped());
  }
}
