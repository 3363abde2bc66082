package com.prilato.TheChainsmokers.CloserftHalsey;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup: a screen starts one when its progress dialog (3) is prepared and cancels it
 * when that dialog is cancelled. A cancelled lookup delivers nothing. Results reach the receiver,
 * if one was given, on the main thread.
 */
abstract class TrackInfoTaskHolder<P> extends AsyncTask<P, Void, LoadResult>
{
  private final AudioInfoTaskResultReceiver receiver;

  TrackInfoTaskHolder(AudioInfoTaskResultReceiver receiver)
  {
    this.receiver = receiver;
  }

  @Override
  protected void onPostExecute(LoadResult result)
  {
    if (receiver != null)
      receiver.onTrackInfoLoaded(result);
  }

  static void release(MediaMetadataRetriever retriever)
  {
    try
    {
      retriever.release();
    }
    catch (IOException | RuntimeException e)
    {
      // nothing more to free
    }
  }
}
