package com.prilato.TheChainsmokers.CloserftHalsey;

/**
 * Receives the result of {@link TrackInfoTask} or {@link AudioInfoTask} on the main thread:
 * {@link LoadResult#empty()} once the file has been read (a file has no station figures), or null
 * when it could not be read.
 */
abstract class AudioInfoTaskResultReceiver
{
  protected abstract void onTrackInfoLoaded(LoadResult result);
}
