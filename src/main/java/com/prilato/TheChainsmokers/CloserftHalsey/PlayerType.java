package com.prilato.TheChainsmokers.CloserftHalsey;

/**
 * How AudioService plays a track. The ordinal travels as the int extra PLAYER_TYPE (0 = STREAM):
 * the service plays through android.media.MediaPlayer, from a URL, an asset or a cached file.
 */
public enum PlayerType
{
  STREAM
}
