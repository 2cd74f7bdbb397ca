/*
 * Shows a list of audio tracks with a play/pause/seek strip and drives a separately running
 * AudioService through start intents and a bound connection. The playlist comes from resource
 * arrays or, when expandable, from Audio462142_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into calls to applyServicePlaylist and refreshPlaylistAdapter.
 * onStart binds the player service and registers three receivers, and onStop releases them, so
 * service-driven UI updates arrive only in between. Track context menus open an asynchronously
 * filled info dialog, share text, set system sounds after a permission flow, and run cache and
 * playback actions. Shuffle and repeat modes persist in shared preferences.
 */
package com.rallanor.rachideljay.Sounnah;

import android.Manifest.permission;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import com.rallanor.rachideljay.Sounnah.AudioService.PlayerState;
import com.rallanor.rachideljay.Sounnah.CacheItem.CacheState;
import com.rallanor.rachideljay.Sounnah.Playlist.PlaylistAdvance;
import com.rallanor.rachideljay.Sounnah.Playlist.PlaylistBuilder;
import com.rallanor.rachideljay.Sounnah.Playlist.PlaylistSource;
import com.rallanor.rachideljay.Sounnah.Playlist.RepeatMode;
import com.rallanor.rachideljay.Sounnah.Playlist.ShuffleMode;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control strip and the adapter's select and menu callbacks;
 * refreshPlaylistAdapter builds the adapter with this activity in both listener roles.
 */
