package com.evsalix.harmonizenevergiveupjune;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with the play cursor and the shuffle and repeat modes that move
 * it.
 */
final class Playlist {

  enum ShuffleMode {
    SEQUENTIAL,
    SHUFFLE
  }

  enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
  }

  enum ExpansionMode {
    AUTOMATIC
  }

  /**
   * MANUAL is a step the user asks for; AUTOMATIC is the step at a track's end, which follows the
   * repeat mode.
   */
  enum AdvanceMode {
    MANUAL,
    AUTOMATIC
  }

  String id;
  String name;
  String folder;
  String activityClass;
  Builder.PlaylistSource source;
  ExpansionMode expansionMode;
  ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  RepeatMode repeatMode = RepeatMode.OFF;
  AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
  List<AudioItem> tracks = new ArrayList<>();
  List<Integer> shuffledOrder;
  String header;
  String notes;
  String info;
  String options;
  /**
   * -1 until a track is chosen.
   */
  private int currentIndex = -1;

  private Playlist() {
  }

  /**
   * The playlist that a PlaylistFile has loaded.
   */
  Playlist(PlaylistFile file, Context context) {
    final JSONObject json = file.json;
    id = json.optString("id", null);
    name = json.optString("name", null);
    folder = json.optString("folder", null);
    activityClass = json.optString("activityClass", null);
    source = json.has("source") ? Builder.PlaylistSource.valueOf(json.optString("source")) : null;
    expansionMode = json.has("expansionMode") ? ExpansionMode.valueOf(json.optString("expansionMode")) : null;
    shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
    repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
    header = json.optString("header", null);
    notes = json.optString("notes", null);
    info = json.optString("info", null);
    options = json.optString("options", null);
    final JSONArray trackArray = json.optJSONArray("tracks");
    for (int i = 0; trackArray != null && i < trackArray.length(); i++) {
      final JSONObject track = trackArray.optJSONObject(i);
      final AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
        track.optString("description", null), AudioItem.Source.valueOf(track.optString("source")));
      item.artist = track.optString("artist", null);
      item.album = track.optString("album", null);
      item.year = track.optString("year", null);
      tracks.add(item);
    }
    final JSONArray order = json.optJSONArray("shuffledOrder");
    if (order != null) {
      shuffledOrder = new ArrayList<>();
      for (int i = 0; i < order.length(); i++) {
        shuffledOrder.add(order.optInt(i));
      }
    }
    currentIndex = json.optInt("currentIndex", -1);
  }

  private JSONObject toJson() throws JSONException {
    final JSONObject json = new JSONObject();
    json.put("id", id).put("name", name).put("folder", folder).put("activityClass", activityClass);
    json.put("source", source != null ? source.name() : null);
    json.put("expansionMode", expansionMode != null ? expansionMode.name() : null);
    json.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name());
    json.put("header", header).put("notes", notes).put("info", info).put("options", options);
    final JSONArray trackArray = new JSONArray();
    for (AudioItem item : tracks) {
      trackArray.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
        .put("artist", item.artist).put("album", item.album).put("year", item.year).put("source", item.source.name()));
    }
    json.put("tracks", trackArray);
    if (shuffledOrder != null) {
      json.put("shuffledOrder", new JSONArray(shuffledOrder));
    }
    json.put("currentIndex", currentIndex);
    return json;
  }

  /**
   * Playlists hold no shared state, so there is nothing to set up before they are compared.
   */
  static void prepare() {
  }

  /**
   * True when the screen has stored its list state (see the screen's savePlaylistState), which
   * means the playlist has been shown before and may be loaded from its file.
   */
  static boolean hasSavedState(Context context) {
    return context instanceof Activity
      && ((Activity) context).getPreferences(Context.MODE_PRIVATE).contains("currentTrack");
  }

  int count() {
    return tracks != null ? tracks.size() : 0;
  }

  boolean isValidIndex(int index) {
    return index >= 0 && index < count();
  }

  AudioItem getItem(int index) {
    return isValidIndex(index) ? tracks.get(index) : null;
  }

  String getItemUri(int index) {
    final AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  boolean canPlayItem(int index) {
    final String uri = getItemUri(index);
    return uri != null && uri.length() > 0;
  }

  int getCurrentIndex() {
    return currentIndex;
  }

  void setCurrentIndex(int index) {
    currentIndex = index;
  }

  AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /**
   * The same playlist, by id and screen, whatever its tracks.
   */
  boolean matches(Playlist other) {
    return other != null && EqualityUtils.equal(id, other.id) && EqualityUtils.equal(activityClass, other.activityClass);
  }

  /**
   * A new random play order.
   */
  void shuffle() {
    final List<Integer> order = sequentialOrder();
    Collections.shuffle(order);
    shuffledOrder = order;
  }

  private List<Integer> sequentialOrder() {
    final List<Integer> order = new ArrayList<>();
    for (int i = 0; i < count(); i++) {
      order.add(i);
    }
    return order;
  }

  private List<Integer> playOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      if (shuffledOrder == null || shuffledOrder.size() != count()) {
        shuffle();
      }
      return shuffledOrder;
    }
    return sequentialOrder();
  }

  /**
   * Moves to the next track in play order. At a track's end (AUTOMATIC) repeating one track stays
   * on it, and past the last track only ALL_TRACKS wraps to the first; otherwise it returns false
   * and the cursor stays. A manual step always wraps.
   */
  boolean moveNext(AdvanceMode mode) {
    if (count() == 0) {
      return false;
    }
    if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    final List<Integer> order = playOrder();
    int position = order.indexOf(currentIndex) + 1;
    if (position >= order.size()) {
      if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      position = 0;
    }
    currentIndex = order.get(position);
    return true;
  }

  /**
   * Moves to the previous track in play order, wrapping from the first to the last.
   */
  boolean movePrevious() {
    if (count() == 0) {
      return false;
    }
    final List<Integer> order = playOrder();
    int position = order.indexOf(currentIndex) - 1;
    if (position < 0) {
      position = order.size() - 1;
    }
    currentIndex = order.get(position);
    return true;
  }

  /**
   * Tracks from the four parallel resource arrays, matched by position; a missing entry reads as
   * "".
   */
  private static List<AudioItem> tracksFrom(String[] files, String[] titles, String[] descriptions, String[] types) {
    final List<AudioItem> items = new ArrayList<>();
    for (int i = 0; i < files.length; i++) {
      items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Source.fromType(entry(types, i))));
    }
    return items;
  }

  private static String entry(String[] values, int index) {
    return values != null && index < values.length ? values[index] : "";
  }

  static final class Builder {
    enum PlaylistSource {
      RESOURCES
    }

    String id;
    PlaylistSource source;
    ExpansionMode expansionMode;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    String activityClass;
    private List<AudioItem> tracks = new ArrayList<>();

    Builder(Context context) {
    }

    void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      tracks = tracksFrom(files, titles, descriptions, types);
    }

    Playlist build() {
      final Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.source = source;
      playlist.expansionMode = expansionMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.activityClass = activityClass;
      playlist.tracks = tracks;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }
  }

  /**
   * A playlist as JSON in the app's files, stamped with the time it was written.
   */
  static final class PlaylistFile {
    enum PlaylistFileState {
      LOADING,
      SAVING,
      DONE,
      FAILED,
      CANCELLED
    }

    volatile PlaylistFileState state = PlaylistFileState.DONE;
    long timestampMillis;
    private JSONObject json;

    PlaylistFile() {
    }

    PlaylistFile(Playlist playlist) {
      try {
        json = playlist.toJson();
      } catch (JSONException e) {
        state = PlaylistFileState.FAILED;
      }
    }

    /**
     * Reads the file; FileNotFoundException when it is absent. A file that is not a playlist
     * leaves the state FAILED.
     */
    void load(Context context, String filename) throws IOException {
      state = PlaylistFileState.LOADING;
      final InputStream in = context.openFileInput(filename);
      try {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
          bytes.write(buffer, 0, n);
        }
        if (isCancelled()) {
          return;
        }
        json = new JSONObject(bytes.toString("UTF-8"));
        timestampMillis = json.getLong("timestamp");
        state = PlaylistFileState.DONE;
      } catch (JSONException e) {
        state = PlaylistFileState.FAILED;
      } finally {
        in.close();
      }
    }

    void write(DataOutputStream out) throws IOException {
      if (json == null) {
        throw new IOException("No playlist to write");
      }
      try {
        timestampMillis = System.currentTimeMillis();
        json.put("timestamp", timestampMillis);
      } catch (JSONException e) {
        throw new IOException(e);
      }
      out.write(json.toString().getBytes("UTF-8"));
    }

    boolean isCancelled() {
      return state == PlaylistFileState.CANCELLED;
    }
  }

  /**
   * Builds the complete playlist from the four resource arrays.
   */
  static final class PlaylistExpander {
    enum PlaylistExpanderState {
      PENDING,
      EXPANDING,
      DONE,
      CANCELLED
    }

    volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
    private final String id;
    private final String name;
    String activityClass;
    String header;
    String notes;
    String info;
    String options;
    private List<AudioItem> tracks;

    PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      if (!isCancelled()) {
        state = PlaylistExpanderState.EXPANDING;
        tracks = tracksFrom(files, titles, descriptions, types);
        if (!isCancelled()) {
          state = PlaylistExpanderState.DONE;
        }
      }
      return this;
    }

    /**
     * The expanded playlist; null when the expansion was cancelled.
     */
    Playlist toPlaylist() {
      if (isCancelled() || tracks == null) {
        return null;
      }
      final Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.name = name;
      playlist.activityClass = activityClass;
      playlist.source = Builder.PlaylistSource.RESOURCES;
      playlist.expansionMode = ExpansionMode.AUTOMATIC;
      playlist.header = header;
      playlist.notes = notes;
      playlist.info = info;
      playlist.options = options;
      playlist.tracks = tracks;
      return playlist;
    }

    void cancel() {
      state = PlaylistExpanderState.CANCELLED;
    }

    boolean isCancelled() {
      return state == PlaylistExpanderState.CANCELLED;
    }
  }
}
