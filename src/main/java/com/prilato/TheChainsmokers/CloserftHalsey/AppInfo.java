package com.prilato.TheChainsmokers.CloserftHalsey;

import android.content.Context;

/**
 * The name the app shows for itself, e.g. in the "listening to" share text.
 */
public final class AppInfo
{
  private AppInfo()
  {
  }

  /** The string resource of the application's label, or -1 when the label is not a resource. */
  public static int getNameResId(Context context)
  {
    int labelRes = context.getApplicationInfo().labelRes;
    return labelRes != 0 ? labelRes : -1;
  }

  /** The string labelResId names; -1 gives the application's own label. */
  public static String getAppName(Context context, int labelResId)
  {
    if (labelResId != -1)
    {
      return context.getString(labelResId);
    }
    return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
  }
}