public class Audio462142 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener,
        PlaylistAdapter.TrackMenuListener
{
	private static boolean debugEnabled = true;
	/**
	 * Analytics category for this screen, reported by getActivityTypeForAnalytics.
	 */
	private static String eventCategory = "Audio";

	/**
	 * Used for all three receiver registrations, so only broadcasts sent inside this app through
	 * LocalBroadcastManager reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * -1 until onCreate asks AppInfo.getId; the id then names the app in share text when nothing
	 * better is available.
	 */
	int appNameId = -1;
	/**
	 * Last text given to setTrackTitle. It survives recreation through the saved bundle and is
	 * compared with the no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;
	/**
	 * The list this activity shows. onServiceConnected may replace it with the service's own
	 * instance when both describe the same playlist, after which changes made through either side
	 * affect both.
	 */
	private Playlist playlist;
	private CacheController cacheController;
	private int toolbarColor;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and nulls the field, so each start registers at most one of each.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Filled from the binder in onServiceConnected and cleared only in onDestroy; a disconnect
	 * leaves it set and only clears serviceBound.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects; while it is null the cache menu actions fall back to
	 * sending intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Remembers that refresh progress should be shown once the refresh menu item exists;
	 * showRefreshAction sets it when the menu is not built yet and onCreateOptionsMenu acts on it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; restored from the bundle and set when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable reports the resource arrays as expandable; selects the
	 * manager-based loading path and drives saving in onStop.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * When true, refreshPlaylistAdapter or onServiceConnected may start track 0 once both the
	 * playlist and the service are available, and then clear it.
	 */
	private boolean pendingPlaylistLoad;

	/**
	 * -1 in both means no sound request is pending. startSetSound and startWriteSettingsRequest
	 * fill them, and the permission and settings callbacks read and then reset them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Content of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, kept in fields so onPrepareDialog can refill the dialog
	 * and onSaveInstanceState can carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; it gates filling
	 * the dialog and, in onCreate, makes the playlist load ask for a maximum age of 0 instead of a
	 * day.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched while the progress dialog is up; saved in the bundle so a
	 * recreated activity still knows it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch, cancelled when the progress dialog is cancelled and in onDestroy;
	 * showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last item whose info fetch gave no usable result. For a live stream with that
	 * uri, onPrepareDialog skips the fetch and shows the dialog with only the local item data.
	 */
	volatile String lastBadHtml;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the toast already
	 * created.
	 */
	private Toast toast = null;

	/**
	 * Both start as white with 0xDF alpha and are overwritten by applyThemeColors. activeColor
	 * tints the playback controls and a selected shuffle or repeat mode; inactiveColor tints a
	 * mode that is off.
	 */
	private int activeColor = 0xDFFFFFFF;   // default to white
	private int inactiveColor = 0xDFFFFFFF; // default to white

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Track index from the EXTRA_AUTO_PLAY_TRACK extra, -1 when absent; it is played once the
	 * service and playlist are both ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * serviceBound is true between onServiceConnected and a disconnect or onStop. bindRequested
	 * marks a bindService call whose connection may still be pending, so onStart does not bind a
	 * second time.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * All start true. The first four gate both the matching context menu entry in
	 * onCreateTrackMenu and its handling in onContextItemSelected; shareActionEnabled decides
	 * whether the options menu keeps its share action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Visibility the next blink step applies; flipped on each step.
	 */
	private boolean blinkVisible = false;

	/**
	 * Handler on the thread that creates the activity, used to post dialog updates from fetch
	 * callbacks.
	 */
	private final Handler uiHandler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Display rotation captured in onCreate, -1 if no display was available.
	 */
	private int lastRotation = -1;

	// toggles the current time view while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Each step applies the current flag and then flips it, so successive steps
				// alternate hidden and shown; stopBlinking stops the timer and forces the view
				// visible again.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time from the service and reschedules itself one second
	 * later through the seek bar only while the service is playing, so a pause ends the loop after
	 * one more run. updatePlayerUi starts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// getPosition returns -1 when no position is known; the time then shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Audio462142.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for an item: the title, then the non-empty album, artist and year in
	 * parentheses joined by ", ", then the uri for remote items, all wrapped in the listening_to
	 * string. For title "T", no album, artist "A" and year "Y" the inner text is "T (A, Y)". An
	 * item without a title falls back to its uri alone.
	 */
	private String describeItem(AudioItem item)
	{
		String shareText = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0))
		{
			shareText = item.title;
			String album = item.album;
			String artist = item.artist;
			String date = item.year;
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasDate = ((date != null) && (date.length() > 0));
			if (hasAlbum || hasArtist || hasDate)
			{
				shareText += " (";
				if (hasAlbum)
				{
					shareText += album;
					if (hasArtist)
					{
						shareText += ", " + artist;
					}
					if (hasDate)
					{
						shareText += ", " + date;
					}
				}
				else
				{
					if (hasArtist)
					{
						shareText += artist;
						if (hasDate)
						{
							shareText += ", " + date;
						}
					}
					else
					{
						if (hasDate)
						{
							shareText += date;
						}
					}
				}
				shareText += ")";
			}
			// Only remote items add the uri, separated by a space from the text before it.
			if (item.isRemote())
			{
				if (shareText.length() > 0)
				{
					shareText += " ";
				}
				shareText += item.uri;
			}
		}
		else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
		{
			shareText = item.uri;
		}

		// The wrapper is applied even when the inner text is empty, for example for a null item.
		return getString(R.string.listening_to, shareText);

	}

	/**
	 * Starts setting a track as ringtone, notification or alarm sound. requestCode is
	 * REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION or REQUEST_SET_ALARM, and trackIndex is the
	 * playlist index of the track. Both are kept in fields because the storage permission flow
	 * finishes in a callback that receives only the request code.
	 */
	private void startSetSound(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		// With storage permission already granted the sound is set at once and the pending fields
		// are cleared, since no callback will follow.
		if (ContextCompat.checkSelfPermission(Audio462142.this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
				case REQUEST_SET_RINGTONE:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_SET_NOTIFICATION:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_SET_ALARM:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(Audio462142.this, permission.WRITE_EXTERNAL_STORAGE))
		{
			// When the user declined before, a confirmation explains the request first; OK asks
			// again with the stored request code, and any other button or a cancel clears the
			// pending request.
			showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio462142.this,
											new String[]{
													permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
		}
		else
		{
			// Otherwise the system dialog is shown directly; onRequestPermissionsResult then
			// finishes the job with pendingTrackIndex.
			ActivityCompat.requestPermissions(Audio462142.this,
					new String[]{ permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
		}
	}

	/**
	 * Called from the fetch callbacks with the item and the parsed response, or
	 * AudioResponse.empty() when nothing usable came back. It clears the fetch state first, then
	 * on the UI handler removes the progress dialog, fills the dialog fields and shows
	 * DIALOG_TRACKINFO, whose onPrepareDialog reads those fields.
	 */
	private void showTrackInfo(final AudioItem item, final AudioResponse response)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio462142.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					// empty() is compared by reference, so only that exact instance counts as no
					// data. With a response name "N" the title becomes the item title, two line
					// separators, then "N"; the other lines list online status, current and unique
					// listeners, peak, maximum and bitrate.
					if ((response != null) && (response != AudioResponse.empty()))
					{
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = (response.getName().length() > 0) ? item.title + newLine + newLine + response.getName() : item.title;
						shoutcast += Audio462142.this.getString(
								(response.onlineStatus != 0) ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline);
						shoutcast += newLine;
						shoutcast += Audio462142.this.getString(R.string.metadata_current_listeners, response.currentListeners, response.uniqueListeners);
						shoutcast += newLine;
						shoutcast += Audio462142.this.getString(R.string.metadata_peak_listeners, response.peakListeners);
						shoutcast += newLine;
						shoutcast += Audio462142.this.getString(R.string.metadata_max_listeners, response.maxListeners);
						shoutcast += newLine;
						shoutcast += Audio462142.this.getString(R.string.metadata_bitrate, response.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked on every call, so onPrepareDialog hides
					// those sections; only title, stream status and description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts at the top, not at a scroll offset left over from an
					// earlier track.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio462142.this.showDialog(DIALOG_TRACKINFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		boolean savedShowingTrackInfo = false;
		boolean savedPendingTrackInfoItem = false;
		setToolbarTitle(R.string.Audio462142_activity_title);

		// The control strip comes from a ViewStub; with NO_ID as inflated id the inflated root
		// keeps the id its own layout gives it, and a failed inflation hides the stub.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
		// other buttons only need this activity as their click listener.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton tappable = null;
		tappable = (ImageButton) findViewById(R.id.prev);
		if (tappable != null)
		{
			tappable.setOnClickListener(this);
		}
		tappable = (ImageButton) findViewById(R.id.next);
		if (tappable != null)
		{
			tappable.setOnClickListener(this);
		}
		tappable = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (tappable != null)
		{
			tappable.setOnClickListener(this);
		}
		tappable = (ImageButton) findViewById(R.id.indicator_repeat);
		if (tappable != null)
		{
			tappable.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // optimization
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once, and kept when already set.
		if (appNameId == -1)
		{
			appNameId = AppInfo.getId(this);
		}
		// Restores the dialog, status and refresh-action state saved by onSaveInstanceState; the
		// saved pending item and showing flag also shorten the playlist cache age below.
		if (savedInstanceState != null)
		{
			savedShowingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACKINFO, false);
			showingTrackInfo = savedShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACKINFO);
			savedPendingTrackInfoItem = (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString(SAVED_TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACKINFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (statusText != null)
			{
				// Shows the restored title before the service reconnects.
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY, false);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION, false);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, false);
		}

		Intent intent = this.getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// While the manager is still loading, for example after a rotation, no second load is
		// started. The expandable flag is computed only on a fresh start because a restored bundle
		// already holds it, and a running expansion shows the refresh progress.
		this.pendingPlaylistLoad = false;
		if (Audio462142_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio462142_track_types,
						R.array.Audio462142_track_files);
			}
			if (Audio462142_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio462142_track_types,
					R.array.Audio462142_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Loads from the saved JSON file through the manager service. The maximum age is
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 while track info is shown or being
				// fetched; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// broadcast.
				long maxAge = ((!showingTrackInfo && !savedShowingTrackInfo && !savedPendingTrackInfoItem) ? 24 * 60 * 60 * 1000L : 0L);
				Intent loadIntent = new Intent("com.example.audioapp.Audio462142.PlaylistManager.action.LOAD",
						null, this, Audio462142_PlaylistManager.class);
				loadIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME",
						"Audio462142_playlist.json");
				loadIntent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else
			{
				// A fixed playlist is built from the resource arrays at once, with the persisted
				// shuffle and repeat modes and the class name as id, and shown right away.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.folder = "Audio462142/playlist_889344_584538_462142";
				PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio462142_track_files,
						R.array.Audio462142_track_titles, R.array.Audio462142_track_descriptions,
						R.array.Audio462142_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				Audio462142.this.refreshPlaylistAdapter();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.load();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
		// repeats this with a real accent later.
		applyThemeColors(-1);
	}

	/**
	 * Attaches a PlaylistAdapter on first use and afterwards only swaps in the current playlist,
	 * then scrolls to the row saved by savePlaybackState.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(Audio462142.this, Audio462142.this, Audio462142.this, playlist,
					R.layout.audio_list_row_audio462142));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = Audio462142.this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play needs both playlist and service, so when the service is not connected yet
		// onServiceConnected does this instead. A track is started only when the service is
		// preparing or is paused on another playlist; with autoPlayTrack 2 and the service paused
		// elsewhere, track 2 plays and the field resets to -1.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() ||
						(audioService.isPaused() && !alreadyPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without an auto-play track the method returns here unless a playlist load is
				// pending, leaving the pending flag untouched.
				if (!pendingPlaylistLoad)
				{
					return;
				}
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() ||
						(audioService.isPaused() && !alreadyPlaying))
				{
					playTrack(0);
				}
			}
			pendingPlaylistLoad = false;
		}
	}

	/**
	 * Lowercases the category and appends "_event", giving "audio_event" for "Audio".
	 */
	private static String getEventKey()
	{
		return eventCategory.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return eventCategory;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio462142_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Shared by all instances; isParentReachable asks it whether a parent activity of the
	 * "material" kind can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Writes the first fully visible row (0 when none is) and, with a playlist, its player state
	 * name and current index into this activity's private preferences, which differ from the file
	 * behind getPrefs. commit writes synchronously, so the values are stored before onPause
	 * returns.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = Audio462142.this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(STATE_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service holds a playlist that isSamePlaylist matches with this one;
		// button, seek and broadcast handling depend on it.
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// WRITE_SETTINGS is a special permission from API 23 on; earlier releases grant it at
		// install, so true is returned.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on devices
		// without a phone radio, disables ringtone use.
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Maps a RingtoneManager type to the label used in error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int soundTypeNameId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				soundTypeNameId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				soundTypeNameId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				soundTypeNameId = R.string.notification_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return getString(soundTypeNameId);
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live source
	 * and, for ringtones, telephony, showing a toast at the first failure. On success
	 * SetRingtoneService receives the item, the playlist folder and the type; its outcome arrives
	 * as a broadcast for SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = this.playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.example.audioapp.Sounnah.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.example.audioapp.Sounnah.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						setIntent.putExtra("com.example.audioapp.Sounnah.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(setIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
	 * by back or outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The refresh item's action view serves as the progress indicator. Before the options menu
	 * exists the request is parked in progressWhenReady, and onCreateOptionsMenu calls back here
	 * once refreshMenuItem is set.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Clears the parked request too, so a menu built later does not show progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Each entry's item id is the track index and its group id names the action, which is how
	 * onContextItemSelected decodes the choice. An invalid index yields an empty menu; the info
	 * entry needs a non-null item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(GROUPID_TRACKINFO, trackIndex, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && hasTelephony())
				{
					menu.add(GROUPID_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled)
				{
					menu.add(GROUPID_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled)
				{
					menu.add(GROUPID_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled)
				{
					menu.add(GROUPID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Views are looked up on first use and cached; onStop clears trackTitleView and seekBar so
	 * they are found again after a restart.
	 */
	private void setCurrentTime(String currentTimeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTimeText);
		}
	}

	private void setTrackTitle(String title)
	{
		// Recorded even when no title view exists, so the text still reaches the saved state.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String totalTimeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Exactly one of play and pause is visible when both exist; pause shows only when playing and
	 * the service runs this activity's playlist, so playback of another list shows play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the cache service is bound and the file at the path it maps the name to exists; an
	 * empty or null name gives false.
	 */
	private boolean isCachedFile(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands the manager an empty playlist shell with folder, modes and id, then asks it to expand
	 * the resource arrays into it and save the result to the JSON file. The outcome arrives as a
	 * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress stays up until then.
	 */
	private void startPlaylistExpand()
	{
		Intent expandIntent = new Intent("com.example.audioapp.Audio462142.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio462142_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.folder = "Audio462142/playlist_889344_584538_462142";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio462142_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio462142_track_files);
		expandIntent.putExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio462142_track_titles);
		expandIntent.putExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio462142_track_descriptions);
		expandIntent.putExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio462142_track_types);
		expandIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME",
				"Audio462142_playlist.json");
		expandIntent.putExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Marks the position as current, gives the playlist to the service and starts it with the
	 * track index. Nothing reaches the service unless the adapter has an item at that position and
	 * the service is connected; if the binding is gone, binding again brings onServiceConnected,
	 * which refreshes the UI, otherwise it is refreshed here.
	 */
	private void playTrack(final int position)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = ((adapter != null) ? adapter.getItem(position) : null);
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.currentIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, Audio462142.this, audioService.getClass());
			intent.putExtra("com.example.audioapp.Sounnah.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropped so the next title update looks the view up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	/**
	 * Decodes the track index from the item id and the action from the group id set in
	 * onCreateTrackMenu; an id of -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case GROUPID_ALARM_SOUND:
				{
					if (alarmMenuEnabled)
					{
						// Setting a system sound needs both WRITE_SETTINGS and storage access:
						// without the first the settings screen comes first, and onActivityResult
						// resumes with startSetSound.
						if (this.canWriteSettings())
						{
							startSetSound(REQUEST_SET_ALARM, itemId);
						}
						else
						{
							startWriteSettingsRequest(REQUEST_SET_ALARM, itemId);
						}
						return true;
					}
					break;
				}
				case GROUPID_NOTIFICATION_SOUND:
				{
					if (notificationMenuEnabled)
					{
						if (this.canWriteSettings())
						{
							startSetSound(REQUEST_SET_NOTIFICATION, itemId);
						}
						else
						{
							startWriteSettingsRequest(REQUEST_SET_NOTIFICATION, itemId);
						}
						return true;
					}
					break;
				}
				case GROUPID_RINGTONE:
				{
					if (ringtoneMenuEnabled)
					{
						if (this.canWriteSettings())
						{
							startSetSound(REQUEST_SET_RINGTONE, itemId);
						}
						else
						{
							startWriteSettingsRequest(REQUEST_SET_RINGTONE, itemId);
						}
						return true;
					}
					break;
				}
				case GROUPID_SHARE:
				{
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;
						String shareText = "";
						// Share text comes from describeItem; a missing playlist or item gives a
						// toast and no share intent.
						if (this.playlist != null)
						{
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null)
							{
								shareText = describeItem(audioItem);
								if (shareText.length() == 0)
								{
									// The app name stands in when the description comes out
									// empty.
									shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				}
				case GROUPID_TRACKINFO:
				{
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioItem.source.isLive();
							// The fetch itself starts in onPrepareDialog of the progress dialog,
							// which reads pendingTrackInfoItem.
							this.pendingTrackInfoItem = audioItem;
							this.showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				}
				case GROUPID_CACHE_START:
				{
					if (this.playlist != null)
					{
						AudioItem trackInfoItem = this.playlist.getItem(itemId);
						// Download and play: a play intent for AudioService is wrapped in a
						// PendingIntent and handed to the cache service, which can fire it when
						// the file is ready. Live sources and unplayable items are skipped.
						if ((trackInfoItem != null) && trackInfoItem.isPlayable())
						{
							if (!trackInfoItem.source.isLive())
							{
								// Separate request codes from IdGenerator.next keep the two
								// PendingIntents apart, since PendingIntents with equal intents
								// and the same request code would be shared.
								int playerPendingId = IdGenerator.next();
								Playlist autoPlaylist = this.playlist;
								String title = trackInfoItem.title;
								Intent playIntent = new Intent("com.example.audioapp.Sounnah.audio.action.PLAY",
										null, Audio462142.this, AudioService.class);
								playIntent.putExtra("com.example.audioapp.Sounnah.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.example.audioapp.Sounnah.extra.PLAYER_TYPE", 0);
								if (autoPlaylist != null)
								{
									playIntent.putExtra("com.example.audioapp.Sounnah.extra.PLAYLIST_ID", autoPlaylist.id);
								}
								// The play intent carries what the service needs without this
								// activity: the playlist id, the manager's action prefix, and a
								// PendingIntent that reloads the saved JSON file.
								playIntent.putExtra("com.example.audioapp.Sounnah.extra.PLAYLIST_MANAGER_PREFIX", Audio462142_PlaylistManager.getActionPrefix());
								if ((title != null) && !title.isEmpty())
								{
									playIntent.putExtra("com.example.audioapp.Sounnah.extra.TITLE", title);
								}
								Intent autoplayIntent = Audio462142_PlaylistManager.createLoadIntent(this,
										"Audio462142_playlist.json");
								playIntent.putExtra("com.example.audioapp.Sounnah.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), autoplayIntent, 0));
								PendingIntent playerPendingIntent = PendingIntent.getService(this,
										playerPendingId, playIntent, 0);
								if (playerPendingIntent != null)
								{
									// A bound cache service is called directly; otherwise the same
									// request goes out as a DOWNLOAD intent with autoplay set.
									if (this.audioCacheService != null)
									{
										audioCacheService
												.enqueueDownload(trackInfoItem.uri, false,
														true, playerPendingIntent);
									}
									else
									{
										final Intent serviceIntent = new Intent("com.example.sounnah.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.example.sounnah.extra.FROM_URI", trackInfoItem.uri);
										serviceIntent.putExtra("com.example.sounnah.extra.AUTOPLAY", true);
										serviceIntent.putExtra("com.example.sounnah.extra.AUTOPLAY_INTENT", playerPendingIntent);
										startService(serviceIntent);
									}
									getEventKey();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}
				case GROUPID_CACHE_DOWNLOAD:
				{
					// Plain download without autoplay, again direct when the cache service is
					// bound and by intent otherwise.
					if (this.playlist != null)
					{
						AudioItem trackInfoItem = this.playlist.getItem(itemId);
						if ((trackInfoItem != null) && trackInfoItem.isPlayable())
						{
							if (!trackInfoItem.source.isLive())
							{
								if (this.audioCacheService != null)
								{
									audioCacheService.triggerDownload(trackInfoItem.uri);
								}
								else
								{
									final Intent serviceIntent = new Intent("com.example.sounnah.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.example.sounnah.extra.FROM_URI", trackInfoItem.uri);
									serviceIntent.putExtra("com.example.sounnah.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
						}
					}
					break;
				}
				case GROUPID_CACHE_STOP:
				{
					// Cancelling needs the bound cache service; without it nothing happens.
					if ((this.playlist != null) && (this.audioCacheService != null))
					{
						AudioItem trackInfoItem = this.playlist.getItem(itemId);
						if (trackInfoItem != null)
						{
							audioCacheService.cancelDownload(trackInfoItem.uri);
						}
					}
					break;
				}
				case GROUPID_CACHE_DELETE:
				{
					// Deleting works either bound or through a DELETE intent.
					if (this.playlist != null)
					{
						AudioItem trackInfoItem = this.playlist.getItem(itemId);
						if (trackInfoItem != null)
						{
							if (this.audioCacheService != null)
							{
								audioCacheService.deleteCache(trackInfoItem.uri);
							}
							else
							{
								final Intent serviceIntent = new Intent("com.example.sounnah.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.example.sounnah.extra.FROM_URI", trackInfoItem.uri);
								startService(serviceIntent);
							}
						}

					}
					break;
				}
				case GROUPID_CACHE_PAUSE:
				{
					// Pause and stop act only when the service plays this playlist and
					// isSameItemAt confirms the item at that index.
					if ((this.audioService != null) && (this.playlist != null))
					{
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isSameItemAt(itemId))
						{
							// pause playback
							audioService.currentIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, Audio462142.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case GROUPID_CACHE_STOP_PLAYBACK:
				{
					if ((this.audioService != null) && (this.playlist != null))
					{
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isSameItemAt(itemId))
						{
							// stop playback
							audioService.currentIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, Audio462142.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case GROUPID_CACHE_RESET:
				{
					if ((this.audioService != null) && (this.playlist != null))
					{
						// For the current item the service seeks to 0 and the cached progress is
						// reset; for any other item only the cached progress is reset, which needs
						// the bound cache service. The list is redrawn when something was reset.
						boolean update = false;
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isSameItemAt(itemId))
						{
							// stop playback and rewind
							audioService.currentIndex = 0;
							audioService.setAutoPlay(false);
							int seekPos = 0;
							audioService.seekTo(seekPos);
							AudioCacheService audioCacheService = this.audioCacheService;
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(this.playlist.getItemUri(itemId), seekPos);
							}
							update = true;
						}
						else
						{
							AudioCacheService audioCacheService = this.audioCacheService;
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
								update = true;
							}
						}
						if (update)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Resume has no break and falls through to play, so both start the track.
				case GROUPID_CACHE_RESUME:
				{
					// resume playback, or simply play the track
				}
				case GROUPID_CACHE_PLAY:
				{
					playTrack(itemId);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		// Every case that leaves the switch by break reports the item as handled, including those
		// whose conditions skipped the action.
		return true;
	}

	/**
	 * Called by the adapter when a row is tapped; negative indices are ignored.
	 */
	@Override
	public final void onTrackSelected(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}
		playTrack(trackIndex);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Connection used by onStart and playTrack; onStop unbinds it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// The binder is a CacheBinder whose service yields the AudioService. audioService can
		// still be null after this, hence the checks below.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			audioService = (AudioService) ((CacheBinder) iBinder).service.get();
			serviceBound = true;
			// The UI is brought up to date first, and the time starts blinking when the service
			// sits paused on this playlist.
			updatePlayerUi();
			if ((audioService != null) &&
					isPlayingCurrentPlaylist() &&
					(audioService.getState() == PlayerState.Paused))
			{
				if (progressBlinker != null)
				{
					progressBlinker.start();
				}
			}
			// Reconciles playlists: an empty service receives this activity's list, and a service
			// already holding the same playlist keeps its instance, which this activity and the
			// adapter then adopt so both share one current index and state. A different playlist
			// in the service stays untouched.
			if ((playlist != null) && (audioService != null))
			{
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList == null) || (serviceList.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.currentIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						audioService.currentIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				// Deferred auto-play or a pending load is started now that the service exists; an
				// explicit auto-play track wins over track 0.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlaylistLoad = false;
				}
				else if (pendingPlaylistLoad)
				{
					playTrack(0);
					pendingPlaylistLoad = false;
				}
			}
			// Indicators show the persisted modes read through getShuffleMode and getRepeatMode.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service selects the shared cache file and preloads this screen's own
	 * cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService) ((CacheBinder) iBinder).service.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.preload("Audio462142_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Losing the cache service also drops cacheController. The bound flag is cleared, but
			// audioCacheService keeps its reference.
			cacheController = null;
		}
	};

	/**
	 * Stops the blinker and forces the time visible; both need the time view to have been looked
	 * up.
	 */
	private void stopBlinking()
	{
		if ((progressBlinker != null) && (currentTimeView != null))
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// hands a freshly loaded playlist to the service, keeping the service's current track where possible
	private void applyServicePlaylist(Playlist newPlaylist)
	{
		// The hand-over needs both a connected service and a new playlist.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.getLock();
				// When the service's list is not this activity's current one, the new list is
				// handed over only if it is the same logical playlist, so another list the service
				// plays stays untouched. The service's track is then located in the new list: by
				// the old index when the item there still matches, else by item, else by uri. If
				// index 3 now holds another item, indexOf and then indexOfUri search; -1 leaves
				// the new list's index unchanged.
				if (!oldPlaylist.sameAs(playlist))
				{
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int oldTrack = oldPlaylist.getCurrentIndex();
					if ((oldTrack == -1) ||
							!AudioItem.isSame(oldPlaylist.getItem(oldTrack), audioService.getCurrentItem()))
					{
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null)
						{
							oldTrack = newPlaylist.indexOf(oldItem);
							if (oldTrack == -1)
							{
								oldTrack = newPlaylist.indexOfUri(oldItem.uri);
							}
						}
						else
						{
							oldTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(oldTrack))
					{
						newPlaylist.setCurrentIndex(oldTrack);
					}
				}
				// The new list inherits the service's player state whenever the service had a
				// list.
				newPlaylist.playerState = audioService.getState();
			}
			// currentIndex is reset to 0 after every hand-over, as everywhere else this activity
			// sets the service playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.currentIndex = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Background pass that reconciles cache entries with cached files and the player: unpinned
	 * downloaded entries get pinned when the file is present, pinned ones lose the pin when it is
	 * not, queued ones start downloading when data use is allowed, and playing or streaming marks
	 * follow the item the service plays. The activity field must be set before execute, and the
	 * Boolean result tells onPostExecute whether to redraw the list.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Audio462142 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean somethingChanged = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// A file counts as cached only while on Wi-Fi and present on disk; canDownload
				// gates triggering queued downloads.
				boolean canCache = NetworkUtils.isWifi();
				boolean canDownload = NetworkUtils.isDataAllowed();
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another playlist in the service, the empty item stands in for the
					// current one and samePlaylist is false, so no row gets a playing, streaming
					// or paused status.
					AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					// Cancellation is checked before each item, so a cancelled pass stops early.
					for (int listIndex = 0; (listIndex < size) && !this.isCancelled(); ++listIndex)
					{
						AudioItem playlistItem = activity.playlist.getItem(listIndex);
						if (playlistItem != null)
						{
							String url = playlistItem.uri;
							boolean sameItem = playlistItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (!cacheItem.pinned)
								{
									if (cacheItem.state == CacheState.DOWNLOADED)
									{
										boolean cached = (canCache && activity.isCachedFile(cacheItem.filePath));
										if (cached)
										{
											activity.audioCacheService.setPinned(url, true);
										}
										else
										{
											activity.audioCacheService.setStatus(url, CacheState.NONE);
										}
										somethingChanged = true;
									}
								}
								else
								{
									boolean cached = (canCache && activity.isCachedFile(cacheItem.filePath));
									if (!cached)
									{
										activity.audioCacheService.setPinned(url, false);
										somethingChanged = true;
									}
								}
								CacheState cacheState = cacheItem.state;
								if (canDownload && (cacheState == CacheState.QUEUED))
								{
									if (playlistItem.isPlayable() && !playlistItem.source.isLive())
									{
										activity.audioCacheService.triggerDownload(playlistItem.uri);
									}
								}
								else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) &&
										(!samePlaylist || !sameItem))
								{
									// A playing or streaming mark on an item the service is not
									// playing is reset to stopped.
									activity.audioCacheService.setStatus(url, CacheState.STOPPED);
									somethingChanged = true;
								}
							}
							// The item the service plays gets streaming, playing or paused from
							// the live player state.
							if (samePlaylist && sameItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(url, CacheState.STREAMING);
										somethingChanged = true;
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheState.PLAYING);
										somethingChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(url, CacheState.PAUSED);
									somethingChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player service only the pin and download-state checks run.
					int size = activity.playlist.size();
					for (int listIndex = 0; (listIndex < size) && !this.isCancelled(); ++listIndex)
					{
						AudioItem playlistItem = activity.playlist.getItem(listIndex);
						if (playlistItem != null)
						{
							String url = playlistItem.uri;
							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (!cacheItem.pinned)
								{
									if (cacheItem.state == CacheState.DOWNLOADED)
									{
										boolean cached = (canCache && activity.isCachedFile(cacheItem.filePath));
										if (cached)
										{
											activity.audioCacheService.setPinned(url, true);
										}
										else
										{
											activity.audioCacheService.setStatus(url, CacheState.NONE);
										}
										somethingChanged = true;
									}
								}
								else
								{
									boolean cached = (canCache && activity.isCachedFile(cacheItem.filePath));
									if (!cached)
									{
										activity.audioCacheService.setPinned(url, false);
										somethingChanged = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(somethingChanged);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean somethingChanged = (Boolean) result;
			// A cancelled task leaves the list as it is.
			if (!this.isCancelled())
			{
				if (somethingChanged && (activity.recyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded playlist replaces this activity's list
	 * and goes to the service, a missing file triggers expansion from resources, and an expansion
	 * error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.audioapp.Audio462142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Measured before the playlist is replaced, since it compares the service's list
				// with the old one; it is false without a service and true when the service has no
				// list.
				boolean samePlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = Audio462142.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio462142.this.getShuffleMode();
				Playlist loadedPlaylist = Audio462142_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded list takes the persisted modes, which may differ from those
					// stored in the file.
					Audio462142.this.playlist = loadedPlaylist;
					Audio462142.this.playlist.repeatMode = repeatMode;
					Audio462142.this.playlist.shuffleMode = shuffleMode;
					Audio462142.this.applyServicePlaylist(Audio462142.this.playlist);
					Audio462142.this.refreshPlaylistAdapter();
					updateShuffleIndicator(Audio462142.this.getShuffleMode());
					updateRepeatIndicator(Audio462142.this.getRepeatMode());
					// Saving right after a load writes the list back with the current modes.
					Audio462142.this.savePlaylist();
					// When the service held this list or none, it receives the new instance again
					// after applyServicePlaylist, which can skip the hand-over.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;
					}
					updatePlayerUi();
					if ((audioService != null) &&
							isPlayingCurrentPlaylist() &&
							(audioService.getState() == PlayerState.Paused))
					{
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
			}
			else if ("com.example.audioapp.Audio462142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved file yet: the playlist is built by expansion, which also saves it.
				Audio462142.this.startPlaylistExpand();
			}
			else if ("com.example.audioapp.Audio462142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = Audio462142.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio462142.this.getShuffleMode();
				Playlist loadedPlaylist = Audio462142_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					Audio462142.this.playlist = loadedPlaylist;
					Audio462142.this.playlist.repeatMode = repeatMode;
					Audio462142.this.playlist.shuffleMode = shuffleMode;
					Audio462142.this.applyServicePlaylist(Audio462142.this.playlist);
					Audio462142.this.refreshPlaylistAdapter();
					updateShuffleIndicator(Audio462142.this.getShuffleMode());
					updateRepeatIndicator(Audio462142.this.getRepeatMode());
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;
					}
				}
				// Progress ends whether or not a playlist was available.
				Audio462142.this.hideRefreshAction();
			}
			else if ("com.example.audioapp.Audio462142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.example.audioapp.Audio462142.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// Enum.valueOf throws IllegalArgumentException for a status name the enum does
					// not have.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							// Only an expansion failure has a visible effect here, ending the
							// refresh progress; load and save errors are ignored.
							Audio462142.this.hideRefreshAction();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Accepts both ringtone results without changing the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.audioapp.Sounnah.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.example.audioapp.Sounnah.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	/**
	 * Applies player broadcasts to the control strip and list, dropping all of them while the
	 * service is not playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.example.audioapp.Sounnah.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.example.audioapp.Sounnah.extra.STATE");
				intent.getIntExtra("com.example.audioapp.Sounnah.extra.PLAYER_TYPE", 0);
				switch (PlayerState.valueOf(stateText))
				{
					case Playing:
					{
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The no_track text is kept, any other title is blanked.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					// Preparing shows the new title and the pause button, with position reset to
					// 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Paused:
					{
						// Paused shows play and starts blinking the current time.
						updatePlayPauseButtons(false);
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
						break;
					}
					default:
					{
						break;
					}
				}
				// After any state change the rows are redrawn so the adapter can mark the current
				// track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.example.audioapp.Sounnah.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until updatePlayerUi has found the seek bar.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.example.audioapp.Sounnah.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.example.audioapp.Sounnah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.example.audioapp.Sounnah.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped and the title is not
				// no_track, any new text is blanked instead, so a stopped player shows no stale
				// title.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
						(audioService.getState() == PlayerState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.example.audioapp.Sounnah.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.example.audioapp.Sounnah.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; without a message the title stays.
				String errorMessage = intent.getStringExtra("com.example.audioapp.Sounnah.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * True for a non-null uri that differs from the last failed one; used before fetching a live
	 * stream's info so a stream that already failed is not fetched again.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return ((uri != null) && !uri.equals(lastBadHtml));
	}

	/**
	 * The manager takes the playlist from its static current slot, so it is set before the service
	 * starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.example.audioapp.Audio462142.PlaylistManager.action.SAVE",
				null, Audio462142.this, Audio462142_PlaylistManager.class);
		saveIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME",
				"Audio462142_playlist.json");
		Audio462142_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Named preferences file for the modes, separate from the activity-private file that
	 * savePlaybackState uses.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the persisted repeat mode, OFF when unset. valueOf returns a constant or throws, so
	 * the fallbacks to playlist, service and OFF apply only when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme for shuffle, with SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode playbackMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			playbackMode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}
		if (playbackMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			playbackMode = ShuffleMode.SEQUENTIAL;
		}
		return playbackMode;
	}

	/**
	 * Saves the list position and playback state whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog fields and flags that onCreate restores. The scroll offset is read from the
	 * live dialog only while it is shown; otherwise the key is left out and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (pendingTrackInfoItem != null)
		{
			bundle.putParcelable(GETTING_TRACKINFO, pendingTrackInfoItem);
		}
		bundle.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
		bundle.putBoolean(SAVED_SHOWING_TRACKINFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(SAVED_TRACKINFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(SAVED_TRACKINFO_TITLE, trackInfoTitle);
		bundle.putString(SAVED_TRACKINFO_ALBUM, trackInfoAlbum);
		bundle.putString(SAVED_TRACKINFO_ARTIST, trackInfoArtist);
		bundle.putString(SAVED_TRACKINFO_YEAR, trackInfoYear);
		bundle.putString(SAVED_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(SAVED_TRACKINFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(SAVED_START_PROGRESS_WHEN_READY, progressWhenReady);
		bundle.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(SAVED_STATUS_TEXT, statusText);
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to both lists; in SHUFFLE each is reshuffled, but a service list that is
	 * the very same instance as this activity's is skipped so it is shuffled only once. The mode
	 * is then persisted and the indicator updated.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || !servicePlaylist.isSameInstance(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on the service and this playlist, updates the indicator and persists it; the
	 * toast is optional.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * -1 means take activeColor from the toolbar theme's primary color, leaving it unchanged when
	 * the theme is missing; any other value is used as given. inactiveColor comes from the theme's
	 * accent with activeColor as the second argument, or equals activeColor without a theme.
	 * SRC_IN keeps each icon's shape and alpha but replaces its color.
	 */
	private void applyThemeColors(int newAccentColor)
	{
		if (newAccentColor == -1)
		{
			int toolbarThemeId = ThemeUtils.getThemeStyle(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
			}
		}
		else
		{
			activeColor = newAccentColor;
		}
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.getThemeStyle(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, toolbarThemeId), activeColor);
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in inactiveColor; their indicator updates switch to activeColor
		// when a mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

	}

	/**
	 * Rebinds the controls to the service: when it plays this playlist the seek bar is enabled and
	 * filled from the service, otherwise the strip resets to 0:00 and no_track and the list is
	 * redrawn. Each call finds the seek bar again.
	 */
	private void updatePlayerUi()
	{
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			boolean playingCurrent = (audioService != null) && isPlayingCurrentPlaylist();
			if (playingCurrent)
			{
				this.seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					this.seekBar.setMax(audioService.getDuration());
					// A title already shown is kept unless it is no_track, so now-playing text
					// from the broadcasts is not overwritten.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					int oldSeekPosition = audioService.getPosition();
					String seekTime = "0:00";
					if (oldSeekPosition != -1)
					{
						this.seekBar.setProgress(oldSeekPosition);
						seekTime = TimeFormatter.format(oldSeekPosition);
					}
					else
					{
						this.seekBar.setProgress(0);
					}
					setCurrentTime(seekTime);
					int duration = audioService.getDuration();
					String durationTime = "0:00";
					// A duration of -1 shows 0:00 as total.
					if (duration != -1)
					{
						durationTime = TimeFormatter.format(duration);
					}
					setTotalTime(durationTime);
					// Starts the once-a-second progress loop.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each call. Only user drags seek, and only
				// while the service still plays this playlist; the time label follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * SHUFFLE keeps the current icon and uses activeColor; every other mode resets the icon and
	 * uses inactiveColor. The default branch stands before SEQUENTIAL, which Java allows since
	 * cases match by value.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int shuffleColor = inactiveColor;
			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					shuffleColor = activeColor;
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = inactiveColor;
					break;
				}
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = inactiveColor;
					break;
				}
			}
			shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain one, both in activeColor; OFF
	 * and any other mode use the plain icon in inactiveColor.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int repeatColor = inactiveColor;
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = inactiveColor;
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatColor = activeColor;
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatColor = activeColor;
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = inactiveColor;
					break;
				}
			}
			repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The share item is pinned to the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and its reference is what showRefreshAction expands; a request
	 * parked in progressWhenReady is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class's three-argument overload finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left unhandled go to the base class, and false is returned only when it does not
		// handle them either.
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio462142.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before expansion replaces the list, so
				// refreshPlaylistAdapter can scroll back to it.
				savePlaybackState();
				startPlaylistExpand();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share:
			{
				// Share text, in order of preference: the service's now-playing text plus the uri
				// of a shareable current item, then the description of the playlist's current
				// item, then the app name.
				String shareText = "";

				if ((audioService != null) && audioService.hasTrack())
				{
					String nowPlaying = audioService.getTrackTitle();
					if ((nowPlaying != null) && (nowPlaying.length() > 0))
					{
						if (!nowPlaying.equals(getString(R.string.no_track)))
						{
							shareText = getString(R.string.listening_to, nowPlaying);
						}
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if ((trackItem != null) && trackItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += trackItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Without a service track, the playlist's current item, if any, is described
					// instead.
					shareText = describeItem(playlist.currentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// These two leave handled false, so the item is also passed to super.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat items count as handled only with a playlist; without one they go to the
				// base class.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}

		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Managed dialogs: created once per id, reused by showDialog and prepared in onPrepareDialog
	 * each time. removeDialog discards one so the next showDialog creates and prepares it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACKINFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Closing the dialog clears showingTrackInfo, which stops
								// onPrepareDialog from filling it and lets a later playlist load
								// use the normal maximum age.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								/* User canceled the dialog */
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and discards the
						// dialog, so a later request builds a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							Audio462142.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Fills the info dialog from the fields, or starts the fetch behind the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View view;
		switch (id)
		{
			case DIALOG_TRACKINFO:
			{
				// Each section's heading, divider and text show only when its field is non-empty;
				// the title falls back to track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null))
				{
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));
					}
					view = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll offset is restored after layout by posting; this happens
							// only when a description is shown.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Live streams get their status from TrackInfoAsyncTask as JSON; other items read
				// ID3 tags from an asset or from the uri. Every empty, null or failed result
				// records the uri in lastBadHtml and shows the dialog with only the local item
				// data.
				AudioItem trackInfoItem = pendingTrackInfoItem;
				if (trackInfoItem != null)
				{
					if (trackInfoItem.source.isLive())
					{
						// A live stream whose last fetch failed is not fetched again.
						if (isNewBadHtml(trackInfoItem.uri))
						{
							pendingTrackInfoItem = trackInfoItem;
							final AudioItem finalTrackInfoItem = trackInfoItem;
							// Created here on the main thread, so handleMessage runs there;
							// showTrackInfo still posts its UI work through uiHandler.
							final Handler handler = new Handler()
							{
								@Override
								public void handleMessage(Message message)
								{
									if (message.obj != null)
									{
										try
										{
											JSONObject json = (JSONObject) message.obj;
											if (json != null)
											{
												AudioResponse audioStatus = AudioResponse.parse(json);
												if (audioStatus != null)
												{
													showTrackInfo(finalTrackInfoItem, audioStatus);
												}
												else
												{
													lastBadHtml = finalTrackInfoItem.uri;
													showTrackInfo(finalTrackInfoItem, AudioResponse.empty());
												}
											}
											else
											{
												lastBadHtml = finalTrackInfoItem.uri;
												showTrackInfo(finalTrackInfoItem, AudioResponse.empty());
											}
										}
										catch (NullPointerException err)
										{
											// A NullPointerException during parsing counts as a
											// failed fetch.
											lastBadHtml = finalTrackInfoItem.uri;
											showTrackInfo(finalTrackInfoItem, AudioResponse.empty());
										}
									}
									else
									{
										lastBadHtml = finalTrackInfoItem.uri;
										showTrackInfo(finalTrackInfoItem, AudioResponse.empty());
									}
								}
							};
							TrackInfoAsyncTask task = new TrackInfoAsyncTask(handler);
							trackInfoTask = task;
							task.execute(new String[]{ trackInfoItem.uri });
						}
						else
						{
							showTrackInfo(trackInfoItem, AudioResponse.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = trackInfoItem;
						final AudioItem finalTrackInfoItem = trackInfoItem;
						final Handler handler = new Handler()
						{
							@Override
							public void handleMessage(Message message)
							{
								if (message.obj != null)
								{
									ID3Tag metadata = (ID3Tag) message.obj;
									if (metadata != null)
									{
										AudioResponse audioStatus = AudioResponse.fromID3(metadata);
										if (audioStatus != null)
										{
											showTrackInfo(finalTrackInfoItem, audioStatus);
										}
										else
										{
											lastBadHtml = finalTrackInfoItem.uri;
											showTrackInfo(finalTrackInfoItem, AudioResponse.empty());
										}
									}
									else
									{
										lastBadHtml = finalTrackInfoItem.uri;
										showTrackInfo(finalTrackInfoItem, AudioResponse.empty());
									}
								}
								else
								{
									lastBadHtml = finalTrackInfoItem.uri;
									showTrackInfo(finalTrackInfoItem, AudioResponse.empty());
								}
							}
						};
						if (trackInfoItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(handler);
							trackInfoTask = task;
							try
							{
								String fileName = trackInfoItem.uri;
								// Assets live in the playlist folder: uri "a.mp3" with folder "F"
								// opens "F/a.mp3"; without a folder the uri is opened as is.
								String directoryPath = playlist.folder;
								String assetFileName = fileName;
								if ((directoryPath != null) && !("".equals(directoryPath)))
								{
									assetFileName = directoryPath + "/" + fileName;
								}
								AssetFileDescriptor afd = this.getAssets().openFd(assetFileName);
								task.execute(new AssetFileDescriptor[]{ afd });
							}
							catch (IOException ex)
							{
								// A missing asset clears the fetch state and shows the dialog
								// without tag data.
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(finalTrackInfoItem, AudioResponse.empty());
										}
									});
								}
							}
						}
						else
						{
							MetadataTask task = new MetadataTask(handler);
							trackInfoTask = task;
							task.execute(new String[]{ trackInfoItem.uri });
						}
					}
				}
				else
				{
					// Nothing to fetch: the progress dialog is dismissed by a post rather than
					// while it is being prepared.
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu shuffleModeMenu = shuffleMenu.getSubMenu();
			if (shuffleModeMenu != null)
			{
				int id = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem submenuItem = shuffleModeMenu.findItem(id);
				if (submenuItem != null)
				{
					submenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatModeMenu = repeatItem.getSubMenu();
			if (repeatModeMenu != null)
			{
				int id = -1;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
					// default and OFF share the branch, so any other mode checks Off.
					default:
					case OFF:
					{
						id = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem submenuItem = repeatModeMenu.findItem(id);
				if (submenuItem != null)
				{
					submenuItem.setChecked(true);
				}
			}
		}


		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Ads refresh on restart only for expandable playlists.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
		}
	}

	/**
	 * Binds the player service with a START intent unless bound or a bind is pending, registers
	 * the three local receivers, and updates the strip before the connection arrives.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.example.audioapp.Sounnah.audio.action.START", null, Audio462142.this, AudioService.class);
			startIntent.putExtra("com.example.audioapp.Sounnah.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter statusIntentFilter = new IntentFilter(
					"com.example.audioapp.Sounnah.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.example.audioapp.Sounnah.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.example.audioapp.Sounnah.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.example.audioapp.Sounnah.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.example.audioapp.Sounnah.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneIntentFilter = new IntentFilter(
					"com.example.audioapp.Sounnah.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.example.audioapp.Sounnah.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter(
					"com.example.audioapp.Audio462142.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.example.audioapp.Audio462142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.example.audioapp.Audio462142.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.example.audioapp.Audio462142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.example.audioapp.Audio462142.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}
		// updatePlayerUi shows the idle state unless the kept service reference already plays this
		// playlist.
		updatePlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable && !Audio462142_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// bindRequested is reset together with serviceBound, so the next onStart binds again. A
		// bind that has not connected yet is released too.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped and refresh progress hidden; onCreateOptionsMenu and the lazy
		// lookups restore them.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * swatchColor -1 leaves the strip background as it is; accentColor goes to applyThemeColors,
	 * where -1 again means the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Control strip clicks. Prev and next go to the service when it plays this playlist; otherwise
	 * they only move this list's selection and redraw it.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		switch (view.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					// Play hands over this playlist and starts at its current index, 0 without a
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.currentIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, Audio462142.this, audioService.getClass());
					intent.putExtra("com.example.audioapp.Sounnah.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.audioapp.Sounnah.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Audio462142.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio462142.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.prev:
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, Audio462142.this, audioService.getClass());
					startService(prevIntent);
				}
				else if (this.playlist != null)
				{
					this.playlist.movePrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;
			}
			case R.id.next:
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, Audio462142.this, audioService.getClass());
					startService(nextIntent);
				}
				else if (this.playlist != null)
				{
					this.playlist.advance(PlaylistAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;
			}
			case R.id.indicator_shuffle:
			{
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					this.setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
				// toast for each.
				switch (getRepeatMode())
				{
					case OFF:
					{
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Records the request, then asks the user to open the system WRITE_SETTINGS screen for this
	 * package; its return arrives in onActivityResult under REQUEST_WRITE_SETTINGS, and declining
	 * clears the request.
	 */
	private void startWriteSettingsRequest(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								Audio462142.this.pendingRequestCode = -1;
								Audio462142.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio462142.this.pendingRequestCode = -1;
						Audio462142.this.pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * After the settings screen the permission is checked again instead of reading resultCode;
	 * when granted, the stored request goes on to startSetSound for the storage check, otherwise
	 * it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				if (this.canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						startSetSound(this.pendingRequestCode, this.pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
			{
				// An interrupted permission request delivers an empty grantResults array, hence
				// the length check before reading the first entry. The track index comes from
				// pendingTrackIndex, which startSetSound stored.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared whatever the outcome, including for codes handed to the
		// base class.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.load();
	}

	/**
	 * Cancels a running fetch and drops the service reference before the base class tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}


	/**
	 * Intent extra naming a track to play on start.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	/**
	 * Keys in the getPrefs file; the STATE_ keys below live in the activity-private file written
	 * by savePlaybackState.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String STATE_LIST_INDEX = "listIndex";
	private static final String STATE_CURRENT_TRACK = "currentTrack";
	private static final String STATE_PLAYER_STATE = "playerState";

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate.
	 */
	private static final String SAVED_SHOWING_TRACKINFO = "ShowingTrackInfo";
	private static final String SAVED_TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACKINFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String SAVED_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String GETTING_TRACKINFO = "GettingTrackInfo";
	private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Managed dialog ids for showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final String AUDIO_PREFS_NAME = "com.example.audioapp.AudioActivity";

	/**
	 * Activity result code for the settings screen; the three request codes below serve both as
	 * permission request codes and as values of pendingRequestCode.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	/**
	 * Context menu group ids; the group names the action and the item id carries the track index.
	 */
	private static final int GROUPID_TRACKINFO = 6;
	private static final int GROUPID_SHARE = 4;
	private static final int GROUPID_ALARM_SOUND = 3;
	private static final int GROUPID_RINGTONE = 1;
	private static final int GROUPID_NOTIFICATION_SOUND = 2;

	/**
	 * Group ids of the cache and playback actions handled by onContextItemSelected.
	 */
	private static final int GROUPID_CACHE_START = 11;
	private static final int GROUPID_CACHE_DOWNLOAD = 12;
	private static final int GROUPID_CACHE_STOP = 13;
	private static final int GROUPID_CACHE_PLAY = 14;
	private static final int GROUPID_CACHE_RESUME = 15;
	private static final int GROUPID_CACHE_PAUSE = 16;
	private static final int GROUPID_CACHE_STOP_PLAYBACK = 17;
	private static final int GROUPID_CACHE_RESET = 18;
	private static final int GROUPID_CACHE_DELETE = 19;


	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;
}
