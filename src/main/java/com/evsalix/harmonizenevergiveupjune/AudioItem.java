package com.evsalix.harmonizenevergiveupjune;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what it is called, and its tags.
 */
final class AudioItem implements Parcelable {

  /**
   * Where a track comes from. The names are the track type strings of the resource arrays, in
   * lower case.
   */
  enum Source {
    ASSET,
    FILE,
    STREAM,
    LIVE;

    boolean isLive() {
      return this == LIVE;
    }

    /**
     * An unknown or empty type reads as ASSET, the type of the tracks shipped with the app.
     */
    static Source fromType(String type) {
      for (Source source : values()) {
        if (source.name().equalsIgnoreCase(type)) {
          return source;
        }
      }
      return ASSET;
    }
  }

  private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

  String uri;
  String title;
  String description;
  String artist;
  String album;
  String year;
  Source source;

  AudioItem(String uri, String title, String description, Source source) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.source = source;
  }

  static AudioItem empty() {
    return EMPTY;
  }

  /**
   * Both null, or the same source at the same normalized URI.
   */
  static boolean same(AudioItem a, AudioItem b) {
    if (a == null || b == null) {
      return a == b;
    }
    return a.source == b.source && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
  }

  /**
   * The URI without surrounding blanks or a "file://" scheme; "" for null.
   */
  static String normalizeUri(String uri) {
    if (uri == null) {
      return "";
    }
    final String trimmed = uri.trim();
    return trimmed.startsWith("file://") ? trimmed.substring("file://".length()) : trimmed;
  }

  /**
   * The path of an asset track: an asset in a subfolder is opened as "folder/uri", so folder
   * "music" with uri "a.mp3" gives "music/a.mp3". An empty or null folder uses the uri alone.
   */
  String assetPath(String folder) {
    return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
  }

  boolean isStream() {
    return source == Source.STREAM || source == Source.LIVE;
  }

  /**
   * Only tracks fetched over the network can be downloaded into the cache.
   */
  boolean isCacheable() {
    return source == Source.STREAM;
  }

  boolean isAsset() {
    return source == Source.ASSET;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AudioItem)) {
      return false;
    }
    final AudioItem other = (AudioItem) o;
    return source == other.source && EqualityUtils.equal(uri, other.uri) && EqualityUtils.equal(title, other.title)
      && EqualityUtils.equal(description, other.description) && EqualityUtils.equal(artist, other.artist)
      && EqualityUtils.equal(album, other.album) && EqualityUtils.equal(year, other.year);
  }

  @Override
  public int hashCode() {
    return normalizeUri(uri).hashCode();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(source.name());
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      final String uri = in.readString();
      final String title = in.readString();
      final String description = in.readString();
      final AudioItem item = new AudioItem(uri, title, description, Source.FILE);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.source = Source.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
