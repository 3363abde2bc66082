package com.prilato.TheChainsmokers.CloserftHalsey;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its AssetFileDescriptor, which it closes. A receiver
 * gets {@link LoadResult#empty()} (null when the asset is not readable audio); an
 * {@link InfoListener} gets the tags (null likewise).
 */
final class TrackInfoTask extends TrackInfoTaskHolder<AssetFileDescriptor>
{
  private final InfoListener listener;
  private TrackInfo trackInfo;

  TrackInfoTask(AudioInfoTaskResultReceiver receiver)
  {
    super(receiver);
    listener = null;
  }

  TrackInfoTask(InfoListener listener)
  {
    super(null);
    this.listener = listener;
  }

  @Override
  protected LoadResult doInBackground(AssetFileDescriptor... files)
  {
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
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
      try
      {
        file.close();
      }
      catch (IOException e)
      {
        // already closed
      }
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
