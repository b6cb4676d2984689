/*
 * Checks that a launched screen's action bar reads "Playlist" and that the list shows one row per
 * entry of the track titles array, with each row's title matching its entry in order.
 */
package com.evsalix.harmonizenevergiveupjune;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

  @Test
  public void launchShowsTitleAndOneRowPerTrack() {
    final AndroidHost host = new AndroidHost();
    final Audio539869 screen = host.launch().get();

    assertEquals("Playlist", screen.getSupportActionBar().getTitle().toString());
    final String[] titles = screen.getResources().getStringArray(R.array.Audio539869_track_titles);
    final RecyclerView list = screen.findViewById(R.id.recycler);
    // The child count equals the number of titles because all three rows are laid out at once.
    assertEquals(titles.length, list.getChildCount());
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    }
  }
}
