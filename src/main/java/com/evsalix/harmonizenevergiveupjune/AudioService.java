package com.evsalix.harmonizenevergiveupjune;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. It is driven by the action intents and through the binder,
 * follows the playlist's repeat and shuffle modes at a track's end, and reports its state in
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  enum PlaybackState {
    Preparing,
    Playing,
    Paused,
    Stopped
  }

  private static final String ACTION_PREFIX = "com.evsalix.harmonizenevergiveupjune.audio.action.";
  private static final String BROADCAST_PREFIX = "com.evsalix.harmonizenevergiveupjune.broadcast.";
  private static final String EXTRA_PREFIX = "com.evsalix.harmonizenevergiveupjune.extra.";

  /**
   * The running service, for the playlist manager's static calls.
   */
  private static AudioService instance;

  /**
   * Index of the service's playlist among those it holds; it holds one.
   */
  int playlistIndex;
  private Playlist playlist;
  private boolean autoPlay;
  private MediaPlayer player;
  private AudioItem currentItem;
  private PlaybackState state = PlaybackState.Stopped;
  /**
   * A PLAY for a playlist the service does not hold waits here until playlistLoaded brings it.
   */
  private String pendingPlaylistId;
  private int pendingTrackIndex = -1;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcastManager;

  /**
   * Called by the playlist manager's worker once it has loaded a playlist: a PLAY that waits for
   * this playlist plays now.
   */
  static void playlistLoaded(final Playlist loaded) {
    final AudioService service = instance;
    if (service != null && loaded != null) {
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            service.pendingPlaylistId = null;
            service.setPlaylist(loaded);
            service.play(service.pendingTrackIndex);
          }
        }
      });
    }
  }

  /**
   * Called by the playlist manager when a playlist was expanded instead of loaded: the saved
   * playlist that a waiting PLAY asked for is not coming, so that PLAY is dropped.
   */
  static void playlistExpanded(final Playlist expanded) {
    final AudioService service = instance;
    if (service != null && expanded != null) {
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          if (expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
            service.pendingPlaylistId = null;
          }
        }
      });
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent != null ? intent.getAction() : null;
    if (getPlayAction().equals(action)) {
      final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
      final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
        waitForPlaylist(intent, playlistId, index);
      } else {
        play(index);
      }
    } else if (getPauseAction().equals(action)) {
      pause();
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getPreviousAction().equals(action)) {
      if (playlist != null && playlist.movePrevious()) {
        play(playlist.getCurrentIndex());
      }
    } else if (getNextAction().equals(action)) {
      if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.MANUAL)) {
        play(playlist.getCurrentIndex());
      }
    }
    return START_NOT_STICKY;
  }

  /**
   * Asks for the playlist to be loaded through the intent's PLAYLIST_LOAD_INTENT and shows the
   * track's TITLE until it comes.
   */
  private void waitForPlaylist(Intent intent, String playlistId, int index) {
    pendingPlaylistId = playlistId;
    pendingTrackIndex = index;
    final String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
    if (title != null) {
      broadcastNowPlaying(title);
    }
    final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
    if (loadIntent != null) {
      try {
        loadIntent.send();
      } catch (PendingIntent.CanceledException e) {
        pendingPlaylistId = null;
      }
    }
  }

  String getPlayAction() {
    return ACTION_PREFIX + "PLAY";
  }

  String getPauseAction() {
    return ACTION_PREFIX + "PAUSE";
  }

  String getStopAction() {
    return ACTION_PREFIX + "STOP";
  }

  String getPreviousAction() {
    return ACTION_PREFIX + "PREVIOUS";
  }

  String getNextAction() {
    return ACTION_PREFIX + "NEXT";
  }

  Playlist getPlaylist() {
    return playlist;
  }

  void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  /**
   * Recorded for the clients; the screen turns it off whenever it hands over its playlist.
   */
  void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  boolean hasTrack() {
    return currentItem != null;
  }

  String getTrackTitle() {
    return currentItem != null ? currentItem.title : getString(R.string.no_track);
  }

  AudioItem getCurrentItem() {
    return currentItem;
  }

  PlaybackState getPlaybackState() {
    return state;
  }

  boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  boolean isStreaming() {
    return currentItem != null && currentItem.isStream();
  }

  /**
   * The play position in milliseconds; -1 while nothing is prepared.
   */
  int getPosition() {
    return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
  }

  /**
   * The track's length in milliseconds; -1 while it is unknown.
   */
  int getDuration() {
    return player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1;
  }

  void seekTo(int position) {
    if (player != null && (isPlaying() || isPaused())) {
      player.seekTo(position);
      final Intent intent = broadcast("POSITION_CHANGED");
      intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
      broadcastManager.sendBroadcast(intent);
    }
  }

  Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  /**
   * Plays the playlist's track at index: resumes it when it is the paused track, otherwise
   * prepares it. An index outside the playlist starts at the first track.
   */
  private void play(int index) {
    if (playlist == null || playlist.count() == 0) {
      return;
    }
    if (!playlist.isValidIndex(index)) {
      index = 0;
    }
    final AudioItem item = playlist.getItem(index);
    playlist.setCurrentIndex(index);
    if (isPaused() && AudioItem.same(item, currentItem)) {
      player.start();
      setState(PlaybackState.Playing);
      return;
    }
    currentItem = item;
    if (player == null) {
      player = new MediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
    }
    player.reset();
    broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
    broadcastNowPlaying(item.title);
    try {
      if (item.isAsset()) {
        final AssetFileDescriptor descriptor = getAssets().openFd(item.assetPath(playlist.folder));
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        descriptor.close();
      } else {
        player.setDataSource(item.uri);
      }
      setState(PlaybackState.Preparing);
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      failed(item);
    }
  }

  private void pause() {
    if (isPlaying()) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    if (player != null && !isStopped()) {
      player.reset();
    }
    setState(PlaybackState.Stopped);
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    mediaPlayer.start();
    setState(PlaybackState.Playing);
  }

  /**
   * At a track's end the playlist's repeat and shuffle modes choose the next track; without one
   * playback stops.
   */
  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC)) {
      play(playlist.getCurrentIndex());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    failed(currentItem);
    return true;
  }

  private void failed(AudioItem item) {
    if (player != null) {
      player.reset();
    }
    setState(PlaybackState.Stopped);
    final Intent intent = broadcast("ERROR");
    intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, item != null ? item.title : ""));
    broadcastManager.sendBroadcast(intent);
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
    state = PlaybackState.Stopped;
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playbackState = newState;
    }
    final Intent intent = broadcast("STATE_CHANGED");
    intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
    intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastNowPlaying(String text) {
    final Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
    intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
    broadcastManager.sendBroadcast(intent);
  }

  private Intent broadcast(String name) {
    final Intent intent = new Intent(BROADCAST_PREFIX + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }
}
