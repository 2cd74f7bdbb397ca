/*
 * Runs playlist jobs in the background: it loads a playlist from a file, expands the current
 * playlist with tracks from string-array resources, and saves a playlist to a file. As an
 * IntentService, it handles one queued intent at a time on a worker thread. Each step records a
 * PlaylistStatus, both in a field and in shared preferences, so the static helpers can report
 * progress without reaching the service. The in-memory playlist lives in a static field that load
 * and expand replace and that expand and save read. Results go out as local broadcasts carrying
 * the file name, the playlist id or the status name.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio462142_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service. It is replaced only by a successful load, a
	 * successful expansion or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public static final String PLAYLIST_MANAGER_NAME = "com.example.audioapp.Audio462142.PlaylistManager";
	/**
	 * Every action and broadcast name starts with this prefix, so receivers can match them as a
	 * group.
	 */
	public static final String PLAYLIST_MANAGER_ACTION_PREFIX = PLAYLIST_MANAGER_NAME + ".";
	public static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.example.app.Sounnah.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";

	/**
	 * Key under which setStatus writes the status name, in the preferences file named
	 * PLAYLIST_MANAGER_NAME.
	 */
	public static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread. Once a cancel sets this flag, it stays set
	 * for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by every load and every save. The expander below is kept after its expansion ends,
	 * so later loads still check whether it was cancelled.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Audio462142_PlaylistManager() {
		super("Audio462142_PlaylistManager");
	}

	/**
	 * Builds a load request that accepts a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio462142_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 accepts the playlist however old it is
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		Playlist.init(this);
	}

	/******************************************************
	 * onStartCommand()
	 * - A received ACTION_CANCEL intent is handled here, before it is
	 * queued: the running load, save or expansion is cancelled and the
	 * service is stopped.
	 * - Every intent is then passed on to the IntentService.
	 ******************************************************/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != store) {
				store.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			// Stopping an IntentService quits its worker looper, so intents still waiting in the
			// queue are not handled.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save that is under way is left to finish. Only a pending or running loader, or an
		// expander, is cancelled.
		if (PlaylistStatus.SAVING != status) {
			if (null != store) {
				if (store.isPending() || store.isRunning()) {
					store.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// maxAge defaults to 24 hours
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty file name ends the load with ERROR_LOADING before any file is
				// touched.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// The worker thread may have been blocked in loadPlaylist while a cancel arrived
				// on the main thread, so all three cancel signals are checked after it returns.
				if (cancelled || ((null != store) && store.isCancelled()) || ((null != expander) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Here the status says why: STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
				// when the loader reported a failure without throwing.
				if (null == loadedPlaylist) {
					Intent callerIntent = new Intent();
					callerIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					callerIntent.addCategory(Intent.CATEGORY_DEFAULT);
					callerIntent.putExtra(EXTRA_STATUS, status.name());
					callerIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(callerIntent);
					return;
				}
				if (null != loadedPlaylist) {
					Intent callerIntent = new Intent();
					callerIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					callerIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = loadedPlaylist;
					callerIntent.putExtra(EXTRA_FILENAME, filename);
					callerIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(callerIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist already in memory, so a load or
				// setCurrentPlaylist must come first.
				Playlist playlist = getCurrentPlaylist();
				String id = (null != playlist) ? playlist.id : null;
				Playlist expandedPlaylist = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Each missing id defaults to 0, so callers must supply all four resource ids
					// for getStringArray to find the arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test when the flag is set. savePlaylist then
					// rejects it and broadcasts ERROR_SAVING.
					boolean saveAfterProcessing = (!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (null != resources) {
							// The new expander carries the current playlist's id, name and
							// metadata, so the built playlist keeps the same id.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (null != expander) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel can arrive on the main thread while build runs, so the expander is
					// checked again before its result is used.
					if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, while the
						// broadcast and currentPlaylist use the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (null != expandedPlaylist) {
							Intent callerIntent = new Intent();
							callerIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							callerIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							callerIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(callerIntent);
						}

						// The save comes after the expanded broadcast and sends its own SAVED or
						// ERROR broadcast.
						if (saveAfterProcessing) savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			}else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is in memory. If there is none, the save ends with
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the stored playlist only when it loads and is fresh enough. On every other path it
	 * returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		store = new Playlist.PlaylistLoader();
		if (store == null) {
			return loadedPlaylist;
		}

		try {
			// The age is measured from the time of the request. For example, with the default
			// maxAge of 86,400,000 ms and a stored timestamp 90,000,000 ms older than this value,
			// the age exceeds the limit, so the status becomes STALE and the method returns null.
			final long timestamp = System.currentTimeMillis();
			store.load(this, fileName);
			if (store.isCancelled() || store.hasFailed()) {
				return null;
			}
			// With a positive max age, reject a playlist that is older than that or dated in the future
			final long age = timestamp - store.timestamp;
			if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
			} else {
				loadedPlaylist = store.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	/**
	 * Writes the playlist through a new loader and then broadcasts SAVED, or broadcasts ERROR with
	 * the status name if the input is missing or the write fails.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader for this save becomes the store, so onDestroy and the cancel path act on it.
		store = new Playlist.PlaylistLoader(playlist);
		if (null == store) {
			return;
		}

		try {
			store.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
		// Send a notification broadcast
		Intent callerIntent = new Intent();
		callerIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		callerIntent.addCategory(Intent.CATEGORY_DEFAULT);
		callerIntent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(callerIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		// Send a notification broadcast
		Intent callerIntent = new Intent();
		callerIntent.setAction(BROADCAST_ERROR);
		callerIntent.addCategory(Intent.CATEGORY_DEFAULT);
		callerIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) callerIntent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) callerIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(callerIntent);
	}

	/**
	 * The field is set first, so a broadcast that follows reads the new name. commit writes
	 * synchronously, so getStatus sees the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences settings = null;
		SharedPreferences.Editor editor = null;
		this.status = status;

		settings = getSharedPreferences(PLAYLIST_MANAGER_NAME, MODE_PRIVATE);
		if (null != settings) {
			editor = settings.edit();
		}

		if (editor != null) {
			editor.putString(PREF_STATUS, status.name());
			editor.commit();
		}
	}

	// Note: Unlike getStatus(), which reads the shared preferences,
	// getCurrentPlaylist() returns the playlist held in memory
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * An expansion counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}



	/**
	 * An expansion also counts as saving, because it may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the last status written by any instance and falls back to UNKNOWN when none has been
	 * stored. Only names written by setStatus are stored, so valueOf gets a valid constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = null;

		settings = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, MODE_PRIVATE);
		if (null != settings) {
			if (settings.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	/**
	 * Replaces the in-memory playlist without touching the stored status.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
