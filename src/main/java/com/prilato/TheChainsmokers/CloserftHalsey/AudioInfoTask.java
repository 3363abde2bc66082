package com.prilato.TheChainsmokers.CloserftHalsey;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL. A receiver gets {@link LoadResult#empty()} (null
 * when the URL gives no readable audio); an {@link InfoListener} gets the tags (null likewise).
 */
final class AudioInfoTask extends TrackInfoTaskHolder<String>
{
  private final InfoListener listener;
  private TrackInfo trackInfo;

  AudioInfoTask(AudioInfoTaskResultReceiver receiver)
  {
    super(receiver);
    listener = null;
  }

  AudioInfoTask(InfoListener listener)
  {
    super(null);
    this.listener = listener;
  }

  @Override
  protected LoadResult doInBackground(String... uris)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(uris[0], new HashMap<String, String>());
      trackInfo = new TrackInfo(retriever);
      return LoadResult.empty();
    }
    catch (RuntimeException e)
    {
      return null;
    }
    finally
    {
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(LoadResult result)
  {
    if (listener != null)
      listener.onTrackInfo(trackInfo);
    else
      super.onPostExecute(result);
  }
}
