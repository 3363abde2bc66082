/*
 * Rows are built from the current Playlist, which may be null and then yields zero rows. Click and
 * context-menu listeners are attached once per holder and resolve the row position when the event
 * fires. Each bind reads the shared cache by name to show download state, so the status line is
 * only as fresh as the last bind. setPlaylist replaces the data and rebinds everything.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: title, description and, for a remote file, the state of its
 * download in the shared cache. The current track's title is bold. A tap calls onTrackClick and a
 * long press opens the row's context menu through onCreateTrackContextMenu.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.RowHolder>
{
  /** The cache every screen selects (AudioCacheService.selectCache). */
  private static final String SHARED_CACHE = "audio_cache.dat";

  /**
   * Receives the adapter position of the tapped row, which indexes the same Playlist.
   */
  public interface TrackClickListener
  {
    void onTrackClick(int index);
  }

  public interface TrackMenuListener
  {
    void onCreateTrackContextMenu(ContextMenu menu, int index);
  }

  private final Context context;
  private final TrackClickListener clickListener;
  private final TrackMenuListener menuListener;
  private final int rowLayout;
  /**
   * May be null; every read checks for that and treats it as an empty list.
   */
  private Playlist playlist;

  public TrackAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout)
  {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    // A full change notice, since the new list may differ in size and order from the old.
    notifyDataSetChanged();
  }

  /** The AudioItem at position, or null when there is none. */
  public Object getItem(int position)
  {
    return this.playlist != null ? this.playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount()
  {
    return this.playlist != null ? this.playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    final RowHolder holder = new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayout, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The position is read at event time, not captured at creation, because holders are reused
        // for other rows. NO_POSITION, seen while the list is being rearranged, is ignored.
        int position = holder.getAdapterPosition();
        if ((position != RecyclerView.NO_POSITION) && (TrackAdapter.this.clickListener != null))
        {
          TrackAdapter.this.clickListener.onTrackClick(position);
        }
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
      {
        // The same position rule as a tap applies, so the screen builds the menu for the row the
        // holder currently shows.
        int position = holder.getAdapterPosition();
        if ((position != RecyclerView.NO_POSITION) && (TrackAdapter.this.menuListener != null))
        {
          TrackAdapter.this.menuListener.onCreateTrackContextMenu(menu, position);
        }
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position)
  {
    AudioItem item = this.playlist != null ? this.playlist.getItem(position) : null;
    if (item == null)
    {
      // A row with no item is blanked and its optional lines hidden, so a recycled holder shows
      // nothing stale.
      holder.title.setText("");
      holder.description.setVisibility(View.GONE);
      holder.status.setVisibility(View.GONE);
      return;
    }
    holder.title.setText((item.title != null) && (item.title.length() > 0) ? item.title : item.uri);
    // NORMAL is set explicitly because a recycled holder may still carry BOLD from the earlier
    // current track.
    holder.title.setTypeface(null, this.playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    showText(holder.description, item.description);
    // Only downloadable items query the cache; other rows pass null, which hides the status line.
    showText(holder.status, item.isDownloadable() ? getCacheStatus(item.uri) : null);
  }

  private static void showText(TextView view, String text)
  {
    view.setText(text);
    // Null and empty text both hide the view, so no blank line takes space.
    view.setVisibility((text != null) && (text.length() > 0) ? View.VISIBLE : View.GONE);
  }

  /** The download state of a remote file in the shared cache, or null when there is none to show. */
  private String getCacheStatus(String uri)
  {
    AudioCacheMap cache = AudioCacheService.findCache(SHARED_CACHE);
    // hasEntry is checked before getItem, so getItem is only called for a known URI.
    if ((cache == null) || (!cache.hasEntry(uri)))
    {
      return null;
    }
    CacheItem cacheItem = cache.getItem(uri);
    switch (cacheItem.status)
    {
    case QUEUED:
      return this.context.getString(R.string.row_status_queued);
    case DOWNLOADING:
      return this.context.getString(R.string.row_status_downloading);
    case ERROR:
      return this.context.getString(R.string.row_status_error);
    default:
      // Other statuses show the downloaded label only when the entry's downloaded flag is set;
      // otherwise there is no status line.
      return cacheItem.downloaded ? this.context.getString(R.string.row_status_downloaded) : null;
    }
  }

  /**
   * Holds the three text views found once per inflated row. rowLayout must contain row_title,
   * row_description and row_status.
   */
  static class RowHolder extends RecyclerView.ViewHolder
  {
    final TextView title;
    final TextView description;
    final TextView status;

    RowHolder(View row)
    {
      super(row);
      this.title = (TextView)row.findViewById(R.id.row_title);
      this.description = (TextView)row.findViewById(R.id.row_description);
      this.status = (TextView)row.findViewById(R.id.row_status);
    }
  }
}
