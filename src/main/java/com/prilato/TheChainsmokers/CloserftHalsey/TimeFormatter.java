package com.prilato.TheChainsmokers.CloserftHalsey;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public final class TimeFormatter
{
  private TimeFormatter()
  {
  }

  /** Milliseconds as "m:ss" (minutes are not capped at 59); a negative time reads "0:00". */
  public static String format(int millis)
  {
    int seconds = Math.max(millis, 0) / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
