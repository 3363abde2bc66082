package com.prilato.TheChainsmokers.CloserftHalsey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. The uri is an asset file name (inside the playlist folder) for
 * ASSET tracks and a URL for REMOTE files and LIVE streams.
 */
public class AudioItem implements Parcelable
{
  /**
   * The track types of the AudioNN_track_types arrays ("asset", "remote", "live").
   */
  public enum Type
  {
    ASSET("asset"),
    REMOTE("remote"),
    LIVE("live");

    /** The name used in the resource arrays and the playlist file. */
    public final String resName;

    Type(String resName)
    {
      this.resName = resName;
    }

    public boolean isLive()
    {
      return this == LIVE;
    }

    /**
     * @return The type named by a resource array or playlist file entry.
     * @throws IllegalArgumentException for an unknown name.
     */
    public static Type fromResName(String name)
    {
      for (Type type : values())
      {
        if (type.resName.equals(name))
          return type;
      }
      throw new IllegalArgumentException("Unknown track type: " + name);
    }
  }

  public String title;
  public String artist;
  public String album;
  public String year;
  public String uri;
  public String description;
  public Type type;

  public AudioItem(String title, String description, String uri, Type type)
  {
    this.title = title;
    this.description = description;
    this.uri = uri;
    this.type = type;
  }

  protected AudioItem(Parcel in)
  {
    this.title = in.readString();
    this.artist = in.readString();
    this.album = in.readString();
    this.year = in.readString();
    this.uri = in.readString();
    this.description = in.readString();
    this.type = Type.valueOf(in.readString());
  }

  /**
   * @return A placeholder item that is the same track as no other item.
   */
  public static AudioItem empty()
  {
    return new AudioItem("", "", "", Type.REMOTE);
  }

  /**
   * Null-safe {@link #isSameAs}: two nulls are the same, one null is not.
   */
  public static boolean areSame(AudioItem a, AudioItem b)
  {
    if (a == null || b == null)
      return a == b;
    return a.isSameAs(b);
  }

  public boolean isAsset()
  {
    return this.type == Type.ASSET;
  }

  /**
   * @return true for a remote file (not a live stream), which can be cached and downloaded.
   */
  public boolean isDownloadable()
  {
    return this.type == Type.REMOTE;
  }

  /**
   * @return true when the uri is a URL others can open (remote files and live streams).
   */
  public boolean hasShareableUrl()
  {
    return (this.type == Type.REMOTE || this.type == Type.LIVE) && this.uri != null && this.uri.length() > 0;
  }

  /**
   * @return true when other is the same track: the same non-empty uri and the same type.
   */
  public boolean isSameAs(AudioItem other)
  {
    return other != null && this.uri != null && this.uri.length() > 0 && this.uri.equals(other.uri)
        && this.type == other.type;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.title);
    dest.writeString(this.artist);
    dest.writeString(this.album);
    dest.writeString(this.year);
    dest.writeString(this.uri);
    dest.writeString(this.description);
    dest.writeString(this.type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      return new AudioItem(in);
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
