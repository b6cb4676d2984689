/*
 * Runs playlist load, expand and save requests one at a time on a background service thread and
 * reports each outcome through local broadcasts. The intent's action picks a branch in
 * onHandleIntent: loads go through loadPlaylist, expands pass the current playlist and four
 * string-array resources to a PlaylistExpander, and saves go through savePlaylist. Each step
 * writes its PlaylistStatus both to a volatile field and to shared preferences, so the static
 * isLoading, isSaving and isExpanding helpers can read progress from any component. The last
 * loaded or expanded playlist sits in a static field that getCurrentPlaylist and
 * setCurrentPlaylist expose. A cancel intent is acted on in onStartCommand on the main thread,
 * which flags and cancels the loader and expander still running on the worker thread.
 */
package com.evsalix.harmonizenevergiveupjune;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evsalix.harmonizenevergiveupjune.Playlist.PlaylistExpander;
import com.evsalix.harmonizenevergiveupjune.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.evsalix.harmonizenevergiveupjune.Playlist.PlaylistFile;
import com.evsalix.harmonizenevergiveupjune.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to handle loading, saving, and expanding of playlists.
 */
public class Audio539869_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, which the service runs before any onHandleIntent call, so every broadcast
	 * below has a manager to send through.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public static String getActionPrefix() {
		return  "com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.";
	}
	/**
	 * These actions select a branch in onHandleIntent, except ACTION_CANCEL, which does its work
	 * in onStartCommand.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";	
	private static final String EXTRA_FILENAME = "com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evsalix.harmonizenevergiveupjune.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Outcome broadcasts go through LocalBroadcastManager, so only receivers registered with this
	 * process's local manager get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * This drops the trailing dot from the action prefix, giving
	 * "com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME = getActionPrefix().substring(
			0, getActionPrefix().lastIndexOf("."));
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio539869_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
	 * the worker uses it; savePlaylist also replaces it.
	 */
	private volatile PlaylistFile loader = null;
	
	private volatile PlaylistExpander expander = null;
	/**
	 * Returns null on cancel, failure, a stale file or an exception, and in those cases only the
	 * stale and exception paths change the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist newPlaylist = null;
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();		
				loader.load(this, filename);
				if (loader.isCancelled() || loader.state == PlaylistFileState.FAILED) {
					// the loader was cancelled or encountered an error
					return newPlaylist;
				}
				// Example: a 24-hour limit is 86,400,000 ms, so a file stamped 25 hours ago
				// (90,000,000 ms) is STALE. A negative age, meaning a timestamp in the future, is
				// rejected too. A limit of 0 or less turns the check off.
				long playlistAge = now - loader.timestampMillis;
				if (maxAgeInMillisecs > 0 &&
						(playlistAge < 0 || playlistAge > maxAgeInMillisecs)) {
					// reject loaded playlist as too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				newPlaylist = new Playlist(loader, this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent stores it in
				// currentPlaylist and broadcasts PLAYLIST_LOADED.
				AudioService.playlistLoaded(newPlaylist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	private volatile boolean cancelled = false;
	
	/**
	 * Make a new PlaylistManager running as a service on a separate thread
	 * 
	 */
	public Audio539869_PlaylistManager() {
		super("Audio539869_PlaylistManager");
	}

	/**
	 * Make an Intent object requesting the PlaylistManager service to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio539869_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, so loads from this intent skip the
		// 24-hour default used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREF_STATUS)) {
				String readStatus = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// The stored string must be a PlaylistStatus name, as setStatus writes it; if the
				// key is absent, the result is UNKNOWN.
				status = PlaylistStatus.valueOf(readStatus);
			}
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as loading here and as saving in isSaving, in line with an expand that
		// can be followed by savePlaylist.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name, or no playlist, is reported as ERROR_SAVING with an error
		// broadcast, and nothing is written.
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is replaced by a writer for this playlist, so onStartCommand and onDestroy
		// act on the save in progress.
		loader  = new PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.state = PlaylistFileState.SAVING;
			DataOutputStream playlistOut = null;
			try {
				// openFileOutput with MODE_PRIVATE writes to the app's private files directory and
				// replaces any existing file of that name.
				playlistOut = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, 
						Context.MODE_PRIVATE)));
				loader.write(playlistOut);
				loader.state = PlaylistFileState.DONE;
			} catch (IOException e) {
				loader.state = PlaylistFileState.FAILED;
				// The exception is rethrown so the outer catch reports ERROR_SAVING after the
				// state is marked FAILED.
				throw e;
			} finally {
				if (playlistOut != null) {
					try {
						playlistOut.flush();
					} finally {
						// Close runs in the inner finally, so the stream is closed even when flush
						// throws.
						playlistOut.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			Intent startListenersIntent = new Intent();
			startListenersIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			startListenersIntent.addCategory(Intent.CATEGORY_DEFAULT);
			startListenersIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(startListenersIntent);
			// Returning here keeps a successful save from reaching the error report below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running; only a loader that is still loading or saving is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING &&
			loader != null) {
			if (loader.state == PlaylistFileState.LOADING ||
				loader.state == PlaylistFileState.SAVING) {
				loader.state = PlaylistFileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.state == PlaylistExpanderState.PENDING ||
				expander.state == PlaylistExpanderState.EXPANDING) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(SHARED_PREF_STATUS, status.name());
				// commit writes synchronously, so a readStatus call in another component sees the
				// new status as soon as this returns.
				prefEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so setStatus must run first; filename and playlist
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent startListenersIntent = new Intent();
		startListenersIntent.setAction(BROADCAST_ERROR);
		startListenersIntent.addCategory(Intent.CATEGORY_DEFAULT);
		startListenersIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			startListenersIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			startListenersIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(startListenersIntent);		
	}

	/**
	 * Return the last successfully loaded or expanded playlist, or null.
	 * @return see above
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Handle a task to load, expand, or save a playlist
	 * @param intent the Intent that identifies the type of operation and its parameters
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
				// sender leaves out the extra.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						Intent startListenersIntent = new Intent();
						startListenersIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						startListenersIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING from loadPlaylist, or still LOADING when the loader failed
						// without an exception.
						startListenersIntent.putExtra(EXTRA_STATUS, status.name());
						startListenersIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(startListenersIntent);
					} else {
						if (loadedPlaylist != null) {
							Intent startListenersIntent = new Intent();
							startListenersIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							startListenersIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							startListenersIntent.putExtra(EXTRA_FILENAME, filename);
							startListenersIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(startListenersIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				boolean success = false;
				setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so that a setCurrentPlaylist call during expansion does
                // not change the playlist being expanded.
                Playlist incomplete = currentPlaylist;
                if (incomplete != null) {
                	String playlistId = incomplete.id;
					// Each of the four id extras must name a string-array resource; an absent
					// extra gives 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this empty-string test, so with the flag set it
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
                	Playlist complete = null;
                	if (cancelled){
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, incomplete.id);
                	} else if (incomplete != null) {
                		Resources resources = getResources();
                		if (resources != null) {
					    	expander = new PlaylistExpander(incomplete.id,
					    			incomplete.name);
					    	if (expander != null) {
				            	String[] files = resources.getStringArray(filesResId);
				            	String[] titles = resources.getStringArray(titlesResId);
				            	String[] descs = resources.getStringArray(descriptionsResId);
				            	String[] trackTypes = resources.getStringArray(trackTypesResId);
				            	// These values are copied from the incomplete playlist because the
				            	// expander is built only from its id and name plus the arrays.
				            	expander.activityClass = incomplete.activityClass;
				            	expander.header = incomplete.header;
								expander.notes = incomplete.notes;
								expander.info = incomplete.info;
								expander.options = incomplete.options;
								complete = expander.expand(files, titles, descs,
										trackTypes).toPlaylist();
								success = complete != null;
		                	}
                		}
                	}
					// Cancellation takes precedence over a result, so a playlist completed just
					// before a cancel is neither stored nor saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (success) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, and currentPlaylist is
						// replaced after that.
						AudioService.playlistExpanded(complete);
						if (complete != null) {
							Intent startListenersIntent = new Intent();
							startListenersIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							startListenersIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = complete;
							startListenersIntent.putExtra(EXTRA_PLAYLIST_ID, complete.id);
							broadcastManager.sendBroadcast(startListenersIntent);
						}
						// The save runs on this same worker call, after the EXPANDED broadcast, so
						// the status moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(complete, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this point, which is null if nothing has
				// been loaded or expanded yet.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent runs intents one after another on the
			// worker thread, so a cancel queued there would run only after the current task ends.
			// The flag stays set for the rest of this service instance.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)  {
					loader.state = PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	    // The super call still queues the cancel intent, which onHandleIntent then ignores.
	    return super.onStartCommand(intent, flags, startId);
	}
}
