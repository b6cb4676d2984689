package com.evsalix.harmonizenevergiveupjune;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colors and resources from a context's theme.
 */
final class ThemeUtils {
  private ThemeUtils() {
  }

  /**
   * The resource id the attribute points at, or 0 when the theme does not set it.
   */
  static int resolveResourceId(Context context, int attr) {
    final TypedValue value = new TypedValue();
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  static Context themedContext(Context context, int themeId) {
    return new ContextThemeWrapper(context, themeId);
  }

  /**
   * The theme's primary text color.
   */
  static int textColor(Context context) {
    return resolveColor(context, android.R.attr.textColorPrimary);
  }

  /**
   * The color at the theme's disabled alpha.
   */
  static int dimmedTextColor(Context context, int color) {
    final TypedValue value = new TypedValue();
    float alpha = 0.5f;
    if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
      alpha = value.getFloat();
    }
    return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
  }

  /**
   * The color the attribute gives, following a color state list to its default color; 0 when
   * the theme does not set it.
   */
  static int resolveColor(Context context, int attr) {
    final TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return 0;
    }
    if (value.resourceId != 0) {
      final ColorStateList colors = ContextCompat.getColorStateList(context, value.resourceId);
      if (colors != null) {
        return colors.getDefaultColor();
      }
    }
    return value.data;
  }
}
