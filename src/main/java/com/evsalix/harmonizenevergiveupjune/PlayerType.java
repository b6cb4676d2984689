package com.evsalix.harmonizenevergiveupjune;

/**
 * How the audio screens play their tracks.
 */
enum PlayerType {
  STREAM
}
