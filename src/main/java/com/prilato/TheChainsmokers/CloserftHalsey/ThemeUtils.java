package com.prilato.TheChainsmokers.CloserftHalsey;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme resources from the current theme, for the toolbar and the player
 * controls.
 */
public final class ThemeUtils
{
  /** Used where no theme says how much an inactive control fades. */
  private static final float DEFAULT_DISABLED_ALPHA = 0.5f;

  private ThemeUtils()
  {
  }

  /** The resource an attribute of the context's theme refers to, or 0 when it refers to none. */
  public static int getAttrResourceId(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    if (context.getTheme().resolveAttribute(attr, value, true))
    {
      return value.resourceId;
    }
    return 0;
  }

  /** The colour an attribute of the context's theme gives (0 when the theme has none). */
  public static int resolveColor(Context context, int attr)
  {
    TypedArray array = context.obtainStyledAttributes(new int[] { attr });
    try
    {
      return array.getColor(0, 0);
    }
    finally
    {
      array.recycle();
    }
  }

  /** The context with the theme themeResId laid over its own. */
  public static Context createThemedContext(Context context, int themeResId)
  {
    return new ContextThemeWrapper(context, themeResId);
  }

  /** The theme's primary text colour, for active controls. */
  public static int getPrimaryTextColor(Context context)
  {
    return resolveColor(context, android.R.attr.textColorPrimary);
  }

  /** The active colour faded by the theme's disabled alpha, for inactive controls. */
  public static int getInactiveColor(Context context, int activeColor)
  {
    TypedValue value = new TypedValue();
    float alpha = DEFAULT_DISABLED_ALPHA;
    if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) && (value.type == TypedValue.TYPE_FLOAT))
    {
      alpha = value.getFloat();
    }
    return fade(activeColor, alpha);
  }

  /** getPrimaryTextColor of the theme themeResId laid over the context's. */
  public static int getThemeTextColor(Context context, int themeResId)
  {
    return getPrimaryTextColor(createThemedContext(context, themeResId));
  }

  /** The colour for active controls drawn from a theme text colour: that colour itself. */
  public static int getLightColor(int themeTextColor)
  {
    return themeTextColor;
  }

  /**
   * getInactiveColor for callers that hold colours only: activeColor faded by the default disabled
   * alpha. themeTextColor is the colour activeColor was taken from.
   */
  public static int getTintColor(int themeTextColor, int activeColor)
  {
    return fade(activeColor, DEFAULT_DISABLED_ALPHA);
  }

  private static int fade(int color, float alpha)
  {
    return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
  }
}
