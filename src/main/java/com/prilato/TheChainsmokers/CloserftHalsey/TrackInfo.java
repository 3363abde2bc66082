package com.prilato.TheChainsmokers.CloserftHalsey;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: artist, album and year, each "" when the file has none.
 */
final class TrackInfo
{
  final String artist;
  final String album;
  final String year;

  /** Reads the tags of the file the retriever has open. */
  TrackInfo(MediaMetadataRetriever retriever)
  {
    artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
    year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
  }

  private static String tag(MediaMetadataRetriever retriever, int key)
  {
    String value = retriever.extractMetadata(key);
    return value == null ? "" : value.trim();
  }
}
