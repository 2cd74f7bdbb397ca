/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a status in a volatile
 * field and also in private shared preferences, so static helpers such as isLoading can answer
 * other components without a service instance. A fresh load is handed to AudioService and stored
 * as the static current playlist. Expansion builds a new playlist from that current one plus four
 * string-array resources named in the intent, and it can save the result afterwards. Cancel
 * intents are caught in onStartCommand on the main thread, which flags the loader and expander
 * that the worker checks after each step.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio462139_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts use this prefix and extras use the one below, so receivers must match
	 * the full strings exactly.
	 */
	private static final String ACTION_PREFIX = "com.example.audioapp.Sounnah.Audio462139.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.example.audioapp.Sounnah.PlaylistManager.";

	/**
	 * The preferences file and key under which setStatus persists the status name and getStatus
	 * reads it back.
	 */
	private static final String PREFERENCES_NAME = "com.example.Sounnah.Audio462139.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives a single service instance: load and expand set it, while save and
	 * expand read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Audio462139_PlaylistManager() {
		super("Audio462139_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, whereas an intent without this
	 * extra gets a 24-hour limit in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio462139_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finished without cancelling or failing and the data
	 * is recent enough; otherwise it returns null. If the loader was cancelled or failed, no
	 * status is set here and the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillisecs = nowMillisecs - loader.timestamp;
					// Here && binds tighter than ||. With a limit of 86400000 ms and a timestamp
					// 90000000 ms ago, the age exceeds the limit and the result is STALE. A
					// timestamp in the future gives a negative age, which is also rejected
					// whenever a limit applies.
					if (maxAgeMillisecs <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)
					{
						playlist = loader.getPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						setStatus(newStatus);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Succeeds only with a non-null playlist and a non-empty file name, then broadcasts SAVED and
	 * returns early. Any other path, including an IOException, ends in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName)
	{
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Keeping the playlist in the loader field lets onDestroy see it, and onDestroy leaves
			// the loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * The commit is synchronous, so a getStatus call from another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus stat)
	{
		status = stat;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_STATUS, stat.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so receivers can tell which stage failed or was cancelled.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus stat = getStatus(contextWrapper);
		return (stat == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so either check reports an
	 * expansion in progress.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus stat = getStatus(contextWrapper);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus stat = getStatus(contextWrapper);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		// The same file setStatus writes.
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFERENCE_STATUS))
		{
			stat = PlaylistStatus.valueOf(settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast in this class goes
		// through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		Playlist.init(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled on destroy, but a pending or running expansion
		// always is.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				final long DEFAULT_MAX_AGE_HOURS = 24;
				// 24 hours times DateUtils.HOUR_IN_MILLIS gives 86400000 ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_HOURS * DateUtils.HOUR_IN_MILLIS);
				if (playlistFileName == null || "".equals(playlistFileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);

				// Any of the three cancellation signals, whether set by onStartCommand during the
				// load or afterwards, turns the result into CANCELLED_LOADING.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
				{
					if (playlist != null)
					{
						String broadcastAction;
						if (playlist != null)
						{
							broadcastAction = BROADCAST_PLAYLIST_LOADED;
							currentPlaylist = playlist;
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(broadcastAction);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// A null playlist comes with its reason as the status, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion needs a playlist already stored by a load or by setCurrentPlaylist;
				// without one, the request fails with ERROR_EXPANDING and no id.
				Playlist unexpandedPlaylist = currentPlaylist;
				if(unexpandedPlaylist != null)
				{
					boolean saveAfterExpanding = false;
					String unexpandedPlaylistId = unexpandedPlaylist.id;
					// All four ids must name string arrays, because getStringArray throws
					// Resources.NotFoundException for id 0 or an unknown id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, reaches savePlaylist and ends there as
					// ERROR_SAVING.
					if(!"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterExpanding = true;
					}
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander takes the id and name of the unexpanded playlist, and
							// the lines below copy its remaining metadata before the tracks are
							// added.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
								playlistExpander.language = unexpandedPlaylist.language;
								playlist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Checked after build, so a cancel that arrives during expansion discards the
					// result even if a playlist was produced.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the unexpanded playlist, and currentPlaylist is
						// replaced only afterwards, when the broadcast is built.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);

						if(playlist != null)
						{

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);

						}
						if (saveAfterExpanding)
						{
							// savePlaylist sets its own SAVING, then SAVED or ERROR_SAVING, so the
							// EXPANDED status is overwritten.
							savePlaylist(playlist, playlistFileName);
							return;
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or file name makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so cancellation reaches a load
			// or expansion that is running now. The queued CANCEL intent later does nothing in
			// onHandleIntent.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service also leads to onDestroy, which repeats the expander
				// cancellation.
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed to IntentService so that it gets queued
		// for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
