package com.evsalix.harmonizenevergiveupjune;

import android.content.Context;

/**
 * Titles of the screens named in activity_000_classes.
 */
final class ActivityNames {
  private ActivityNames() {
  }

  /**
   * The title string "<class>_activity_title" of the screen at that index, or "" when the index
   * is outside the array or the screen has no title.
   */
  static String get(Context context, int index) {
    final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
    if (index < 0 || index >= classNames.length) {
      return "";
    }
    final int titleId = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
    return titleId != 0 ? context.getString(titleId) : "";
  }
}
