/*
 * Launches the launcher activity inside the Robolectric host and reads the live view tree. It
 * prints the action bar title, the title of each laid-out playlist row, the now-playing title with
 * its current and total times, and the content descriptions of the visible control buttons. It
 * then draws the window's decor view into a bitmap and writes it out as a PNG file. The native
 * graphics mode gives the drawing real pixels, and the screen qualifiers fix its size.
 */
package com.evsalix.harmonizenevergiveupjune;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host (Robolectric) as the launcher would, prints what the screen shows
 * and writes a screenshot to target/screenshot.png. Run by the README's start command, not by the
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

  @Test
  public void start() throws IOException {
    final Audio539869 screen = new AndroidHost().launch().get();

    System.out.println("Title: " + screen.getSupportActionBar().getTitle());
    final RecyclerView list = screen.findViewById(R.id.recycler);
    // A RecyclerView's children are only the rows it has laid out, so rows below the screen's
    // 640dp height are not printed.
    for (int i = 0; i < list.getChildCount(); i++) {
      System.out.println("Row " + (i + 1) + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
    }
    System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
      + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
      + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
    final ViewGroup controls = screen.findViewById(R.id.music_controls);
    final StringBuilder shown = new StringBuilder("Controls:");
    printControls(controls, shown);
    System.out.println(shown);

    final View window = screen.getWindow().getDecorView();
    final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new android.graphics.Canvas(bitmap));
    // The path is relative to the working directory, and FileOutputStream throws if the target
    // folder does not already exist.
    try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
      // PNG is lossless, so the quality value of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/screenshot.png");
  }

  /**
   * Walks the tree depth first and appends the descriptions in layout order. Only each button's
   * own visibility is checked, so a visible button inside a hidden group is still printed.
   */
  private static void printControls(ViewGroup group, StringBuilder shown) {
    for (int i = 0; i < group.getChildCount(); i++) {
      final View child = group.getChildAt(i);
      if (child instanceof ImageButton && child.getVisibility() == View.VISIBLE) {
        shown.append(' ').append(child.getContentDescription());
      } else if (child instanceof ViewGroup) {
        printControls((ViewGroup) child, shown);
      }
    }
  }
}
