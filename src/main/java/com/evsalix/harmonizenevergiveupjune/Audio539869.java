/*
 * Shows one playlist in a RecyclerView with a transport bar, playing through a bound AudioService
 * and caching through a bound AudioCacheService. Both bindings and the three registered receivers
 * last from onStart to onStop. Tracks come from string-array resources or, once saved state
 * exists, from Audio539869_PlaylistManager, which loads, expands and saves them and answers by
 * local broadcast. Service broadcasts update the seek bar, times, title and play/pause buttons,
 * and the time label blinks while paused. Shuffle and repeat modes persist in shared preferences
 * and are copied onto both playlists.
 */
package com.evsalix.harmonizenevergiveupjune;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio539869 extends AndromoActivity implements PlaylistAdapter.TrackClickListener, View.OnClickListener, PlaylistAdapter.TrackContextMenuListener {
  /**
   * Playlist file the manager loads and saves; it is also named in the load PendingIntent attached
   * to download-and-play requests.
   */
  private final static String PLAYLIST_FILENAME = "Audio539869_playlist.json";
  /**
   * This key and the ones below name entries of the instance-state Bundle: onSaveInstanceState
   * writes them and onCreate reads them back, so a renamed key must change on both sides.
   */
  private final static String LASTBAD7HTML = "LastBad7Html";
  private final static String SHOWINGTRACKINFO = "ShowingTrackInfo";
  private final static String INFOITEM = "GettingTrackInfo";
  private final static String INFOSCROLLY = "TrackInfoScrollY";
  private final static String INFOTITLE = "TrackInfoTitle";
  private final static String INFOARTIST = "TrackInfoArtist";
  private final static String INFOALBUM = "TrackInfoAlbum";
  private final static String INFOYEAR = "TrackInfoYear";
  private final static String INFOSHOUTCAST = "TrackInfoShoutcast";
  private final static String INFODESCRIPTION = "TrackInfoDescription";
  private final static String KEY_REFRESH_PROGRESS = "StartProgressWhenActionReady";
  private final static String KEY_REFRESH_AVAILABLE = "NeedRefreshAction";
  private final static String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private final static String KEY_STATUS_TEXT = "StatusText";
  /**
   * Managed dialog ids for showDialog: the info dialog shows gathered fields, while the loading
   * dialog's onPrepareDialog starts the lookup that fills them.
   */
  final static int DIALOG_TRACK_INFO = 2;
  final static int DIALOG_LOADING_TRACK_INFO_PROGRESS = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult reacts only to this value,
   * which is kept apart from the permission request codes 1 to 3 used for ringtone, notification
   * and alarm.
   */
  private final static int WRITE_SETTINGS_REQUEST_CODE = 50;
  private static boolean sEnabled = true;
  /**
   * Static, so the ad decision in isAdEnabled is resolved once per process and reused by every
   * later instance of this activity.
   */
  private static AndromoActivity.AdState adState = new AndromoActivity.AdState();

  private Playlist playlist;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSyncTask cacheUpdateTask;
  private CacheSyncTask cacheTask;
  /**
   * Running track-info lookup, if any; cancelled when the loading dialog is cancelled or the
   * activity is destroyed, and cleared by the completion paths.
   */
  TrackInfoTask infoTask;
  private View trackInfoView;
  /**
   * Track whose info is being fetched. It is saved in the Bundle, so when the loading dialog is
   * restored after recreation, onPrepareDialog finds it and starts the lookup again.
   */
  AudioItem pendingInfoItem;
  /**
   * Compared by isNewBadPage: a live stream whose URL equals this value skips the network lookup
   * and is shown with empty metadata.
   */
  volatile String lastBadPage;
  /**
   * Contents of the info dialog, held in fields rather than views so onPrepareDialog can refill a
   * recreated dialog from the Bundle; the dialog's OK and cancel handlers clear showingTrackInfo.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Both flags are needed: serviceBindRequested is set as soon as bindService is called, so
   * onStart does not bind twice while the connection is pending and onStop unbinds even if the
   * callback never came; serviceConnected is set only by the callback.
   */
  private boolean serviceConnected;
  private boolean serviceBindRequested;
  private AudioService audioService;
  private boolean cacheServiceBound;
  /**
   * Same role as serviceBindRequested for the cache service; onStop unbinds whenever it is set and
   * clears the cache reference.
   */
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  /**
   * Position of this class in the activity class array, found in onCreate; it stays -1 when no
   * entry matches and is passed to ActivityNames.get for share text.
   */
  int activityIndex = -1;
  /**
   * Action code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
   * write-settings screen and the storage permission prompt; -1 means nothing is pending, and the
   * result and dialog handlers reset both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private Toast toast = null;
  /**
   * Tint for the transport icons and texts, replaced by applyColors; dimTintColor tints the
   * shuffle and repeat indicators when their mode is off and equals tintColor when the toolbar
   * theme cannot be resolved.
   */
  private int tintColor = 0xdfffffff;
  private int dimTintColor = 0xdfffffff;
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  /**
   * All four start false; while a flag is false its context-menu entry is not added and the
   * matching group in onContextItemSelected does nothing.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = false;
  /**
   * When true, onCreateOptionsMenu keeps the share item as an always-shown action; when false the
   * item is removed.
   */
  private boolean shareAsAction = false;
  /**
   * Visibility the next blink gives the current-time label; flipped on each run so consecutive
   * runs alternate hidden and shown.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * Task run through the BlinkController's handler: startBlinking posts it, stopBlinking removes
   * it and forces the label visible. The null check covers runs before the label has been looked
   * up.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * True when the playlist manager has saved state; it gates loading on restart and saving on
   * stop, sets refreshActionNeeded in onCreate, and survives recreation through the Bundle.
   */
  private boolean playlistExpandable;
  private int lastRotation = -1;
  /**
   * autoPlayTrackIndex comes from the starting intent's "AutoPlayTrack" extra, and autoPlayPending
   * asks for the first track. Each is consumed once, by the service connection or by
   * updatePlaylistView, whichever finds both a playlist and a service.
   */
  private boolean autoPlayPending;
  private int autoPlayTrackIndex = -1;
  /**
   * refreshProgressPending remembers a stopRefreshProgress call made before the menu existed so
   * onCreateOptionsMenu can replay it; refreshActionNeeded decides whether the refresh item stays
   * in the menu.
   */
  private boolean refreshProgressPending;
  private boolean refreshActionNeeded;
  /**
   * Set when the activity is kept across a configuration change and cleared again in onPause.
   */
  private boolean retainingInstance;
  /**
   * Last text passed to setTrackTitle; saved in the Bundle and compared with the no-track string
   * to decide whether the title may be overwritten.
   */
  private String statusText;
  private int controlsBackgroundColor;

  /**
   * Builds the event name "audio_event" from the lower-cased module name.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public final String[] getActivityClassNames() {
    // Same array onCreate searches to resolve activityIndex; its entries are class names relative
    // to the package.
    return getResources().getStringArray(com.evsalix.harmonizenevergiveupjune.R.array.activity_000_classes);
  }

  @Override
  protected final String getModuleName() {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(com.evsalix.harmonizenevergiveupjune.R.string.Audio539869_activity_title);
  }

  @Override
  protected final boolean isAdEnabled() {
    // The first call decides and stores the result in the shared static state; the string
    // comparison is constant false, so the value is whether AdProvider finds a provider for this
    // activity.
    if (!adState.resolved) {
      adState.enabled = !"none".equals("none") || AdProvider.find((Activity) this) != null;
      adState.resolved = true;
    }
    return adState.enabled;
  }

  @Override
  protected final void setContentLayout() {
    setContentView(com.evsalix.harmonizenevergiveupjune.R.layout.audio_main);
  }

  @Override
  public final void loadAds() {
    // The base class loads first, then the ad manager attaches to the layout reserved for ads;
    // onCreate performs the same attach.
    super.loadAds();
    AdManager.attach(this, (LinearLayout) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.contentAdLayout));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The same manager registers and unregisters the three receivers in onStart and onStop; its
    // broadcasts stay inside this app process.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(com.evsalix.harmonizenevergiveupjune.R.string.Audio539869_activity_title);
    }

    // The transport bar is inflated from its stub before any button lookup, since those views
    // exist only after inflation. NO_ID keeps the ids defined in the inflated layout instead of
    // replacing the root's id.
    final ViewStub controlsStub = (ViewStub) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(com.evsalix.harmonizenevergiveupjune.R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    // Buttons found here are cached in fields and reused by updatePlayPauseButtons, which repeats
    // the lookup only while a field is still null.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    final ImageButton prevButton = (ImageButton) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    final ImageButton shuffleIndicator = (ImageButton) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    final ImageButton repeatIndicator = (ImageButton) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // The layout must contain the recycler: it is used without a null check here and in several
    // click and menu handlers.
    recyclerView = (RecyclerView) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Compares the running class name with package name + "." + each array entry. For the entry
    // "Audio539869" that is "com.evsalix.harmonizenevergiveupjune.Audio539869". The first match
    // wins.
    if (activityIndex == -1) {
      final String className = this.getClass().getName();
      final String fullClassName = this.getPackageName() + ".";
      final String[] classNames = getResources().getStringArray(com.evsalix.harmonizenevergiveupjune.R.array.activity_000_classes);
      int index = -1;
      for (int i = 0, count = classNames.length; i < count; ++i) {
        if (className.equals(fullClassName + classNames[i])) {
          index = i;
          break;
        }
      }
      activityIndex = index;
    }

    // Only influences the load below: a saved pending lookup or an open info dialog forces a
    // maximum age of 0.
    boolean startInfoTask = false;
    // Restores what onSaveInstanceState wrote; missing strings come back null and the scroll
    // offset defaults to 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWINGTRACKINFO);
      lastBadPage = savedInstanceState.getString(LASTBAD7HTML);
      pendingInfoItem = savedInstanceState.getParcelable(INFOITEM);
      if (pendingInfoItem != null) {
        startInfoTask = true;
      }

      trackInfoTitle = savedInstanceState.getString(INFOTITLE);
      trackInfoArtist = savedInstanceState.getString(INFOARTIST);
      trackInfoAlbum = savedInstanceState.getString(INFOALBUM);
      trackInfoYear = savedInstanceState.getString(INFOYEAR);
      trackInfoShoutcast = savedInstanceState.getString(INFOSHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(INFODESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(INFOSCROLLY, 0);

      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      // Shows the saved title at once, before any service broadcast can replace it.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshProgressPending = savedInstanceState.getBoolean(KEY_REFRESH_PROGRESS);
      refreshActionNeeded = savedInstanceState.getBoolean(KEY_REFRESH_AVAILABLE);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
    }

    // An "AutoPlayTrack" extra of n asks to play track n once the service and playlist are ready;
    // -1, the default, means no request.
    final Intent startingIntent = this.getIntent();
    if (startingIntent != null) {
      autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
      startingIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // While a load started by an earlier instance is still running, no second load is sent; its
    // result broadcast is handled by the receiver registered in onStart.
    final boolean isLoading = Audio539869_PlaylistManager.isLoading(this);
    if (!isLoading) {
      playlistExpandable = Playlist.hasSavedState(this);
      if (playlistExpandable) {
        refreshActionNeeded = true;
        // The value passed is the manager's maximum age: 0 when a track-info lookup is pending or
        // shown, otherwise 86400000 ms, which is 24 hours. A PLAYLIST_NOT_LOADED answer makes the
        // receiver expand the playlist instead.
        loadPlaylist(startInfoTask || showingTrackInfo ? 0L : 86400000L);
      } else {
        // No saved state: the playlist is built directly from four parallel string arrays (files,
        // titles, descriptions, types) with the same id expandPlaylist uses, and shown at once
        // without the manager.
        final Playlist.Builder builder = new Playlist.Builder(this);

        builder.id = "Audio539869/playlist_981430_612866_539869";
        builder.source = Playlist.Builder.PlaylistSource.RESOURCES;
        final Resources resources = this.getResources();
        builder.setTracks(
          resources.getStringArray(com.evsalix.harmonizenevergiveupjune.R.array.Audio539869_track_files),
          resources.getStringArray(com.evsalix.harmonizenevergiveupjune.R.array.Audio539869_track_titles),
          resources.getStringArray(com.evsalix.harmonizenevergiveupjune.R.array.Audio539869_track_descriptions),
          resources.getStringArray(com.evsalix.harmonizenevergiveupjune.R.array.Audio539869_track_types));

        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // Modes come from shared preferences, so a restart keeps the last shuffle and repeat
        // choice.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClass = getClass().getName();
        playlist = builder.build();

        updatePlaylistView();
      }
    } else {
      // On a fresh start the flags are computed here; after recreation they were already restored
      // from the Bundle and are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.hasSavedState(this);
        refreshActionNeeded = playlistExpandable;
      }
      // An expansion already running shows the refresh progress again; if the menu does not exist
      // yet the request is stored in refreshProgressPending.
      if (Audio539869_PlaylistManager.isExpanding(this)) {
        stopRefreshProgress();
      }
    }

    //noinspection ResourceType
    this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

    AdManager.attach(this, (LinearLayout) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.contentAdLayout));

    final WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyColors take the toolbar theme's text colour; a later applyThemeColor call can
    // replace it with the accent.
    applyColors(-1);
  }

  @Override
  protected final void applyThemeColor(int primaryColor, int accentColor) {
    // -1 leaves the transport bar background unchanged; any other value is stored and applied to
    // the music_controls layout when present.
    if (primaryColor != -1) {
      controlsBackgroundColor = primaryColor;
      final LinearLayout controlsLayout = (LinearLayout) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(controlsBackgroundColor);
      }
    }

    // The accent is passed on unchanged, so -1 again selects the toolbar text colour.
    applyColors(accentColor);
  }

  private void applyColors(int accentColor) {
    // -1 means: take the text color of the toolbar theme
    if (accentColor == -1) {
      // The theme attribute resolves to 0 when undefined, and tintColor then keeps its previous
      // value. An accent of opaque white is also -1 as an int and takes this branch.
      final int toolbarTheme = ThemeUtils.resolveResourceId(this, com.evsalix.harmonizenevergiveupjune.R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        tintColor = ThemeUtils.textColor(ThemeUtils.themedContext(this, toolbarTheme));
      }
    } else {
      tintColor = accentColor;
    }
    // The dim tint defaults to the full tint and is replaced only when the toolbar theme resolves;
    // it is derived from the chosen tint, not from the raw theme colour.
    dimTintColor = tintColor;
    final int themeId = ThemeUtils.resolveResourceId(this, com.evsalix.harmonizenevergiveupjune.R.attr.toolbar_theme);
    if (themeId != 0) {
      dimTintColor = ThemeUtils.dimmedTextColor(ThemeUtils.themedContext(this, themeId), tintColor);
    }

    final ImageView playView = (ImageView) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.play);
    if (playView != null) {
      playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseView = (ImageView) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView titleView = (TextView) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(tintColor);
    }
    final TextView currentView = (TextView) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(tintColor);
    }
    final ImageView prevView = (ImageView) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView nextView = (ImageView) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    // Indicators start dim here; updateShuffleIcon and updateRepeatIcon later switch them to the
    // full tint when their mode is on.
    final ImageView shuffleView = (ImageView) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeatView = (ImageView) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView totalView = (TextView) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(tintColor);
    }
  }

  @Override
  protected void onPause() {
    // Stores the first fully visible row and the playlist's state so updatePlaylistView can scroll
    // back next time.
    super.onPause();

    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Read on every start, so a changed preference takes effect when the screen comes back.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bound with the START action and player type 0; BIND_AUTO_CREATE creates the service if
    // needed, and playerConnection receives it asynchronously.
    if (!serviceConnected && !serviceBindRequested) {
      serviceBindRequested = true;
      final Intent startIntent = new Intent("com.evsalix.harmonizenevergiveupjune.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache binding is independent; its connection callback switches the cache file and starts
    // CacheSyncTask.
    if (!cacheBindRequested) {
      cacheBindRequested = true;
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop unregisters it and nulls the
    // field, so one registration exists per started period.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.evsalix.harmonizenevergiveupjune.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.evsalix.harmonizenevergiveupjune.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.evsalix.harmonizenevergiveupjune.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.evsalix.harmonizenevergiveupjune.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.evsalix.harmonizenevergiveupjune.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.evsalix.harmonizenevergiveupjune.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.evsalix.harmonizenevergiveupjune.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Shows the idle state until the service connects and onServiceConnected refreshes again.
    refreshPlayerUi();
  }

  /**
   * Reacts to the service becoming available: adopts or hands over the playlist, resumes blinking
   * for a paused track of ours, and performs any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceConnected = true;
      refreshPlayerUi();

      // A paused track of this playlist makes the time label blink, as the Paused broadcast would.
      if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        // An empty service receives this activity's playlist without auto-play. A matching one
        // replaces the activity's own object, so current index and playback state follow the
        // service and the adapter shows them. A different, non-matching playlist is left alone and
        // the controls stay idle.
        Playlist currentServicePlaylist = audioService.getPlaylist();
        if (currentServicePlaylist == null || currentServicePlaylist.count() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playlistIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(currentServicePlaylist)) {
          playlist = currentServicePlaylist;
          audioService.playlistIndex = 0;
          audioService.setAutoPlay(false);
          final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.updatePlaylist(currentServicePlaylist);
          }
        }

        // An explicit track from the intent wins over autoPlayPending; both are reset here so they
        // fire only once.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Icons follow the stored preferences, not the service's playlist.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared: audioService and serviceBindRequested stay, so onStart does not
      // bind again and onStop still unbinds.
      serviceConnected = false;
    }
  };

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The item is stored only when present; getParcelable returns null for a missing key, which
    // onCreate reads as no pending lookup.
    if (pendingInfoItem != null) {
      outState.putParcelable(INFOITEM, pendingInfoItem);
    }
    outState.putString(LASTBAD7HTML, lastBadPage);
    outState.putBoolean(SHOWINGTRACKINFO, showingTrackInfo);
    // The scroll offset is saved only while the info dialog is visible; otherwise the key is
    // absent and restoring yields 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(com.evsalix.harmonizenevergiveupjune.R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(INFOSCROLLY, trackInfoScrollY);
      }
    }

    outState.putString(INFOTITLE, trackInfoTitle);
    outState.putString(INFOALBUM, trackInfoAlbum);
    outState.putString(INFOARTIST, trackInfoArtist);
    outState.putString(INFOYEAR, trackInfoYear);
    outState.putString(INFOSHOUTCAST, trackInfoShoutcast);
    outState.putString(INFODESCRIPTION, trackInfoDescription);

    // Refresh flags and the title survive recreation so the menu and the title bar look the same
    // afterwards.
    outState.putBoolean(KEY_REFRESH_PROGRESS, refreshProgressPending);
    outState.putBoolean(KEY_REFRESH_AVAILABLE, refreshActionNeeded);
    outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(KEY_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only the manager path reacts to a restart: an EXPANDED status expands again, SAVED reloads
    // with a 24-hour maximum age, and any other status does nothing.
    if (playlistExpandable) {
      AdManager.resume();
      final PlaylistStatus playlistStatus = Audio539869_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration-change restart; onPause resets the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves the manager playlist unless a save is already running, so two saves of the same file
    // do not overlap.
    if (playlistExpandable) {
      final boolean isAlreadySaving = Audio539869_PlaylistManager.isSaving(this);
      if (!isAlreadySaving) {
        savePlaylist();
      }
    }

    // Cancelling stops the sync loop at its next per-track isCancelled check, and onPostExecute is
    // then not called.
    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }

    // Each bind request is unbound, whether or not it connected or has since disconnected. The
    // flags are reset so onStart binds again.
    if (serviceBindRequested) {
      unbindService(playerConnection);
      serviceConnected = false;
      serviceBindRequested = false;
    }
    if (cacheBindRequested) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    // Receivers go away with the bindings, so no broadcast reaches the activity while it is
    // stopped.
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views are dropped so they are looked up again; a null trackTitleView also lets
    // refreshPlayerUi rewrite the title.
    trackTitleView = null;
    seekBar = null;

    // Collapses the refresh action view and clears any pending progress request.
    startRefreshProgress();
  }

  @Override
  protected void onDestroy() {
    // The lookup is cancelled before the base class is destroyed, and the pending item and service
    // reference are dropped.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.evsalix.harmonizenevergiveupjune.R.menu.audio_list_options_menu, menu);

    // With shareAsAction false the share item is removed; otherwise it is always shown as an
    // action with the share icon.
    if (shareAsAction) {
      final MenuItem shareItem = menu.findItem(com.evsalix.harmonizenevergiveupjune.R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(com.evsalix.harmonizenevergiveupjune.R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(com.evsalix.harmonizenevergiveupjune.R.id.share);
    }

    // The refresh item exists only for a manager-backed playlist. A progress request made before
    // the menu existed is replayed now that refreshMenuItem is known.
    if (refreshActionNeeded) {
      refreshMenuItem = menu.findItem(com.evsalix.harmonizenevergiveupjune.R.id.refresh);
      if (refreshProgressPending) {
        stopRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(com.evsalix.harmonizenevergiveupjune.R.id.refresh);
    }

    // Delegates to the base class's two-argument variant with the same inflater.
    return super.onCreateOptionsMenu(inflater, menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Checks the submenu entry matching the stored mode each time the menu opens, so the radio
    // state does not lag behind a toggle from the transport bar.
    final MenuItem shuffleModeItem = menu.findItem(com.evsalix.harmonizenevergiveupjune.R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      final SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
      if (shuffleMenu != null) {
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final MenuItem checkItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
          ? com.evsalix.harmonizenevergiveupjune.R.id.shuffle_mode_off
          : com.evsalix.harmonizenevergiveupjune.R.id.shuffle_mode_on);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    final MenuItem repeatModeItem = menu.findItem(com.evsalix.harmonizenevergiveupjune.R.id.repeat_mode);
    if (repeatModeItem != null) {
      final SubMenu repeatMenu = repeatModeItem.getSubMenu();
      if (repeatMenu != null) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        // OFF, and any mode without its own case, keeps the default repeat_mode_off item.
        int checkItemId = com.evsalix.harmonizenevergiveupjune.R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK: {
            checkItemId = com.evsalix.harmonizenevergiveupjune.R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            checkItemId = com.evsalix.harmonizenevergiveupjune.R.id.repeat_mode_all;
            break;
          }
        }
        final MenuItem checkItem = repeatMenu.findItem(checkItemId);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // done marks items handled here. The shuffle cases leave it false after switching the mode, so
    // the base class also sees them; the repeat cases count as handled only when a playlist
    // exists.
    boolean done = false;

    switch (item.getItemId()) {
      case com.evsalix.harmonizenevergiveupjune.R.id.stop: {
        // Sends the service's stop action as a start command; nothing happens without a service
        // reference.
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        done = true;
        break;
      }
      case com.evsalix.harmonizenevergiveupjune.R.id.share: {
        // Share text preference: the playing track's title plus the stream URI for streams, else
        // the playlist's current item through describeTrack, else the activity name. Example:
        // title T and stream URI u give listening_to(T), a space, then u.
        String whatToShare = "";
        if (audioService != null && audioService.hasTrack()) {
          final String trackTitle = audioService.getTrackTitle();
          // A title equal to the no-track placeholder counts as no title.
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.evsalix.harmonizenevergiveupjune.R.string.no_track))) {
            whatToShare = getString(com.evsalix.harmonizenevergiveupjune.R.string.listening_to, trackTitle);
          }
          final AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isStream()) {
            if (whatToShare.length() > 0) {
              whatToShare += " ";
            }
            whatToShare += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          whatToShare = describeTrack(playlist.getCurrentItem());
        }
        if (whatToShare.length() == 0) {
          whatToShare = getString(com.evsalix.harmonizenevergiveupjune.R.string.listening_to, ActivityNames.get(this, activityIndex));
        }
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, whatToShare);
        startActivity(shareIntent);
        done = true;
        break;
      }
      // Only tells the user that there is no current track.
      case com.evsalix.harmonizenevergiveupjune.R.id.goto_current_track: {
        Toast.makeText(this, com.evsalix.harmonizenevergiveupjune.R.string.no_current_track, Toast.LENGTH_LONG).show();
        done = true;
        break;
      }
      case com.evsalix.harmonizenevergiveupjune.R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case com.evsalix.harmonizenevergiveupjune.R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case com.evsalix.harmonizenevergiveupjune.R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          done = true;
        }
        break;
      }
      case com.evsalix.harmonizenevergiveupjune.R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          done = true;
        }
        break;
      }
      case com.evsalix.harmonizenevergiveupjune.R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          done = true;
        }
        break;
      }
      case com.evsalix.harmonizenevergiveupjune.R.id.refresh: {
        // The list position is saved first; the expansion result arrives later as
        // PLAYLIST_EXPANDED or ERROR.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getString(com.evsalix.harmonizenevergiveupjune.R.string.Audio539869_activity_title);
        done = true;
        break;
      }
    }
    if (!done) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case WRITE_SETTINGS_REQUEST_CODE: {
        // Back from the system screen: if writing settings is now allowed, the stored request
        // continues with the storage permission step; otherwise the pending request is dropped.
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            requestStoragePermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1, 2 and 3 map to ringtone, notification and alarm; a denial does nothing further.
    switch (requestCode) {
      case 1: {
        // An empty result array means the request was interrupted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // Pending state is reset whatever the outcome; setAsSound above has already read
    // pendingTrackIndex.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      final int id = view.getId();
      // Play hands this activity's playlist to the service and starts its current track, or track
      // 0 without a playlist.
      if (id == com.evsalix.harmonizenevergiveupjune.R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playlistIndex = 0;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getString(com.evsalix.harmonizenevergiveupjune.R.string.Audio539869_activity_title);
        }
      } else if (id == com.evsalix.harmonizenevergiveupjune.R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == com.evsalix.harmonizenevergiveupjune.R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == com.evsalix.harmonizenevergiveupjune.R.id.prev) {
        // While the service holds this playlist, prev and next go to the service; otherwise only
        // the playlist's own cursor moves and the list redraws.
        if (isCurrentPlaylistPlaying()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.movePrevious();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.evsalix.harmonizenevergiveupjune.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == com.evsalix.harmonizenevergiveupjune.R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.moveNext(Playlist.AdvanceMode.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.evsalix.harmonizenevergiveupjune.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == com.evsalix.harmonizenevergiveupjune.R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.evsalix.harmonizenevergiveupjune.R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.evsalix.harmonizenevergiveupjune.R.string.audio_shuffle_is_off));
        }
      } else if (id == com.evsalix.harmonizenevergiveupjune.R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        switch (getRepeatMode()) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.evsalix.harmonizenevergiveupjune.R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.evsalix.harmonizenevergiveupjune.R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.evsalix.harmonizenevergiveupjune.R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Menu items carry the track index as item id and the action as group id, as
    // onCreateTrackContextMenu sets them up; an id of -1 is left to the base class.
    final int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }

    // Groups 1 to 3 set a sound, 4 shares, 6 shows info, 11 downloads then plays, 12 downloads, 13
    // cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds to 0, 19 deletes the
    // cached copy.
    switch (item.getGroupId()) {
      case 1: {
        if (ringtoneAllowed) {
          // Writing system settings is checked first; without it the write-settings screen is
          // requested, and the storage step follows from onActivityResult.
          if (canWriteSettings()) {
            requestStoragePermission(1, trackIndex);
          } else {
            requestWriteSettingsPermission(1, trackIndex);
          }
        }
        break;
      }
      case 2: {
        if (notificationSoundAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(2, trackIndex);
          } else {
            requestWriteSettingsPermission(2, trackIndex);
          }
        }
        break;
      }
      case 3: {
        if (alarmSoundAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(3, trackIndex);
          } else {
            requestWriteSettingsPermission(3, trackIndex);
          }
        }
        break;
      }
      case 4: {
        if (shareAllowed) {
          // Builds the share text for the chosen track, falling back to the activity name; a
          // missing playlist or item only shows a toast.
          Intent shareIntent = null;

          if (playlist != null) {
            final AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
              String whatToShare = describeTrack(track);
              if (whatToShare.length() == 0) {
                whatToShare = getString(com.evsalix.harmonizenevergiveupjune.R.string.listening_to, ActivityNames.get(this, activityIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, whatToShare);
            } else {
              Toast.makeText(Audio539869.this, com.evsalix.harmonizenevergiveupjune.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Audio539869.this, com.evsalix.harmonizenevergiveupjune.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }
      case 6: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null) {
            track.source.isLive();
            // The loading dialog's onPrepareDialog starts the lookup for this item.
            pendingInfoItem = track;
            showDialog(DIALOG_LOADING_TRACK_INFO_PROGRESS);
          }
        }
        break;
      }
      case 11: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null) {
            // Only cacheable, non-live tracks can be downloaded.
            if (track.isCacheable() && !track.source.isLive()) {
              // Fresh request codes keep each PendingIntent distinct: with flags 0 a matching
              // existing PendingIntent is returned with its old extras, so a reused code could
              // deliver an earlier track's play command.
              final int requestCode = RequestCodeGenerator.next();
              final Playlist queuedPlaylist = playlist;
              final String title = track.title;
              // The deferred play command carries the track index, playlist id, manager action
              // prefix and, when non-empty, the title.
              Intent playIntent = new Intent("com.evsalix.harmonizenevergiveupjune.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.PLAYER_TYPE", 0);
              if (queuedPlaylist != null) {
                playIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.PLAYLIST_ID", queuedPlaylist.id);
              }
              playIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.PLAYLIST_MANAGER_PREFIX", Audio539869_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.TITLE", title);
              }
              // A PendingIntent that loads the playlist file is attached to the play command.
              final Intent loadPlaylistIntent = Audio539869_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
              final PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0);
              playIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
              final PendingIntent startPlayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (startPlayPendingIntent != null) {
                // A bound cache service enqueues the download directly; otherwise a DOWNLOAD
                // intent starts it with autoplay and the same deferred play command.
                if (audioCacheService != null) {
                  audioCacheService.enqueueDownload(track.uri, false, true, startPlayPendingIntent);
                } else {
                  final Intent startCacheIntent = new Intent("com.evsalix.harmonizenevergiveupjune.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  startCacheIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FROM_URI", track.uri);
                  startCacheIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.AUTOPLAY", true);
                  startCacheIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.AUTOPLAY_INTENT", startPlayPendingIntent);
                  startService(startCacheIntent);
                }
              } else {
                Toast.makeText(this, com.evsalix.harmonizenevergiveupjune.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
              }
              getEventName();
              getString(com.evsalix.harmonizenevergiveupjune.R.string.Audio539869_activity_title);
            }
          }
        }
        break;
      }
      case 12: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null) {
            if (track.isCacheable() && !track.source.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.download(track.uri);
              } else {
                final Intent intent = new Intent("com.evsalix.harmonizenevergiveupjune.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FROM_URI", track.uri);
                intent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;
      }
      case 13: {
        // Needs the bound cache to read the item's state; only QUEUED or DOWNLOADING items get a
        // CANCEL sent to FileDownloader, stamped with the current time and the cache file name.
        if (playlist != null && audioCacheService != null) {
          final AudioItem track = playlist.getItem(trackIndex);
          if (track != null) {
            final AudioCacheService service = audioCacheService;
            final String uri = track.uri;
            if (service.cache != null && uri != null && uri.length() > 0) {
              final CacheItem.CacheState state = service.cache.getState(uri);
              if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.evsalix.harmonizenevergiveupjune.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                service.startService(cancelIntent);
              }
            }
          }
        }
        break;
      }
      case 14:
      case 15: {
        playTrack(trackIndex);
        getEventName();
        getString(com.evsalix.harmonizenevergiveupjune.R.string.Audio539869_activity_title);
        break;
      }
      // Pause and stop act only when the service holds this playlist and the index is playable;
      // the command then applies to whatever the service is playing.
      case 16: {
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayItem(trackIndex)) {
          audioService.playlistIndex = 0;
          audioService.setAutoPlay(false);
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case 17: {
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayItem(trackIndex)) {
          audioService.playlistIndex = 0;
          audioService.setAutoPlay(false);
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case 18: {
        // Rewind to the start: for this playlist in the service the player seeks to 0 and the
        // stored progress resets; for another playlist only the stored progress resets, and only
        // with a bound cache. The list redraws when anything changed.
        boolean playlistUpdated = false;
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayItem(trackIndex)) {
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
            }
            playlistUpdated = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
            playlistUpdated = true;
          }
          if (playlistUpdated) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: {
        if (playlist != null) {
          final AudioItem track = playlist.getItem(trackIndex);
          if (track != null) {
            if (audioCacheService != null) {
              // A bound cache deletes directly; otherwise a DELETE intent starts the cache
              // service.
              audioCacheService.deleteItem(track.uri);
            } else {
              final Intent intent = new Intent("com.evsalix.harmonizenevergiveupjune.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FROM_URI", track.uri);
              startService(intent);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }
    // Each handled group returns true, even when its conditions skipped the action.
    return true;
  }

  @Override
  public final void playTrackAt(int index) {
    // Negative indices from the adapter are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getString(com.evsalix.harmonizenevergiveupjune.R.string.Audio539869_activity_title);
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // Out-of-range indices get no menu. Each entry uses the track index as item id and its action
    // as group id; the ringtone entry also needs a phone.
    if (playlist != null && playlist.isValidIndex(index)) {
      final AudioItem track = playlist.getItem(index);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        // Info is offered only when the item exists; a null item gets the generic header.
        menu.add(6, index, 0, com.evsalix.harmonizenevergiveupjune.R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(com.evsalix.harmonizenevergiveupjune.R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, index, 0, com.evsalix.harmonizenevergiveupjune.R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundAllowed) {
        menu.add(2, index, 0, com.evsalix.harmonizenevergiveupjune.R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundAllowed) {
        menu.add(3, index, 0, com.evsalix.harmonizenevergiveupjune.R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, index, 0, com.evsalix.harmonizenevergiveupjune.R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // The inflated view is kept in a field because onPrepareDialog, showInfoSection and
        // onSaveInstanceState read it.
        trackInfoView = LayoutInflater.from(this).inflate(com.evsalix.harmonizenevergiveupjune.R.layout.audio_track_info, null);
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(com.evsalix.harmonizenevergiveupjune.R.string.track_info_dialog_title);
        return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // OK and cancel both clear showingTrackInfo, so the flag saved in the Bundle reports
            // the dialog closed.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      }
      case DIALOG_LOADING_TRACK_INFO_PROGRESS: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(com.evsalix.harmonizenevergiveupjune.R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling aborts the lookup and removes the dialog so the next show creates it afresh;
        // without a running task the cancel only closes it.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingInfoItem = null;
              removeDialog(DIALOG_LOADING_TRACK_INFO_PROGRESS);
            }
          }
        });
        return progressDialog;
      }
      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Filled from the fields on every show, including a managed re-show after recreation; empty
      // sections are hidden.
      if (showingTrackInfo && trackInfoView != null) {
        final TextView titleView = (TextView) trackInfoView.findViewById(com.evsalix.harmonizenevergiveupjune.R.id.title_text);
        if (titleView != null) {
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
            : getString(com.evsalix.harmonizenevergiveupjune.R.string.track_has_no_title));
        }
        showInfoSection(com.evsalix.harmonizenevergiveupjune.R.id.artist_heading,
          com.evsalix.harmonizenevergiveupjune.R.id.artist_line,
          com.evsalix.harmonizenevergiveupjune.R.id.artist_text, trackInfoArtist);
        showInfoSection(com.evsalix.harmonizenevergiveupjune.R.id.album_heading,
          com.evsalix.harmonizenevergiveupjune.R.id.album_line,
          com.evsalix.harmonizenevergiveupjune.R.id.album_text, trackInfoAlbum);
        showInfoSection(com.evsalix.harmonizenevergiveupjune.R.id.year_heading,
          com.evsalix.harmonizenevergiveupjune.R.id.year_line,
          com.evsalix.harmonizenevergiveupjune.R.id.year_text, trackInfoYear);
        showInfoSection(com.evsalix.harmonizenevergiveupjune.R.id.shoutcast_heading,
          com.evsalix.harmonizenevergiveupjune.R.id.shoutcast_line,
          com.evsalix.harmonizenevergiveupjune.R.id.shoutcast_text, trackInfoShoutcast);
        // The saved scroll offset is restored only when the description is shown; posting defers
        // scrollTo until after layout so there is content to scroll.
        if (showInfoSection(com.evsalix.harmonizenevergiveupjune.R.id.description_heading,
          com.evsalix.harmonizenevergiveupjune.R.id.description_line,
          com.evsalix.harmonizenevergiveupjune.R.id.description_text, trackInfoDescription)) {
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.evsalix.harmonizenevergiveupjune.R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
    } else if (id == DIALOG_LOADING_TRACK_INFO_PROGRESS) {
      // Starts the lookup for the pending item each time the loading dialog is shown.
      final AudioItem item = pendingInfoItem;
      if (item != null) {
        // Live streams: a URL other than lastBadPage runs StreamInfoTask with a StreamInfoCallback
        // bound to this activity and item; the lastBadPage URL, or a null URL, gets empty metadata
        // at once.
        if (item.source.isLive()) {
          if (isNewBadPage(item.uri)) {
            pendingInfoItem = item;
            final StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoCallback(this, item));
            infoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, StreamMetadata.empty());
          return;
        }
        pendingInfoItem = item;
        // Tag results arrive on the task's side; the fields are filled and the dialogs swapped
        // inside a handler post on the main thread. The stream section stays empty and the
        // description comes from the item.
        final TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
          @Override
          public void onComplete(final String title, final String artist, final String album, final String year) {
            infoTask = null;
            pendingInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_LOADING_TRACK_INFO_PROGRESS);
                  trackInfoTitle = title;
                  trackInfoArtist = artist;
                  trackInfoAlbum = album;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
          }
        };
        // Asset tracks are read through a file descriptor resolved from the playlist folder; an
        // IOException still shows the dialog with the item's own title and description.
        if (item.isAsset()) {
          final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
          infoTask = assetTask;
          try {
            // After recreation the playlist may still be loading; its folder is then unknown.
            final String folder = playlist != null ? playlist.folder : null;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(item.assetPath(folder))});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            pendingInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  showTrackInfo(item, null);
                }
              });
            }
            return;
          }
        }
        // Any other track is read from its URI by FileTrackInfoTask.
        final FileTrackInfoTask fileTask = new FileTrackInfoTask(tagListener);
        infoTask = fileTask;
        fileTask.execute(new String[]{item.uri});
        return;
      }
      // No pending item: the loading dialog is removed after the current show completes, through a
      // handler post.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_LOADING_TRACK_INFO_PROGRESS);
          }
        });
      }
    }
  }

  // Shows or hides the heading, line and text of one track info section; returns true if the text was shown.
  private boolean showInfoSection(int headingId, int lineId, int textId, String value) {
    final View heading = trackInfoView.findViewById(headingId);
    final View line = trackInfoView.findViewById(lineId);
    final TextView text = (TextView) trackInfoView.findViewById(textId);
    // Null and empty count alike. Without the text view the method returns false even for a
    // non-empty value, so the caller then skips restoring the scroll.
    if (value != null && value.length() > 0) {
      if (heading != null) {
        heading.setVisibility(View.VISIBLE);
      }
      if (line != null) {
        line.setVisibility(View.VISIBLE);
      }
      if (text != null) {
        text.setText(value);
        text.setVisibility(View.VISIBLE);
        return true;
      }
    } else {
      if (heading != null) {
        heading.setVisibility(View.GONE);
      }
      if (line != null) {
        line.setVisibility(View.GONE);
      }
      if (text != null) {
        text.setVisibility(View.GONE);
      }
    }
    return false;
  }

  private void setCurrentTimeText(String text) {
    // Looked up once and cached; if the layout lacks the view the text is dropped.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private boolean hasTelephony() {
    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, such as a
    // device without a radio, reports false.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean canWriteSettings() {
    // From API 23 writing system settings needs the user's grant; earlier versions grant it at
    // install, so the answer is true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private String getSoundTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        return getString(com.evsalix.harmonizenevergiveupjune.R.string.ringtone);
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        return getString(com.evsalix.harmonizenevergiveupjune.R.string.notification_sound);
      }
      case RingtoneManager.TYPE_ALARM: {
        return getString(com.evsalix.harmonizenevergiveupjune.R.string.alarm_sound);
      }
      default: {
        // Only the three RingtoneManager types used by the permission codes are valid.
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
  }

  private void setAsSound(int itemIndex, int type) {
    // Checks in order: external storage mounted, a playlist, a valid index with an item, a
    // non-live source, and for ringtones a phone; each failure shows its own toast. Example: a
    // notification sound on a phoneless device passes, a ringtone does not.
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item != null) {
          if (!item.source.isLive()) {
            final boolean canSetRingtone = hasTelephony();
            if (canSetRingtone || type != RingtoneManager.TYPE_RINGTONE) {
              // SetRingtoneService receives the item, the playlist folder and the sound type and
              // does the work; outcomes come back as RINGTONE_SET or ERROR broadcasts.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.evsalix.harmonizenevergiveupjune.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.evsalix.harmonizenevergiveupjune.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.evsalix.harmonizenevergiveupjune.SetRingtoneService.RINGTONE_TYPE", type);

              startService(intent);
            } else {
              Toast.makeText(this, com.evsalix.harmonizenevergiveupjune.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              return;
            }
          } else {
            Toast.makeText(this, getString(com.evsalix.harmonizenevergiveupjune.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
        } else {
          Toast.makeText(this, com.evsalix.harmonizenevergiveupjune.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
        }
      } else {
        Toast.makeText(this, com.evsalix.harmonizenevergiveupjune.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    } else {
      Toast.makeText(this, getString(com.evsalix.harmonizenevergiveupjune.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
  }

  void showTrackInfo(AudioItem item, StreamMetadata metadata) {
    // Clears the lookup state at once; the dialog swap is posted so it happens on the main thread
    // whichever thread calls.
    infoTask = null;
    pendingInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_LOADING_TRACK_INFO_PROGRESS);

          // Null and the shared empty instance, compared by reference, both mean no stream data,
          // and only the item's title is shown.
          if (metadata != null && metadata != StreamMetadata.empty()) {
            String title = item.title;
            String shoutcast;

            // Example: title T and stream description D give T, two line separators, then D; an
            // empty description leaves T. The stream section lists online (status not 0) or
            // offline, current of total listeners, peak, maximum and bitrate, one per line.
            final String newline = System.getProperty("line.separator");
            shoutcast = metadata.description();
            if (shoutcast.length() > 0) {
              title = title + newline + newline + shoutcast;
            }

            shoutcast = getString(metadata.status != 0 ? com.evsalix.harmonizenevergiveupjune.R.string.metadata_status_online
              : com.evsalix.harmonizenevergiveupjune.R.string.metadata_status_offline);
            shoutcast += newline;
            shoutcast += getString(com.evsalix.harmonizenevergiveupjune.R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners);
            shoutcast += newline;
            shoutcast += getString(com.evsalix.harmonizenevergiveupjune.R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcast += newline;
            shoutcast += getString(com.evsalix.harmonizenevergiveupjune.R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcast += newline;
            shoutcast += getString(com.evsalix.harmonizenevergiveupjune.R.string.metadata_bitrate, metadata.bitrate);

            trackInfoTitle = title;
            trackInfoShoutcast = shoutcast;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are blanked here, so the dialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewBadPage(item.uri);
        }
      });
    }
  }

  /**
   * Empties the track info fields before a new lookup fills them.
   */
  void clearTrackInfo() {
    trackInfoTitle = null;
    trackInfoArtist = null;
    trackInfoAlbum = null;
    trackInfoYear = null;
    trackInfoShoutcast = null;
    trackInfoDescription = null;
  }

  /**
   * Takes the filled track info fields as the finished lookup: nothing is pending any more, and
   * the dialog opens scrolled to the top.
   */
  void setTrackInfo() {
    infoTask = null;
    pendingInfoItem = null;
    trackInfoScrollY = 0;
  }

  /**
   * This screen plays audio only and has no video window to hide.
   */
  void hideVideoWindow() {
  }

  private String describeTrack(AudioItem track) {
    // Example: title T, artist A, no album, year Y gives "T (A, Y)"; album B alone gives "T (B)".
    // Streams append a space and the URI, a track without title uses its URI, and the result
    // always goes through the listening_to format.
    String whatToShare = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        final String artist = track.artist;
        final String album = track.album;
        final String year = track.year;
        final boolean withArtist = artist != null && artist.length() > 0;
        final boolean withAlbum = album != null && album.length() > 0;
        final boolean withYear = year != null && year.length() > 0;
        if (withArtist || withAlbum || withYear) {
          String details = title + " (";
          details += withArtist ? artist : "";
          details += withArtist && (withAlbum || withYear) ? ", " : "";
          details += withAlbum ? album : "";
          details += withAlbum && withYear ? ", " : "";
          details += withYear ? year : "";
          title = details + ")";
        }
        if (track.isStream()) {
          whatToShare = (title.length() > 0 ? title + " " : title) + track.uri;
        } else {
          whatToShare = title;
        }
      } else {
        final String uri = track.uri;
        if (uri != null && uri.length() > 0) {
          whatToShare = track.uri;
        }
      }
    }
    return getString(com.evsalix.harmonizenevergiveupjune.R.string.listening_to, whatToShare);
  }

  private void setTrackTitle(String title) {
    // statusText records the text even when the view is missing, so it is still saved and
    // compared.
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void showToast(String text) {
    // One Toast is reused, so quick toggles replace the visible text instead of queueing several
    // toasts.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void playTrack(int index) {
    // The playlist's cursor moves first; playback is requested only if the adapter's playlist has
    // an item at that index and a service reference exists.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem testItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
    if (testItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playlistIndex = 0;
      audioService.setAutoPlay(false);

      // The play command carries only the index; the playlist was handed over directly just
      // before.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.TRACK_INDEX", index);
      startService(intent);

      // Dropping the cached title view lets refreshPlayerUi overwrite the title with the new
      // track's.
      trackTitleView = null;

      // Without a live connection the service is bound with the play intent, so onServiceConnected
      // refreshes the UI; otherwise the UI refreshes now.
      if (!serviceConnected) {
        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlayerUi();
      }
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      // Stored under "PLAYLIST_MODE", defaulting to SEQUENTIAL; valueOf throws
      // IllegalArgumentException for a stored name that is no constant. The playlist and service
      // fallbacks apply only when no preferences object is returned.
      final String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    final ImageButton shuffleIndicator = (ImageButton) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int color;
      // SEQUENTIAL shows the plain shuffle icon dimmed; SHUFFLE keeps the current drawable at full
      // tint.
      switch (shuffleMode) {
        case SEQUENTIAL: {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(com.evsalix.harmonizenevergiveupjune.R.drawable.ic_shuffle_black_24dp));
          color = dimTintColor;
          break;
        }
        case SHUFFLE: {
          color = tintColor;
          break;
        }
        default: {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(com.evsalix.harmonizenevergiveupjune.R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String confirmation) {
    if (playlist != null) {
      // Our playlist gets the mode and, for SHUFFLE, a fresh shuffled order.
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist currentServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (currentServicePlaylist != null) {
      currentServicePlaylist.shuffleMode = shuffleMode;

      // The service's playlist reuses our shuffled order when the sizes agree or it has no tracks,
      // so both play the same order; for example 10 and 10 tracks copy, 10 and 12 make the service
      // shuffle on its own. When both are the same object the order is copied onto itself.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean restoredShuffle = false;

        if (playlist != null && playlist.shuffledOrder != null) {
          if (currentServicePlaylist.tracks == null) {
            restoredShuffle = true;
          } else if (currentServicePlaylist.tracks.size() == 0) {
            restoredShuffle = true;
          } else if (playlist.shuffledOrder.size() == currentServicePlaylist.tracks.size()) {
            restoredShuffle = true;
          }
        }
        if (restoredShuffle) {
          currentServicePlaylist.shuffledOrder = new ArrayList<>(playlist.shuffledOrder);
        } else {
          currentServicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    final SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // commit writes the preferences file synchronously before returning.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (confirmation != null && confirmation.length() > 0) {
      showToast(confirmation);
    }
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    final SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      // Stored under "REPEAT_MODE", defaulting to OFF; the same valueOf and fallback rules as the
      // shuffle mode apply.
      final String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    final ImageView repeatIndicator = (ImageView) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int color;

      // OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon at full tint, ALL_TRACKS
      // the repeat icon at full tint, since the filter set at the end is the one that remains.
      switch (repeatMode) {
        case OFF: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(com.evsalix.harmonizenevergiveupjune.R.drawable.ic_repeat_black_24dp));
          color = dimTintColor;
          break;
        }
        case ONE_TRACK: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(com.evsalix.harmonizenevergiveupjune.R.drawable.ic_repeat_one_black_24dp));
          color = tintColor;
          break;
        }
        case ALL_TRACKS: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(com.evsalix.harmonizenevergiveupjune.R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.evsalix.harmonizenevergiveupjune.R.attr.colorPrimary));
          color = tintColor;
          break;
        }
        default: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(com.evsalix.harmonizenevergiveupjune.R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmation) {
    // The mode goes to the service, the playlist, the icon and the preferences in that order; the
    // toast comes last.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);

    final SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (confirmation != null && confirmation.length() > 0) {
      showToast(confirmation);
    }
  }

  private boolean isNewBadPage(String url) {
    // A null URL is never new, so a live item without URL gets empty metadata.
    return url != null && !url.equals(lastBadPage);
  }

  private void expandPlaylist() {
    // Hands the manager a track-less playlist with this screen's id, modes and class as its
    // current one, then asks it to fill it from the four resource arrays and save the result to
    // PLAYLIST_FILENAME. The answer is PLAYLIST_EXPANDED or ERROR.
    final Intent intent = new Intent("com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio539869_PlaylistManager.class);

    final Playlist.Builder builder = new Playlist.Builder(this);
    builder.id = "Audio539869/playlist_981430_612866_539869";
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClass = getClass().getName();
    final Playlist expandablePlaylist = builder.build();
    Audio539869_PlaylistManager.setCurrentPlaylist(expandablePlaylist);

    intent.putExtra("com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.FILES_RES_ID", com.evsalix.harmonizenevergiveupjune.R.array.Audio539869_track_files);
    intent.putExtra("com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.TITLES_RES_ID", com.evsalix.harmonizenevergiveupjune.R.array.Audio539869_track_titles);
    intent.putExtra("com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.evsalix.harmonizenevergiveupjune.R.array.Audio539869_track_descriptions);
    intent.putExtra("com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.evsalix.harmonizenevergiveupjune.R.array.Audio539869_track_types);

    intent.putExtra("com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // Expands the refresh action view, or stores the request if the menu is not built yet.
    stopRefreshProgress();
  }

  private void loadPlaylist(long ifLongerThanMillisecs) {
    // The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands the playlist on
    // the latter.
    final Intent intent = new Intent("com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.action.LOAD",
      null, this, Audio539869_PlaylistManager.class);
    intent.putExtra("com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.MAX_AGE_MILLISECS", ifLongerThanMillisecs);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.action.SAVE", null, this, Audio539869_PlaylistManager.class);
    intent.putExtra("com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The playlist is put in the manager's current slot before the SAVE command is sent.
    Audio539869_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void updatePlaylistView() {
    if (recyclerView == null) {
      return;
    }

    // The first call creates the adapter with this activity as click and context-menu listener;
    // later calls only swap the playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(Audio539869.this, this, this, playlist));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.updatePlaylist(playlist);
      }
    }

    // Scrolls back to the row saved by savePlaylistState in this activity's private preferences.
    final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      final int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      // Auto-play starts only when the service is stopped, or paused on a different playlist. The
      // explicit index is consumed even when skipped: a service playing another playlist gets no
      // auto-play and the index becomes -1. Without any request the method returns before clearing
      // autoPlayPending.
      if (autoPlayTrackIndex >= 0) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        final boolean samePlaylist = playlist.matches(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (autoPlayPending) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        final boolean samePlaylist = playlist.matches(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  // Hands the given playlist to the service, keeping the service's current track and playback state.
  private void syncWithService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        final Playlist current = playlist;
        // identical stays true when the activity already holds the service's playlist object or
        // all ten compared fields agree.
        boolean identical = true;
        if (current != servicePlaylist) {
          if (current != null) {
            if (!EqualityUtils.equal(servicePlaylist.activityClass, current.activityClass)
              || !EqualityUtils.equal(servicePlaylist.id, current.id)
              || !EqualityUtils.equal(servicePlaylist.expansionMode, current.expansionMode)
              || !EqualityUtils.equal(servicePlaylist.folder, current.folder)
              || !EqualityUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
              || !EqualityUtils.equal(servicePlaylist.source, current.source)
              || !EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
              || !EqualityUtils.equal(servicePlaylist.name, current.name)
              || !EqualityUtils.equal(servicePlaylist.tracks, current.tracks)
              || !EqualityUtils.equal(servicePlaylist.shuffledOrder, current.shuffledOrder)) {
              identical = false;
            }
          } else {
            identical = false;
          }
        }
        // When the playlists differ and the service's one does not match the new one, the method
        // returns early and the service keeps its playlist. A copy, even an identical one, takes
        // the service's current track.
        if (!identical || newPlaylist != servicePlaylist) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service playlist's own index is reused while its item is still what the service
          // plays; otherwise the new playlist is searched by equals, then by URI ignoring case.
          // Example: playing a.MP3 finds a track with URI A.mp3 at index 3 when equals fails.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            index = -1;
            if (currentItem != null) {
              if (newPlaylist.tracks != null) {
                for (int i = 0, size = newPlaylist.tracks.size(); i < size; i++) {
                  if (currentItem.equals(newPlaylist.tracks.get(i))) {
                    index = i;
                    break;
                  }
                }
              }
              if (index == -1) {
                final String uri = currentItem.uri;
                if (newPlaylist.tracks != null && uri != null) {
                  for (int i = 0, size = newPlaylist.tracks.size(); i < size; i++) {
                    if (uri.equalsIgnoreCase(newPlaylist.tracks.get(i).uri)) {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          // An index of -1 or one out of range leaves the new playlist's cursor untouched.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the service's playback state and then becomes the service's
        // playlist; a service without a playlist skips all of the above and just receives it.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playlistIndex = 0;
    }
  }

  private SharedPreferences getAppPreferences() {
    // A fixed file name shared by all activities, unlike getPreferences, which is per activity
    // class and holds the list position.
    return getSharedPreferences("com.evsalix.harmonizenevergiveupjune.AudioActivity", Context.MODE_PRIVATE);
  }

  private void requestStoragePermission(int requestCode, int trackIndex) {
    // Stores the request first so the permission result and the rationale dialog can continue it.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    // Not granted: explains first when the system asks for a rationale, otherwise requests
    // directly; the answer comes back in onRequestPermissionsResult with the same code 1 to 3.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(com.evsalix.harmonizenevergiveupjune.R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // showConfirmDialog uses this listener for both buttons, so the button code decides:
              // positive requests the permission, any other code drops the pending request.
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                  ActivityCompat.requestPermissions(Audio539869.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                  break;
                }
                default: {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    } else {
      // Already granted: acts at once and clears the pending request.
      switch (requestCode) {
        case 1: {
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    // On confirm the system's write-settings screen for this package opens, selected by the
    // "package:" URI; the outcome arrives in onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
    showConfirmDialog(getString(com.evsalix.harmonizenevergiveupjune.R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.evsalix.harmonizenevergiveupjune"));
              startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
              break;
            }
            default: {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
            case DialogInterface.BUTTON_NEGATIVE: {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  private void showConfirmDialog(String msg, DialogInterface.OnClickListener yesButtonClickListener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(msg)
      .setPositiveButton(android.R.string.ok, yesButtonClickListener);
    // The same listener serves both buttons; callers tell them apart by the which argument.
    builder.setNegativeButton(android.R.string.cancel, yesButtonClickListener);
    builder.setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  private boolean isCurrentPlaylistPlaying() {
    // True whenever the service holds a playlist matching ours, whatever its playback state;
    // service broadcasts and the transport controls are gated on this.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Pause shows only while playing our playlist; exactly one of the two buttons is visible.
    isPlaying = isPlaying && isCurrentPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      // The running flag prevents posting the task twice; the first toggle happens after one
      // interval.
      if (!blinker.running) {
        blinker.handler.postDelayed(blinker.task, blinker.interval);
        blinker.running = true;
      }
    }
  }

  private void stopBlinking() {
    // Requires the looked-up time label; afterwards the label is left visible whatever phase the
    // blink was in.
    if (blinker != null && currentTimeView != null) {
      blinker.handler.removeCallbacks(blinker.task);
      blinker.running = false;
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress() {
    // Looked up lazily, because onStop clears the seekBar field.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void refreshPlayerUi() {
    // Looked up afresh each call. Without a service, or with another playlist in it, everything
    // resets to the idle state and the list redraws.
    seekBar = (SeekBar) findViewById(com.evsalix.harmonizenevergiveupjune.R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(com.evsalix.harmonizenevergiveupjune.R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        // Seek bar max and progress use the same units as the service's getDuration and
        // getPosition; -1 from either shows 0:00.
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title comes from the service only when none is cached or the placeholder is
          // showing, so a now-playing text set by broadcast is kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(com.evsalix.harmonizenevergiveupjune.R.string.no_track))) {
            setTrackTitle(audioService.getTrackTitle());
          }

          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // While playing, progressUpdater starts one second later and keeps itself going.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only when the service holds our playlist; the time label
            // follows the thumb either way.
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Reposts itself every 1000 ms while the service plays; it stops on pause or stop, or once
   * onStop has cleared seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            // A progress of -1 is clamped by the SeekBar to its minimum.
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Collapses the refresh action view and clears the pending flag; called when expansion ends or
   * fails and in onStop.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshProgressPending = false;
  }

  /**
   * Expands the refresh item's action view; without the item yet, remembers the request for
   * onCreateOptionsMenu.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshProgressPending = false;
    } else {
      refreshProgressPending = true;
    }
  }

  private void savePlaylistState() {
    if (layoutManager != null) {
      // First fully visible row, or 0 when there is none; stored with the playlist's playback
      // state name and current index.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private ServiceConnection cacheConnection = new ServiceConnection() {
    // On connection the cache switches its current file to the shared name, merges this screen's
    // own file, then reconciles items through CacheSyncTask.
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;

      final AudioCacheService service = audioCacheService;
      final String cacheName = "audio_cache.dat";
      if (cacheName.length() > 0) {
        // A cache loaded under another non-empty name is stored in the map and saved before
        // switching; an unnamed cache switches with true, and no cache at all with false.
        if (service.cache != null) {
          if (!cacheName.equals(service.currentFilename)) {
            if (service.currentFilename != null && service.currentFilename.length() > 0) {
              AudioCacheService.putCacheMap(service.currentFilename, service.cache);
              service.save(service.currentFilename);
              service.setCurrentFile(cacheName, false);
            } else {
              service.setCurrentFile(cacheName, true);
            }
          }
        } else {
          service.setCurrentFile(cacheName, false);
        }
      }

      final String filename = "Audio539869_cache.dat";
      // The per-screen file is handed to AudioCacheLoader with merge-and-delete, unless it is
      // known missing or already current.
      if (filename.length() > 0 && !AudioCacheService.wasNotFound(service, filename) && !filename.equals(service.currentFilename)) {
        Intent loadIntent = new Intent(service, AudioCacheLoader.class);
        loadIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.FILENAME", filename);
        loadIntent.putExtra("com.evsalix.harmonizenevergiveupjune.extra.MERGE_AND_DELETE", true);
        service.startService(loadIntent);
      }

      // The sync task reads the activity through its field, so the field is set before execute.
      cacheUpdateTask = new CacheSyncTask();
      cacheUpdateTask.activity = Audio539869.this;
      cacheUpdateTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // The cache reference itself stays until onStop.
      cacheServiceBound = false;
      cacheTask = null;
    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String intentAction = intent.getAction();
      if (!"com.evsalix.harmonizenevergiveupjune.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
        "com.evsalix.harmonizenevergiveupjune.SetRingtoneService.ERROR".equals(intentAction);
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();

      // Every broadcast is ignored while the service holds another playlist.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("com.evsalix.harmonizenevergiveupjune.broadcast.STATE_CHANGED".equals(intentAction)) {
        String state = intent.getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.STATE");
        intent.getIntExtra("com.evsalix.harmonizenevergiveupjune.extra.PLAYER_TYPE", 0);

        // valueOf throws for a missing or unknown state extra.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the new title and the pause button and zeroes progress; Playing does a
          // full refresh, which also restarts the progress updater; Paused blinks; Stopped resets
          // and blanks any real title.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          case Playing: {
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          }
          case Stopped: {
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(com.evsalix.harmonizenevergiveupjune.R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
        }

        // Rows redraw after each state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.evsalix.harmonizenevergiveupjune.broadcast.POSITION_CHANGED".equals(intentAction)) {
        if (seekBar != null) {
          // The position defaults to 0 when the extra is missing.
          int position = intent.getIntExtra("com.evsalix.harmonizenevergiveupjune.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.evsalix.harmonizenevergiveupjune.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
        String nowPlayingText = intent.getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.NOW_PLAYING_TEXT");
        // Empty text shows the placeholder; while stopped a real title is blanked rather than
        // replaced, so a stopped player shows an empty title.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(com.evsalix.harmonizenevergiveupjune.R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(com.evsalix.harmonizenevergiveupjune.R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.evsalix.harmonizenevergiveupjune.broadcast.TRACK_CHANGED".equals(intentAction)) {
      } else if ("com.evsalix.harmonizenevergiveupjune.broadcast.ERROR".equals(intentAction)) {
        String errorMessage = intent.getStringExtra("com.evsalix.harmonizenevergiveupjune.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String intentAction = intent.getAction();
      if ("com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
        // Whether the service should get the new playlist is decided against the old one, before
        // it is replaced.
        boolean setServicePlaylist = false;

        if (audioService != null) {
          final Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
            setServicePlaylist = true;
          }
        }

        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager's result replaces ours, keeps the stored modes, is synchronised with the
        // service, shown, and saved back.
        final Playlist newPlaylist = Audio539869_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithService(playlist);

          updatePlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          savePlaylist();

          if (setServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
          }

          refreshPlayerUi();

          // A paused track resumes blinking, as after a service connection.
          if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
        // A failed load falls back to expanding from resources.
        expandPlaylist();
      } else if ("com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
        // Same as a load without the save, which the expand request already asked for; the refresh
        // progress ends either way.
        boolean setServicePlaylist = false;
        if (audioService != null) {
          final Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
            setServicePlaylist = true;
          }
        }

        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        final Playlist expandedPlaylist = Audio539869_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithService(playlist);

          updatePlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (setServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
          }

          refreshPlayerUi();
        }
        startRefreshProgress();
      } else if ("com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
      } else if ("com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
        final String playlistStatus = intent.getStringExtra("com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          // Only an expansion error ends the refresh progress; save and load errors change
          // nothing. valueOf throws on an unknown status.
          switch (PlaylistStatus.valueOf(playlistStatus)) {
            case ERROR_SAVING: {
              break;
            }
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              startRefreshProgress();
              break;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reconciles cache entries with files on disk and with the service's playback, off the main
   * thread; onPostExecute redraws the list when anything changed.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by the cache connection before execute and read from the background thread.
     */
    Audio539869 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] data) {
      boolean updated = false;
      final Playlist playlist = activity.playlist;
      if (playlist != null && activity.audioCacheService != null) {
        final boolean storageAvailable;
        final String externalStorageState = Environment.getExternalStorageState();
        // A read-only mount counts as available, since only file existence is checked.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
          storageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
          storageAvailable = true;
        } else {
          storageAvailable = false;
        }
        final boolean autoDownload = CachePrefs.isAutoDownload();

        if (activity.audioService != null) {
          // With a service, the current item is the one it plays when it holds our playlist, else
          // an empty item; sameTrack only takes effect together with samePlaylist.
          final boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.count();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              // URIs are normalised and compared ignoring case.
              final boolean sameTrack = currentItem != null && item.uri != null && currentItem.uri != null
                && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
              if (activity.audioCacheService.hasItem(uri)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // Pinned entries whose file is gone are unpinned; downloaded entries get pinned
                // when their file exists, else reset to NONE.
                if (cacheItem.pinned) {
                  boolean fileExists = false;
                  if (storageAvailable && activity.audioCacheService != null
                    && cacheItem.path != null && cacheItem.path.length() > 0) {
                    final File cacheFile = new File(activity.audioCacheService.getItemPath(uri));
                    if (cacheFile.exists()) {
                      fileExists = true;
                    }
                  }
                  if (!fileExists) {
                    activity.audioCacheService.setItemPinned(uri, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if (storageAvailable && activity.audioCacheService != null
                    && cacheItem.path != null && cacheItem.path.length() > 0) {
                    final File cacheFile = new File(activity.audioCacheService.getItemPath(uri));
                    if (cacheFile.exists()) {
                      fileExists = true;
                    }
                  }
                  if (fileExists) {
                    activity.audioCacheService.setItemPinned(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                final CacheItem.CacheState cacheItemState = cacheItem.state;
                // Queued entries start downloading when auto-download is on; PLAYING or STREAMING
                // entries that are not the current track become STOPPED.
                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.source.isLive()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if (cacheItemState == CacheItem.CacheState.PLAYING
                  || cacheItemState == CacheItem.CacheState.STREAMING) {
                  if (!samePlaylist || !sameTrack) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }
              // The current track's entry mirrors the player: STREAMING or PLAYING while playing,
              // PAUSED when paused.
              if (samePlaylist && sameTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  updated = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        } else {
          // Without a service only the file checks run; continue skips entries that need no
          // change, so updated stays false for them.
          final int count = activity.playlist.count();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.pinned) {
                  boolean fileExists = false;
                  if (storageAvailable && activity.audioCacheService != null
                    && cacheItem.path != null && cacheItem.path.length() > 0) {
                    final File cacheFile = new File(activity.audioCacheService.getItemPath(uri));
                    if (cacheFile.exists()) {
                      fileExists = true;
                    }
                  }
                  if (!fileExists) {
                    activity.audioCacheService.setItemPinned(uri, false);
                  } else {
                    continue;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if (storageAvailable && activity.audioCacheService != null
                    && cacheItem.path != null && cacheItem.path.length() > 0) {
                    final File cacheFile = new File(activity.audioCacheService.getItemPath(uri));
                    if (cacheFile.exists()) {
                      fileExists = true;
                    }
                  }
                  if (fileExists) {
                    activity.audioCacheService.setItemPinned(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                } else {
                  continue;
                }
                updated = true;
              }
            }
          }
        }

      }
      return updated;
    }

    @Override
    protected final void onPostExecute(Object data) {
      Boolean updated = (Boolean) data;
      // Redraws only when an entry changed and the list still exists.
      if (!isCancelled() && updated && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
