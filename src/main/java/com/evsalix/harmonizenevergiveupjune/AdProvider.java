package com.evsalix.harmonizenevergiveupjune;

import android.app.Activity;

/**
 * Stand-in for the ad network's provider lookup: no ad network is linked into this build, so no
 * screen has a provider.
 */
final class AdProvider {
  private AdProvider() {
  }

  static AdProvider find(Activity activity) {
    return null;
  }
}
