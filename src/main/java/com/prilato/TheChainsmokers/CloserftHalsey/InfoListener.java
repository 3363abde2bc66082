package com.prilato.TheChainsmokers.CloserftHalsey;

/**
 * Receives a file's tags from {@link TrackInfoTask} or {@link AudioInfoTask} on the main thread:
 * null when the file could not be read.
 */
interface InfoListener
{
  void onTrackInfo(TrackInfo trackInfo);
}
