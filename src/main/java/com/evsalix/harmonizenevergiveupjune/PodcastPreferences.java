package com.evsalix.harmonizenevergiveupjune;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player settings.
 */
final class PodcastPreferences {
  private PodcastPreferences() {
  }

  /**
   * The stored player type; STREAM when none is stored.
   */
  static PlayerType getPlayerType(Context context) {
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
      .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
  }
}
