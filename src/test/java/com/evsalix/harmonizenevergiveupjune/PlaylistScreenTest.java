package com.evsalix.harmonizenevergiveupjune;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

  @Test
  public void launchShowsTitleAndOneRowPerTrack() {
    final AndroidHost host = new AndroidHost();
    final Audio539869 screen = host.launch().get();

    assertEquals("Playlist", screen.getSupportActionBar().getTitle().toString());
    final String[] titles = screen.getResources().getStringArray(R.array.Audio539869_track_titles);
    final RecyclerView list = screen.findViewById(R.id.recycler);
    assertEquals(titles.length, list.getChildCount());
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    }
  }

  @Test
  public void stoppedScreenUnbindsItsServicesAfterADisconnect() {
    final AndroidHost host = new AndroidHost();
    final ActivityController<Audio539869> controller = host.launch();
    for (ServiceConnection connection : new ArrayList<>(shadowOf(host.app).getBoundServiceConnections())) {
      connection.onServiceDisconnected(null);
    }
    controller.pause().stop().destroy();
    assertEquals(0, shadowOf(host.app).getBoundServiceConnections().size());
  }
}
