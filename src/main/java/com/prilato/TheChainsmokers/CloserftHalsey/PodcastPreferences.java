package com.prilato.TheChainsmokers.CloserftHalsey;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in the app's shared preferences file P.AudioActivity.
 */
public final class PodcastPreferences
{
  private PodcastPreferences()
  {
  }

  /**
   * The player type saved under key PLAYER_TYPE (a PlayerType name); STREAM when none is saved or
   * the saved name is unknown.
   */
  public static PlayerType getPlayerType(Context context)
  {
    SharedPreferences prefs = context.getSharedPreferences("com.prilato.TheChainsmokers.CloserftHalsey.AudioActivity", Context.MODE_PRIVATE);
    String name = prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name());
    try
    {
      return PlayerType.valueOf(name);
    }
    catch (IllegalArgumentException e)
    {
      return PlayerType.STREAM;
    }
  }
}
