package com.prilato.TheChainsmokers.CloserftHalsey;

/**
 * Stand-in for the analytics service a published app reports its events to. Nothing of that
 * service can be had here, so events go nowhere.
 */
public final class Analytics
{
  private Analytics()
  {
  }

  /** Would report one event (e.g. "Audio", "Play", the screen) to the analytics service. */
  public static void logEvent(String category, String action, String label)
  {
  }
}
