package com.evsalix.harmonizenevergiveupjune;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the module screens: sets the content layout, then loads ads when the screen enables
 * them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Whether the ad check has run, and its answer.
   */
  static class AdState {
    boolean resolved;
    boolean enabled;
  }

  public abstract String[] getActivityClassNames();

  protected abstract String getModuleName();

  protected abstract String getActivityTitle();

  protected abstract boolean isAdEnabled();

  protected abstract void setContentLayout();

  public void loadAds() {
  }

  /**
   * -1 for either color leaves it as the theme gives it.
   */
  protected void applyThemeColor(int primaryColor, int accentColor) {
  }

  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentLayout();
    if (isAdEnabled()) {
      loadAds();
    }
  }
}
