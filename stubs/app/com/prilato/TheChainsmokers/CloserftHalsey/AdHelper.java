package com.prilato.TheChainsmokers.CloserftHalsey;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service whose banner a published app shows in each screen's
 * contentAdLayout. Nothing of that service can be had here, so no ad is loaded and the container
 * stays empty.
 */
public final class AdHelper
{
  private AdHelper()
  {
  }

  /** Would load a banner into the container. */
  public static void loadAd(Activity activity, LinearLayout container)
  {
  }

  /** Would refresh the banners when a screen comes back into view. */
  public static void refresh()
  {
  }
}
