package com.evsalix.harmonizenevergiveupjune;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad manager: no ad network is linked into this build, so the ad area stays
 * empty.
 */
final class AdManager {
  private AdManager() {
  }

  static void attach(Activity activity, LinearLayout adLayout) {
  }

  static void resume() {
  }
}
