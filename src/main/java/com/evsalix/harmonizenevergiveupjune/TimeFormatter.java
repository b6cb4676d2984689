package com.evsalix.harmonizenevergiveupjune;

import java.util.Locale;

/**
 * Formats play times as the player shows them.
 */
final class TimeFormatter {
  private TimeFormatter() {
  }

  /**
   * "m:ss", or "h:mm:ss" from one hour on; 61,000 ms gives "1:01". Negative times give "0:00".
   */
  static String format(int millis) {
    final int seconds = Math.max(0, millis) / 1000;
    final int hours = seconds / 3600;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
