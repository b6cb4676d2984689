package com.evsalix.harmonizenevergiveupjune;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's items by track URI, kept in a cache file by AudioCacheSaver and read back
 * by AudioCacheLoader.
 */
final class AudioCacheMap {

  interface MapCallback {
    void onFileDeleted(String fromUri, String toPath, boolean okay);
  }

  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  MapCallback callback;
  AudioCacheApi.StatusListener statusListener;
  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

  AudioCacheMap(MapCallback callback) {
    this.callback = callback;
  }

  /**
   * Takes in the other map's items for tracks this map does not hold.
   */
  void merge(AudioCacheMap other) {
    for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
      if (!items.containsKey(entry.getKey())) {
        items.put(entry.getKey(), entry.getValue());
      }
    }
  }

  boolean hasItem(String fromUri) {
    return fromUri != null && items.containsKey(fromUri);
  }

  CacheItem getItem(String fromUri) {
    final CacheItem item = fromUri != null ? items.get(fromUri) : null;
    return item != null ? item : CacheItem.empty();
  }

  CacheItem.CacheState getState(String fromUri) {
    return getItem(fromUri).state;
  }

  /**
   * True when the track's file has been downloaded.
   */
  boolean isCached(String fromUri) {
    return getItem(fromUri).pinned;
  }

  /**
   * The track's file in the cache directory, or "" when it has no file name.
   */
  String getPath(String fromUri) {
    final String filename = getItem(fromUri).path;
    return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
  }

  String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
      "Android/data/com.evsalix.harmonizenevergiveupjune/files/audio_cache").getPath();
  }

  /**
   * A file name that no track, nor an earlier download of this one, holds: the time, counted on
   * past the names in use, then the last part of the URI's path.
   */
  String newFilename(String fromUri) {
    String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
    final int query = name.indexOf('?');
    if (query >= 0) {
      name = name.substring(0, query);
    }
    name = "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    long time = System.currentTimeMillis();
    while (isInUse(time + name)) {
      time++;
    }
    return time + name;
  }

  private boolean isInUse(String filename) {
    for (CacheItem item : items.values()) {
      if (filename.equals(item.path)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gives the track a new file name; an older file of the track is deleted and the deletion
   * reported to the callback.
   */
  void setFilename(String fromUri, String filename) {
    final String oldPath = getPath(fromUri);
    item(fromUri).path = filename;
    if (oldPath.length() > 0 && !oldPath.equals(getPath(fromUri)) && new File(oldPath).exists()) {
      final boolean okay = new File(oldPath).delete();
      if (callback != null) {
        callback.onFileDeleted(fromUri, oldPath, okay);
      }
    }
  }

  void setStatus(String fromUri, CacheItem.CacheState state) {
    if (fromUri != null) {
      item(fromUri).state = state;
      if (statusListener != null) {
        statusListener.onStatusChanged(fromUri, state);
      }
    }
  }

  void setDownloaded(String fromUri, boolean downloaded) {
    if (fromUri != null) {
      item(fromUri).pinned = downloaded;
    }
  }

  void setProgress(String fromUri, int progress) {
    if (fromUri != null) {
      item(fromUri).progress = progress;
    }
  }

  private CacheItem item(String fromUri) {
    CacheItem item = items.get(fromUri);
    if (item == null) {
      item = new CacheItem();
      items.put(fromUri, item);
    }
    return item;
  }

  /**
   * Writes the map into the app's file of that name.
   */
  void save(Context context, String filename) throws IOException {
    final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
    try {
      write(out);
    } finally {
      out.close();
    }
  }

  /**
   * Reads the app's file of that name; FileNotFoundException when there is none.
   */
  static AudioCacheMap load(Context context, String filename) throws IOException {
    final InputStream in = context.openFileInput(filename);
    try {
      return read(in);
    } finally {
      in.close();
    }
  }

  void write(OutputStream out) throws IOException {
    try {
      final JSONArray array = new JSONArray();
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        final CacheItem item = entry.getValue();
        array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path).put("pinned", item.pinned)
          .put("state", item.state.name()).put("progress", item.progress));
      }
      out.write(array.toString().getBytes("UTF-8"));
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  /**
   * Reads what write wrote; IOException when the data is not a cache map.
   */
  static AudioCacheMap read(InputStream in) throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) {
      bytes.write(buffer, 0, n);
    }
    try {
      final AudioCacheMap map = new AudioCacheMap(null);
      final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
      for (int i = 0; i < array.length(); i++) {
        final JSONObject json = array.getJSONObject(i);
        final CacheItem item = map.item(json.getString("uri"));
        item.path = json.getString("path");
        item.pinned = json.getBoolean("pinned");
        item.state = CacheItem.CacheState.valueOf(json.getString("state"));
        item.progress = json.getInt("progress");
      }
      return map;
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException(e);
    }
  }
}
