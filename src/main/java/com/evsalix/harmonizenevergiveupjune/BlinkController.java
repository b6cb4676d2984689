package com.evsalix.harmonizenevergiveupjune;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running is set. The owner posts task to
 * start and removes it to stop.
 */
final class BlinkController {
  final Handler handler = new Handler(Looper.getMainLooper());
  final int interval = 500;
  boolean running;
  final Runnable task;

  BlinkController(final Runnable action) {
    task = new Runnable() {
      @Override
      public void run() {
        action.run();
        if (running) {
          handler.postDelayed(this, interval);
        }
      }
    };
  }
}
