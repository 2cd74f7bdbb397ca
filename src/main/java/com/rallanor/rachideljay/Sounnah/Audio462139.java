/*
 * Shows one playlist of audio tracks, plays them through a bound AudioService, and mirrors the
 * player's state in a control bar with a seek bar, time labels, play and pause buttons, and
 * shuffle and repeat indicators. onCreate either builds the playlist at once from resource arrays
 * or asks Audio462139_PlaylistManager to load or expand it. That service answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new currentPlaylist, which is then synced
 * to the player and the list adapter. Binding and the three broadcast receivers live only between
 * onStart and onStop, so player callbacks reach the screen only while it is started. Ringtone,
 * notification and alarm requests pass through a write-settings check and a storage-permission
 * check, carrying the track in pendingRequestCode and pendingTrackIndex between callbacks, while
 * shuffle and repeat modes are stored in shared preferences and pushed into both playlists.
 */
package com.rallanor.rachideljay.Sounnah;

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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio462139 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {
    private static boolean loggingEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with
     * R.string.no_track to decide whether a new service title may overwrite what is shown.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy, so it is null before
     * the first connection; most uses check it for null or go through isServiceOnThisPlaylist,
     * which does.
     */
    private AudioService audioService;
    private Audio462139.AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheServiceConnection.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. When it is null, the context-menu download and delete actions fall back
     * to starting AudioCacheService with explicit intents.
     */
    private AudioCacheService audioCacheService;
    private Audio462139.SetRingtoneReceiver setRingtoneReceiver;
    private Audio462139.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and dropped in onStop so a background cache pass does not outlive the visible
     * screen.
     */
    private Audio462139.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays. setTrackInfo fills them,
     * onSaveInstanceState stores them, and onCreate restores them, so an open dialog survives
     * recreation with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched for dialog 3. A non-null value in saved state means a
     * fetch was running, and onCreate then counts the info dialog as open.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml. A live stream whose uri equals this value skips the network fetch
     * and opens the info dialog with empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the track resources need expanding; it decides whether
     * the playlist is loaded from and saved to Audio462139_playlist.json.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate in the shown code; when true, the first track starts once the
     * service connects or the playlist is refreshed.
     */
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null while the menu has not been built or the refresh action is
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was asked for before refreshItem existed; onCreateOptionsMenu
     * starts it later.
     */
    private boolean refreshInProgress;
    /**
     * True when the playlist can be expanded, which keeps the refresh item in the options menu.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible; both dialog buttons clear it so it is not
     * reopened after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the list shows. After onServiceConnected it may be the very object the service
     * holds, so changes to it can reach the player directly.
     */
    private Playlist currentPlaylist;
    private CacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameId;
    /**
     * Pending set-as-sound request: 1 ringtone, 2 notification, 3 alarm, with the track index
     * beside it; -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences in onStart; the intents in this class pass PLAYER_TYPE 0
     * regardless.
     */
    private PlayerType playerType;
    /**
     * One reused Toast so that showToast replaces the text on screen instead of queuing a new
     * toast per tap.
     */
    private Toast toast;
    /**
     * textColor draws the control icons and labels; tintColor draws the shuffle and repeat
     * indicators when their mode is off. Both start at the same fixed value until applyThemeColor
     * replaces them.
     */
    private int textColor;
    private int tintColor;
    /**
     * serviceBound is true once onServiceConnected ran; serviceBindRequested is true from the
     * bindService call on. Together they stop onStart and playTrack from binding twice, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Each flag lets one context-menu entry be offered and handled; the constructor sets all five
     * to true.
     */
    private boolean ringtoneMenu;
    private boolean notificationMenu;
    private boolean alarmMenu;
    private boolean shareMenu;
    private boolean shareAction;
    /**
     * Visibility the next blink tick gives to the current-time label.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so posted work runs on the thread that built it, the main thread
     * for an activity.
     */
    private final Handler handler;
    /**
     * Screen rotation read once in onCreate, -1 if no display was found.
     */
    private int displayRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by
     * onServiceConnected or refreshAdapter, whichever can play it first.
     */
    private int autoPlayTrack;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Toggles the current-time label on each tick; startBlink and stopBlink drive it.
     */
    private BlinkTimer blinkTimer;
    /**
     * Self-rescheduling one-second progress refresh, built in the constructor.
     */
    private Runnable progressUpdater;

    public Audio462139() {
        this.appNameId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Same start value for both colours so the indicators match the controls until
        // applyThemeColor runs at the end of onCreate.
        this.textColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenu = true;
        this.notificationMenu = true;
        this.alarmMenu = true;
        this.shareMenu = true;
        this.shareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Binding callback for AudioService. It takes the service out of the binder, refreshes the
        // control bar, reconciles the service's playlist with currentPlaylist, and then starts any
        // pending auto-play.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is a CacheBinder carrying a reference to the service object, read
                // once here.
                audioService = (AudioService) ((CacheBinder) service).service.get();
                serviceBound = true;
                // The UI is refreshed before the playlists are reconciled so the seek bar and
                // buttons reflect whatever the service is doing right now.
                updateNowPlayingUi();
                // A paused player on this playlist should show a steady time label, so the blink
                // started by updateNowPlayingUi is stopped.
                if (audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    stopBlink();
                }

                // Three cases: the service has a non-empty playlist that is the same as ours, so
                // ours is replaced by the service's object; the service has no or an empty
                // playlist, so it gets ours; or it has a different non-empty playlist, which is
                // left alone.
                if (currentPlaylist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                            // Adopting the service's instance means later setCurrentIndex calls in
                            // playTrack act on the playlist the player reads.
                            currentPlaylist = servicePlaylist;
                            audioService.currentIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Handing over our playlist with auto-play off lets the player know the
                        // tracks without starting playback on its own.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.currentIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // An explicit track from the launching intent wins over autoPlayFirst. Both
                    // are cleared so the start happens once; for example AutoPlayTrack 3 calls
                    // playTrack(3) and leaves autoPlayTrack at -1.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }

                // Indicators are redrawn last because getShuffleMode and getRepeatMode can fall
                // back to the playlist or the service that were just set.
                updateIndicators();
            }

            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };
        // Binding callback for AudioCacheService: it picks the shared cache file, then preloads
        // this screen's own cache file.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((CacheBinder) service).service.get();
                cacheBound = true;
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.preload("Audio462139_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // A lost cache binding also drops cacheController.
                cacheController = null;
            }
        };
        // Each tick flips the label and then the flag, so successive ticks alternate VISIBLE and
        // INVISIBLE; nothing happens before the label has been found.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }

            }
        });
        // Reads the player position into the seek bar and label, then posts itself again a second
        // later while the player is playing. Once playback stops the chain ends, and
        // updateNowPlayingUi posts it again when playback resumes.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    String currentTimeText;
                    // The service reports -1 when it has no position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        currentTimeText = "0:00";
                    }

                    setCurrentTime(currentTimeText);
                    // Posting on the seek bar ties each tick to that view's message queue; the
                    // delay is 1000 ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

            }
        };
    }

    /**
     * Builds the share text for one track: the title, then a bracket with whichever of album,
     * artist and year are non-empty, joined by ", ", then the uri for remote items. For title "T",
     * no album, artist "R" and year "Y" the caption is "T (R, Y)". A track without a title uses
     * its uri alone. The caption is then placed into R.string.listening_to, so the result is built
     * from that format even when the caption is empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String trackCaption = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of the three parts has text, so a
                // bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + artist;
                        }

                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }

                    trackTitle = trackTitle + ")";
                }

                // Remote tracks carry their address so the receiver of the share can open it.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + audioItem.uri;
                }

                trackCaption = trackTitle;
            } else {
                // With no title the caption is the uri if it has text, otherwise it stays empty.
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackCaption = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{trackCaption});
    }

    /**
     * Adapter callback for a tapped row; negative indexes are ignored, and any other index goes to
     * playTrack.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id carries the track index, which
     * onContextItemSelected decodes. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(trackIndex)) {
            AudioItem track = this.currentPlaylist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info is offered only when the playlist returned an item for the index.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices whose TelephonyManager reports no phone
            // radio.
            if (this.ringtoneMenu && this.isPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenu) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenu) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenu) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio462139_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Play and pause are shown as a pair, one visible and one gone. Playing counts only when the
     * service is on this playlist, so a track playing from another playlist leaves the play button
     * showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrent = isPlaying && this.isServiceOnThisPlaylist();
        if (this.playButton == null) {
            // Views are looked up once and cached; onStop does not clear these two, so the cached
            // buttons are reused after a restart.
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlayingCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlayingCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * statusText is set even when the title view is missing, so saved state and later no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Moves the seek bar and the time label back to the start, looking the seek bar up first if
     * needed.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Main guard for the control bar: true only when the service, our playlist and a matching
     * service playlist all exist. Button handlers, the seek listener and AudioServiceReceiver rely
     * on it.
     */
    private boolean isServiceOnThisPlaylist() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Starts a track from the list: marks it current in our playlist, hands the playlist to the
     * service, and sends the play action with TRACK_INDEX. Nothing is sent when the adapter has no
     * item at the index or the service is not connected yet.
     */
    private void playTrack(int trackIndex) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(trackIndex);
        }

        // The track is read through the adapter, so recyclerView must already exist; onCreate sets
        // it before anything can call this.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.currentIndex = 0;
            this.audioService.setAutoPlay(false);
            // The play action string and the target class both come from the running service
            // object.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.example.audioapp.Sounnah.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing titleView makes updateNowPlayingUi look the view up again and take the
            // service's title for the new track.
            this.titleView = null;
            // When the service is known but not bound, binding again leads to onServiceConnected,
            // which refreshes the UI itself; otherwise the UI is refreshed here.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }

        }
    }

    /**
     * Label for a RingtoneManager type, used inside error toasts. Callers in this class pass only
     * the ringtone, notification and alarm types; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Remembers the request in the pending fields so the result callbacks can finish it.
     * requestCode (1, 2 or 3) doubles as the permission request code that
     * onRequestPermissionsResult switches on.
     */
    private void requestSetAs(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Second step of the set-as chain, after write settings: external storage must be writable
        // before SetRingtoneService can work.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system wants an explanation, a dialog asks first and only its positive
            // button triggers the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // clicked, which is still the code stored above.
                                ActivityCompat.requestPermissions(Audio462139.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            // The negative button and any other button clear the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The permission result arrives in onRequestPermissionsResult under the same code,
                // which decides the sound type there.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: the request runs at once. Codes other than 1, 2 and 3 do
            // nothing, and the pending fields are cleared in every case.
            switch (requestCode) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives a track, that the track is not a live stream, and that a ringtone is only set on a
     * phone; each failure shows a long toast and stops. When all pass, SetRingtoneService gets the
     * track, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Only the state "mounted" passes; other storage states end in the no-external-storage
        // toast.
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.currentPlaylist != null) {
                AudioItem track = this.currentPlaylist.isValidIndex(trackIndex) ? this.currentPlaylist.getItem(trackIndex) : null;
                if (track != null) {
                    // A live stream has no fixed file to copy, so it is refused with the type name
                    // in the message.
                    if (track.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work runs in SetRingtoneService; its result comes back as RINGTONE_SET
                    // or ERROR broadcasts, which SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.audioapp.Sounnah.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.example.audioapp.Sounnah.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                    intent.putExtra("com.example.audioapp.Sounnah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "audio_event", the lower-cased type name plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks Audio462139_PlaylistManager to rebuild the playlist from the track resource arrays. The
     * skeleton playlist (folder, modes, id) is stored in the manager's static slot before the
     * service starts, so the manager finds it. The reply is PLAYLIST_EXPANDED or an ERROR
     * broadcast, and PlaylistManagerReceiver stops the refresh animation started here for either
     * reply.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.audioapp.Sounnah.Audio462139.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio462139_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio462139/playlist_889344_584538_462139";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        // The class name serves as the playlist id here and in onCreate, so both builders produce
        // the same id.
        builder.id = this.getClass().getName();
        Audio462139_PlaylistManager.setCurrentPlaylist(builder.build());
        // Only resource ids travel in the intent; the manager reads the arrays itself.
        intent.putExtra("com.example.audioapp.Sounnah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio462139_track_files);
        intent.putExtra("com.example.audioapp.Sounnah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio462139_track_titles);
        intent.putExtra("com.example.audioapp.Sounnah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio462139_track_descriptions);
        intent.putExtra("com.example.audioapp.Sounnah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio462139_track_types);
        intent.putExtra("com.example.audioapp.Sounnah.PlaylistManager.extra.FILENAME", "Audio462139_playlist.json");
        // The expanded playlist is written to Audio462139_playlist.json, the file onCreate later
        // loads.
        intent.putExtra("com.example.audioapp.Sounnah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Builds the screen in a fixed order: control bar and listeners, list and layout manager,
     * restored state, the auto-play request, then the playlist itself, either built at once or
     * requested from the playlist manager. Colours are applied last, once every control view
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts connect this screen with the audio, ringtone and playlist services;
        // onStart registers receivers on this instance.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio462139_activity_title);
        // The control bar is inflated from a ViewStub. Setting the inflated id to NO_ID leaves the
        // root with the id from its own layout; if inflation yields nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The six controls route to onClick, which tells them apart by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is required: later code calls recyclerView without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app name id is looked up once and used in share texts.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getId(this);
        }

        boolean wasShowingTrackInfo;
        // Restores the keys written by onSaveInstanceState; the two key sets must stay in step,
        // including the literal "LastBad7Html".
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved fetch item means a metadata fetch was running, so the screen counts as
            // showing track info for the playlist age check below.
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status is shown right away so the title does not flash empty until the
            // service reports.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }

        // AutoPlayTrack in the launching intent asks to start one track once playback is possible.
        Intent i = this.getIntent();
        if (i != null) {
            this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When the manager is not already loading, this screen starts the work; otherwise a load
        // from an earlier instance is still running and its broadcast will arrive at the new
        // receivers.
        if (!Audio462139_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio462139_track_types, R.array.Audio462139_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // a saved playlist is reused for a day unless the activity is being restored
                long maxAge = !this.showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // For example a fresh launch sends 86,400,000 ms as the maximum age, while
                // recreation with the info dialog involved sends 0. The result arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
                i = new Intent("com.example.audioapp.Sounnah.Audio462139.PlaylistManager.action.LOAD", null, this, Audio462139_PlaylistManager.class);
                i.putExtra("com.example.audioapp.Sounnah.PlaylistManager.extra.FILENAME", "Audio462139_playlist.json");
                i.putExtra("com.example.audioapp.Sounnah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(i);
            } else {
                // A fixed playlist is built straight from the four resource arrays and shown at
                // once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio462139/playlist_889344_584538_462139";
                builder = builder.withResources(this, R.array.Audio462139_track_files, R.array.Audio462139_track_titles, R.array.Audio462139_track_descriptions, R.array.Audio462139_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                this.currentPlaylist = builder.build();
                this.refreshAdapter();
            }
        } else {
            // Without saved state the flags are worked out again here; with saved state they were
            // restored above.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio462139_track_types, R.array.Audio462139_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // If an expansion is still running, the spinner resumes, or is marked pending until
            // the menu exists.
            if (Audio462139_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys control music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.load();
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the colour from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs: 3 is the progress dialog shown during a metadata fetch, 2
     * is the track-info dialog. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets its item,
                // so a late result has no task to report through.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both closing paths clear showingTrackInfo so a later recreation does not
                    // reopen the dialog.
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Dialog 2 gets its five sections filled from the trackInfo fields; dialog 3 starts the
     * metadata fetch for trackInfoItem as it opens. Each fetch ends either in showTrackInfo or in
     * a failure callback that closes dialog 3 and shows a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are only filled while the dialog is meant to be showing; otherwise the view
            // keeps its old content.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows R.string.track_has_no_title in its place.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                // Artist, album, year, the status block and the description each have a heading, a
                // divider and a text; all three are shown when the value has text and hidden
                // together when it is null or empty.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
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

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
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

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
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

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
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

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted task, after the new text has
                        // been laid out; before layout the view has no height to scroll in.
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == 3) {
            // The item is copied into a final local so the listeners and the asset path see the
            // same track even if trackInfoItem is cleared later.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams are fetched only when the uri differs from lastBadHtml. Otherwise
                // the dialog opens without metadata.
                if (item.source.isLive()) {
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        // Live-stream listener: success opens the info dialog, while an empty
                        // result or an error closes the progress dialog with the offline message,
                        // the error text appended after ": " when present.
                        Audio462139.TrackInfoAsyncTaskListener infoTaskListener = new Audio462139.TrackInfoAsyncTaskListener() {
                            @Override
                            public final void trackInfo(AudioItem audioItem, AudioResponse metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void emptyError(AudioItem audioItem) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio462139.this, R.string.metadata_status_offline, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void error(final String description, AudioItem audioItem) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            String text = getString(R.string.metadata_status_offline);
                                            if (description != null) {
                                                text = text + ": " + description;
                                            }

                                            Toast.makeText(Audio462139.this, text, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        // The live fetch gets the stream uri as its only argument.
                        TrackInfoAsyncTask infoTask = new TrackInfoAsyncTask(infoTaskListener);
                        this.trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                        return;
                    }

                    // A stream matching lastBadHtml opens the info dialog straight away with the
                    // empty response, so only the item's own title and description appear.
                    this.showTrackInfo(item, AudioResponse.empty());
                    return;
                }

                // Listener for stored tracks: every failure shows the generic metadata error.
                this.trackInfoItem = item;
                Audio462139.TrackInfoAsyncTaskListener infoTaskListener = new Audio462139.TrackInfoAsyncTaskListener() {
                    @Override
                    public final void trackInfo(AudioItem audioItem, AudioResponse metadata) {
                        showTrackInfo(item, metadata);
                    }

                    @Override
                    public final void emptyError(AudioItem audioItem) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio462139.this, R.string.error_audio_metadata, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public final void error(String error, AudioItem audioItem) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio462139.this, R.string.error_audio_metadata, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                // Bundled assets are read through a file descriptor; any other track goes to
                // MetadataTask with its uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoTaskListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.currentPlaylist.folder;
                        // The asset path joins the playlist folder and the file name with "/";
                        // with a null or empty folder the file name is used alone, so folder "a/b"
                        // and uri "t.mp3" give "a/b/t.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio462139.this, getString(R.string.error_failed_to_read_asset, item.uri), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        return;
                    }
                }

                MetadataTask metaTask = new MetadataTask(infoTaskListener);
                this.trackInfoTask = metaTask;
                metaTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to fetch, the progress dialog is removed right after it opens.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Fills the dialog-2 fields for one track. A real response (anything but the
     * AudioResponse.empty() object) adds the stream name under the title and a five-line status
     * block: online state, current and unique listeners, peak, maximum and bitrate. Otherwise only
     * the item's title is used and the status block is empty.
     */
    private void setTrackInfo(AudioItem item, AudioResponse meta) {
        if (meta != null && meta != AudioResponse.empty()) {
            String lineSep = System.getProperty("line.separator");
            // The stream name goes below the title after a blank line, and only when it has text.
            this.trackInfoTitle = meta.getName().length() > 0 ? item.title + lineSep + lineSep + meta.getName() : item.title;
            String online = this.getString(meta.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = this.getString(R.string.metadata_current_listeners, new Object[]{meta.currentListeners, meta.uniqueListeners});
            String peakListeners = this.getString(R.string.metadata_peak_listeners, new Object[]{meta.peakListeners});
            String maxListeners = this.getString(R.string.metadata_max_listeners, new Object[]{meta.maxListeners});
            String bitrate = this.getString(R.string.metadata_bitrate, new Object[]{meta.bitrate});
            this.trackInfoShoutcast = online + lineSep + currentListeners + lineSep + peakListeners + lineSep + maxListeners + lineSep + bitrate;
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections;
        // the description comes from the playlist item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Success path shared by all fetches: state is cleared at once, and the UI work is posted so
     * the progress dialog closes before the info dialog opens with fresh fields and its scroll
     * reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final AudioResponse meta) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Options menu actions. Refresh saves the list position, then starts an expansion; repeat
     * items need a playlist; share builds a text from the player or the playlist; stop sends the
     * stop action. Items left unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // No current-track jump is done here; the entry only shows R.string.no_current_track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle items set the mode but leave handled false, so the superclass also sees
            // the item.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share:
                String nowPlaying = "";
                String currentTrackTitle;
                // Share text preference: the service's title and, for remote items, the uri; else
                // the playlist's current item; else the app name in the listening_to format.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    currentTrackTitle = this.audioService.getTrackTitle();
                    // A title equal to R.string.no_track counts as no title.
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{currentTrackTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    nowPlaying = this.getNowPlayingText(this.currentPlaylist.currentItem());
                }

                if (nowPlaying.length() == 0) {
                    currentTrackTitle = AppInfo.getName(this, this.appNameId);
                    nowPlaying = this.getString(R.string.listening_to, new Object[]{currentTrackTitle});
                }

                Intent i = new Intent("android.intent.action.SEND");
                i.setType("text/plain");
                i.putExtra("android.intent.extra.TEXT", nowPlaying);
                this.startActivity(i);
                handled = true;
                break;
            // The stop action goes through startService on the running service's class; nothing
            // happens before the service is connected.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Handles the control-bar buttons by view id. Play and pause need a connected service.
     * Previous and next use the service when it is on this playlist and otherwise only move the
     * selection in our playlist. The two indicators cycle the shuffle and repeat modes with a
     * short toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our playlist to the service and plays its current index, or 0 when there
            // is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.currentIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.example.audioapp.Sounnah.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.audioapp.Sounnah.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the player is on another playlist, previous and next move only the
                // highlighted row, and the list is redrawn to show it.
                if (this.isServiceOnThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if (this.currentPlaylist != null) {
                    this.currentPlaylist.movePrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (this.isServiceOnThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if (this.currentPlaylist != null) {
                    this.currentPlaylist.advance(Playlist.PlaylistAdvance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }

                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes a long-press choice: the item id is the track index and the group id the action.
     * Group 6 opens the info flow, groups 1 to 4 come from onCreateTrackMenu, groups 11 to 19 act
     * on downloads and playback, and other groups go to the superclass. An id of -1 is passed to
     * the superclass directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean restarted = false;
                // Breaking to this label leaves the outer switch and ends at the final return
                // true; a plain break inside the inner switch reaches the analytics calls and also
                // returns true.
                menuGroups:
                switch (groupId) {
                    // Set-as requests need write-settings access first; without it
                    // requestWriteSettings asks, and onActivityResult resumes the chain with
                    // requestSetAs.
                    case 1:
                        if (this.ringtoneMenu) {
                            if (this.canWriteSettings()) {
                                this.requestSetAs(1, trackIndex);
                                return true;
                            }
                            this.requestWriteSettings(1, trackIndex);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationMenu) {
                            if (this.canWriteSettings()) {
                                this.requestSetAs(2, trackIndex);
                                return true;
                            }
                            this.requestWriteSettings(2, trackIndex);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmMenu) {
                            if (this.canWriteSettings()) {
                                this.requestSetAs(3, trackIndex);
                                return true;
                            }
                            this.requestWriteSettings(3, trackIndex);
                            return true;
                        }
                        break;
                    // Share builds the text for the chosen track; a missing track or playlist
                    // shows a toast and no share sheet.
                    case 4:
                        if (this.shareMenu) {
                            if (this.currentPlaylist != null) {
                                AudioItem track = this.currentPlaylist.getItem(trackIndex);
                                if (track != null) {
                                    String nowPlaying = this.getNowPlayingText(track);
                                    if (nowPlaying.length() == 0) {
                                        nowPlaying = this.getString(R.string.listening_to, new Object[]{AppInfo.getName(this, this.appNameId)});
                                    }

                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download, then play: the play request is wrapped in a PendingIntent
                            // the cache service fires after the download, together with a second
                            // PendingIntent that reloads the playlist file. Live streams and
                            // unplayable tracks are skipped.
                            case 11:
                                if (this.currentPlaylist != null) {
                                    AudioItem track = this.currentPlaylist.getItem(trackIndex);
                                    if (track != null && track.isPlayable() && !track.source.isLive()) {
                                        // A fresh request code per PendingIntent keeps each one
                                        // separate, so the system does not hand back an earlier
                                        // PendingIntent with the old extras.
                                        int requestCode = IdGenerator.next();
                                        Playlist playlist = this.currentPlaylist;
                                        String title = track.title;
                                        Intent serviceIntent = new Intent("com.example.audioapp.Sounnah.audio.action.PLAY", null, this, AudioService.class);
                                        serviceIntent.putExtra("com.example.audioapp.Sounnah.extra.TRACK_INDEX", trackIndex);
                                        serviceIntent.putExtra("com.example.audioapp.Sounnah.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            serviceIntent.putExtra("com.example.audioapp.Sounnah.extra.PLAYLIST_ID", playlist.id);
                                        }

                                        serviceIntent.putExtra("com.example.audioapp.Sounnah.extra.PLAYLIST_MANAGER_PREFIX", Audio462139_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            serviceIntent.putExtra("com.example.audioapp.Sounnah.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio462139_PlaylistManager.createLoadIntent(this, "Audio462139_playlist.json");
                                        serviceIntent.putExtra("com.example.audioapp.Sounnah.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        // If the PendingIntent cannot be made, a toast reports
                                        // that the audio service cannot start.
                                        PendingIntent pi = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                        if (pi != null) {
                                            // A bound cache service queues the download directly;
                                            // otherwise the same request is sent to
                                            // AudioCacheService as a DOWNLOAD intent with AUTOPLAY
                                            // true and the PendingIntent attached.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.enqueueDownload(track.uri, false, true, pi);
                                                break;
                                            }

                                            Intent downloadIntent = new Intent("com.example.sounnah.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.example.sounnah.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.example.sounnah.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.example.sounnah.extra.AUTOPLAY_INTENT", pi);
                                            this.startService(downloadIntent);
                                            break;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Download without playing; the intent fallback sends AUTOPLAY false
                            // and no PendingIntent.
                            case 12:
                                if (this.currentPlaylist != null) {
                                    AudioItem track = this.currentPlaylist.getItem(trackIndex);
                                    if (track != null && track.isPlayable() && !track.source.isLive()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.triggerDownload(track.uri);
                                            return true;
                                        }

                                        Intent downloadIntent = new Intent("com.example.sounnah.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.example.sounnah.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.example.sounnah.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Cancelling a download works only through a bound cache service;
                            // without one nothing happens and true is still returned.
                            case 13:
                                if (this.currentPlaylist != null && this.audioCacheService != null) {
                                    AudioItem track = this.currentPlaylist.getItem(trackIndex);
                                    if (track != null) {
                                        this.audioCacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Both groups play the chosen track through playTrack.
                            case 14:
                            case 15:
                                this.playTrack(trackIndex);
                                break;
                            // Pause and stop act only when the chosen row is the service's current
                            // item on this same playlist; a press on any other row does nothing.
                            case 16:
                                if (this.audioService != null && this.currentPlaylist != null
                                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isSameItemAt(trackIndex)) {
                                    this.audioService.currentIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (this.audioService != null && this.currentPlaylist != null
                                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isSameItemAt(trackIndex)) {
                                    this.audioService.currentIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                                break menuGroups;
                            // Restart from the beginning: on the playing track it seeks to 0 and
                            // resets the saved cache progress; on any other track only the saved
                            // progress is reset, and only with a bound cache service. The list is
                            // redrawn when something changed.
                            case 18:
                                if (this.audioService != null && this.currentPlaylist != null) {
                                    if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isSameItemAt(trackIndex)) {
                                        this.audioService.currentIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.currentPlaylist.getItemUri(trackIndex), 0);
                                        }
                                        restarted = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.currentPlaylist.getItemUri(trackIndex), 0);
                                        restarted = true;
                                    }

                                    if (restarted) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Deleting a cached file prefers the bound cache service and otherwise
                            // sends a DELETE intent with the track uri.
                            case 19:
                                if (this.currentPlaylist != null) {
                                    AudioItem track = this.currentPlaylist.getItem(trackIndex);
                                    if (track != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCache(track.uri);
                                            return true;
                                        }

                                        Intent deleteIntent = new Intent("com.example.sounnah.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.example.sounnah.extra.FROM_URI", track.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.currentPlaylist != null) {
                AudioItem track = this.currentPlaylist.getItem(trackIndex);
                if (track != null) {
                    track.source.isLive();
                    // The track is stored before showDialog(3) because onPrepareDialog reads
                    // trackInfoItem to choose and start the fetch.
                    this.trackInfoItem = track;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the options menu. Share becomes an always-visible action when shareAction is set, and
     * refresh is kept only while needRefresh is true. A refresh requested before the menu existed
     * starts its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so startRefreshAnimation and stopRefreshAnimation can reach the
        // action view later; removing the item also drops the reference.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens; a missing submenu or entry is skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        int shuffleModeCurrent = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (shuffleMenuItem != null) {
            subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(shuffleModeCurrent);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatModeCurrent = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeCurrent = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeCurrent = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(repeatModeCurrent);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage-permission request made in requestSetAs. Codes 1 to 3 run setAsSound
     * for pendingTrackIndex when the first result is a grant; an empty result array or a denial
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, granted or not, so a later result cannot
        // reuse it.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Called with toolbar colours: the control bar takes the background colour unless it is -1,
     * and the text colour goes to applyThemeColor, where -1 means it is read from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout playerLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(textColor);
    }

    /**
     * Sets textColor and tintColor and paints the controls: buttons and labels in textColor, the
     * shuffle and repeat indicators in tintColor. With -1 and no toolbar theme attribute,
     * textColor keeps its previous value.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeStyle(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // tintColor starts as textColor and is replaced by the theme's accent colour when a
        // toolbar theme exists, with textColor passed along to getAccentColor.
        this.tintColor = this.textColor;
        int toolbarTheme = ThemeUtils.getThemeStyle(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.textColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.textColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get tintColor here; updateShuffleIndicator and updateRepeatIndicator
        // later switch the active modes to textColor.
        ImageView indicatorShuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.textColor);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return Audio462139.parentChecker.isReachable(this, "material");
    }

    /**
     * Return from the system write-settings screen, code 50 from requestWriteSettings. If writing
     * is now allowed and a request is still pending, the chain continues with the storage check;
     * otherwise the pending request is dropped. Every code is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetAs(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of the set-as chain: after the user agrees, this package's write-settings screen
     * opens and its result returns to onActivityResult as code 50.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog calls cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Write-settings access is a runtime grant from Android 6.0 (M) on; earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported phone type of NONE counts as
     * no phone.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The metadata fetch is cancelled so its listener does not post dialog work after the activity
     * is gone.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Binds AudioService unless a bind is already active or pending, then registers the three
     * local receivers. Each receiver is created only when its field is null, and onStop nulls
     * them, so each start registers once. The UI is refreshed at the end and shows the no-track
     * state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.example.audioapp.Sounnah.audio.action.START", null, this, AudioService.class);
            // The START action only brings the service up for binding; PLAYER_TYPE 0 is passed
            // here too.
            intent.putExtra("com.example.audioapp.Sounnah.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.example.audioapp.Sounnah.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.audioapp.Sounnah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.audioapp.Sounnah.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.audioapp.Sounnah.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.audioapp.Sounnah.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio462139.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            // Results of SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.example.audioapp.Sounnah.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.audioapp.Sounnah.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio462139.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // Playlist manager results for this screen's actions: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.example.audioapp.Sounnah.Audio462139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.audioapp.Sounnah.Audio462139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.audioapp.Sounnah.Audio462139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.audioapp.Sounnah.Audio462139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.audioapp.Sounnah.Audio462139.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio462139.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        this.updateNowPlayingUi();
    }

    /**
     * Brings the control bar in line with the service. With the service on this playlist it sets
     * the seek range, position, times and title, starts the progress loop while playing and
     * installs the seek listener. Otherwise it resets everything to zero, shows no_track, starts
     * blinking and redraws the list. Nothing happens when the seek bar cannot be found.
     */
    private void updateNowPlayingUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isServiceOnThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the current one only when no title view is
                    // cached, no status exists, or the status is no_track; titles set by
                    // broadcasts stay.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }

                    int position = this.audioService.getPosition();
                    String currentTimeText;
                    // -1 means no known position and shows 0:00; a duration of -1 shows 0:00 as
                    // the total.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    this.setCurrentTime(currentTimeText);
                    int duration = this.audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }

                    this.setTotalTime(totalTimeText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Drags from the user seek the player only when it is on this playlist, while the
                // label follows the thumb either way; changes made in code are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServiceOnThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.startBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Shows currentPlaylist in the list, creating the adapter on first use with this activity as
     * all three listeners, then scrolls to the row saved by savePlaybackState and consumes any
     * auto-play request. Auto-play needs both a playlist and a connected service.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio462139));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.currentPlaylist);
                }
            }

            // getPreferences is this activity's own file, separate from getPrefs, which holds the
            // modes; a missing key scrolls to row 0.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            boolean samePlaylist;
            if (this.currentPlaylist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                    // Playback starts only if the service is preparing, or is paused on a
                    // different playlist; a service paused on this playlist keeps its place.
                    // autoPlayTrack is cleared whether or not it played.
                    if (this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayFirst) {
                        return;
                    }

                    samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayFirst = false;
            }

        }
    }

    /**
     * Stores the first fully visible row and, with a playlist, the player state name and current
     * index in the activity preferences; commit writes synchronously. If no row is fully visible
     * the index -1 is stored as 0.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.currentPlaylist != null) {
                        edit.putString("playerState", this.currentPlaylist.playerState.name());
                        edit.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }

        }
    }

    /**
     * Saves the playlist file when it is expandable and the manager is not already saving it,
     * cancels the cache pass, unbinds, unregisters the receivers, and drops the cached title and
     * seek bar so the next start looks them up again. The refresh animation stops because its menu
     * item may not survive.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio462139_PlaylistManager.isSaving(this)) {
            this.savePlaylistToFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding ends here, also for a bind that has not connected yet. The next onStart binds
        // again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Blinking starts only once the time label has been found; the label is made visible as the
     * timer starts.
     */
    private void startBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The label is left visible so a paused track shows a steady time.
     */
    private void stopBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
            if (this.currentTimeView != null)
                this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    private void updateIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Reads the mode from the PLAYLIST_MODE preference, defaulting to SEQUENTIAL when the key is
     * absent. valueOf throws on a stored name that is not a ShuffleMode constant. The playlist,
     * service and SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (this.currentPlaylist != null) {
                shuffleMode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Shared preference file for shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.example.audioapp.Sounnah.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * SEQUENTIAL resets the plain icon and uses tintColor; SHUFFLE keeps the current icon and uses
     * textColor, so the active state is drawn in the control colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleBtn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.textColor;
                    break;
                default:
                    shuffleBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Same lookup as getShuffleMode with the REPEAT_MODE key and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * OFF uses the plain icon in tintColor; ONE_TRACK switches to the repeat-one icon; both active
     * modes finish with a textColor filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatBtn = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.textColor;
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.textColor;
                    break;
                default:
                    repeatBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode to our playlist and to the service's playlist, shuffling each when
     * the mode is SHUFFLE, then updates the indicator, stores the mode and shows the message if it
     * has text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when its content differs from ours or we
            // have none, so a playlist shared with the service is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist != null ? !audioPlaylist.isSameContent(this.currentPlaylist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Sets the repeat mode on the service and our playlist, redraws the indicator, stores the mode
     * and shows the message if it has text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position and player state are saved on every pause, so they survive even if onStop
     * never runs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * The ad refresh happens only for screens whose playlist is expandable.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
     * the SAVE intent is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.example.audioapp.Sounnah.Audio462139.PlaylistManager.action.SAVE", null, this, Audio462139_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.Sounnah.PlaylistManager.extra.FILENAME", "Audio462139_playlist.json");
        Audio462139_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * Writes the state onCreate restores. The fetch item is written only when a fetch is running,
     * and the scroll offset only while the info dialog is showing, so it keeps its last value
     * otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Records that the instance is being kept for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise marks the animation as
     * pending so onCreateOptionsMenu starts it. refreshInProgress therefore means "still to be
     * started", and is false once the animation runs.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            // the menu is not ready yet; start once the refresh item exists
            pending = true;
        }

        this.refreshInProgress = pending;
    }

    /**
     * Collapses the action view if any and clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshInProgress = false;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service's
     * playlist is a different playlist altogether, nothing is changed. If it is the same playlist
     * but not the same object, the current index is carried over, and the player state is copied
     * before the hand-over.
     */
    private void syncPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.getLock();
                if (!audioPlaylist.sameAs(this.currentPlaylist)) {
                    if (!audioPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the item being played;
                    // otherwise the item is looked up in the new list, first as an item and then
                    // by uri. Example: the old index 4 points at item X while Y plays, and Y sits
                    // at 2 in the new list, so index 2 is set.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(audioPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                playlist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.currentIndex = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only with a bound cache service, a non-empty path and a file at the path the cache
     * service resolves.
     */
    private boolean isCachedFilePresent(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Background pass that brings cache records in line with the files, the network and the
     * player: it unpins or resets downloaded tracks that cannot stay cached, starts queued
     * downloads, and marks the current track as playing, streaming or paused. A Boolean result
     * says whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the pass reads and updates.
         */
        Audio462139 activity;

        /**
         * Does nothing and reports false without a playlist or a bound cache service. With a
         * connected player it also updates playback states; without one it only checks pins and
         * downloaded files.
         */
        @Override
        protected final Object doInBackground(Object[] noArgs) {
            Playlist playlist = this.activity.currentPlaylist;
            boolean updated = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean canCache = NetworkUtils.isWifi();
                boolean canDownload = NetworkUtils.isDataAllowed();
                if (this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.currentPlaylist.size();

                    // The loop checks isCancelled before each track, so cancelling in onStop ends
                    // the pass between tracks.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isCurrentItem = track.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(trackUri);
                                // A pinned track stays pinned only while isWifi() is true and its
                                // file exists; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(canCache && this.activity.isCachedFilePresent(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setPinned(trackUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned track is pinned when the same two
                                    // checks pass and is reset to NONE when they fail.
                                    if (canCache && this.activity.isCachedFilePresent(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setPinned(trackUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                // The state is read from the item fetched before the pin and
                                // status calls above.
                                CacheItem.CacheState newState = cacheItem.state;
                                if (canDownload && newState == CacheItem.CacheState.QUEUED) {
                                    if (track.isPlayable() && !track.source.isLive()) {
                                        this.activity.audioCacheService.triggerDownload(track.uri);
                                    }
                                } else if ((newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentItem)) {
                                    // A track still marked playing or streaming that is not the
                                    // player's current item on this playlist is marked STOPPED.
                                    this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The player's current item gets STREAMING or PLAYING while playing,
                            // PAUSED when paused, and no change in any other state.
                            if (isSamePlaylist && isCurrentItem) {
                                CacheItem.CacheState status;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setStatus(trackUri, status);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pin checks run; tracks that are neither pinned nor
                    // downloaded are skipped.
                    int trackCount = this.activity.currentPlaylist.size();

                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (this.activity.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.pinned) {
                                    if (canCache && this.activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setPinned(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (canCache && this.activity.isCachedFilePresent(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setPinned(trackUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Turns player broadcasts into control-bar updates. Every broadcast is ignored while the
     * service is not on this playlist, so another playlist's playback does not disturb this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio462139.this.isServiceOnThisPlaylist()) {
                return;
            }

            // State names are mapped with valueOf, so an unknown name throws. Preparing shows the
            // pause button, resets the time and blinks; Stopped resets the bar and blanks the
            // title unless it reads no_track; Playing runs the full refresh, which restarts the
            // progress loop; Paused stops the blink.
            if ("com.example.audioapp.Sounnah.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.audioapp.Sounnah.extra.STATE");
                intent.getIntExtra("com.example.audioapp.Sounnah.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (Audio462139.this.audioService != null) {
                            Audio462139.this.setTrackTitle(Audio462139.this.audioService.getTrackTitle());
                        }

                        Audio462139.this.updatePlayPauseButtons(true);
                        Audio462139.this.startBlink();
                        if (Audio462139.this.seekBar != null) {
                            Audio462139.this.seekBar.setProgress(0);
                        }

                        Audio462139.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio462139.this.resetProgress();
                        Audio462139.this.updatePlayPauseButtons(false);
                        Audio462139.this.startBlink();
                        if (Audio462139.this.statusText != null && !Audio462139.this.statusText.equals(Audio462139.this.getString(R.string.no_track))) {
                            Audio462139.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio462139.this.updateNowPlayingUi();
                        Audio462139.this.updatePlayPauseButtons(true);
                        Audio462139.this.startBlink();
                        break;
                    case Paused:
                        Audio462139.this.updatePlayPauseButtons(false);
                        Audio462139.this.stopBlink();
                        break;
                    default:
                        break;
                }

                // After any state change the list is redrawn so row indicators follow the player.
                RecyclerView.Adapter adapter = Audio462139.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // A missing SEEK_POSITION extra moves the seek bar to 0.
            if ("com.example.audioapp.Sounnah.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio462139.this.seekBar != null) {
                    int position = intent.getIntExtra("com.example.audioapp.Sounnah.extra.SEEK_POSITION", 0);
                    Audio462139.this.seekBar.setProgress(position);
                    Audio462139.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            // Empty text becomes no_track. While the player is stopped and the shown title is not
            // no_track, incoming text is blanked so a stopped track does not keep its title.
            if ("com.example.audioapp.Sounnah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.audioapp.Sounnah.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio462139.this.audioService != null && Audio462139.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio462139.this.statusText != null && !Audio462139.this.statusText.equals(Audio462139.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio462139.this.getString(R.string.no_track);
                }

                Audio462139.this.setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED is not acted on; an ERROR broadcast shows its message in the title
            // line when the message is present.
            if (!"com.example.audioapp.Sounnah.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.audioapp.Sounnah.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.audioapp.Sounnah.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio462139.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.audioapp.Sounnah.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.audioapp.Sounnah.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results to the screen. Loaded and expanded playlists become
     * currentPlaylist with the stored modes applied, are synced to the player and shown; a failed
     * load starts an expansion, and saves are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.Sounnah.Audio462139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncNeeded must be computed before currentPlaylist is replaced: it asks whether
                // the service had no playlist or held the one this screen showed until now.
                boolean syncNeeded = Audio462139.this.audioService != null && (Audio462139.this.audioService.getPlaylist() == null || Audio462139.this.audioService.getPlaylist().isSamePlaylist(Audio462139.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio462139.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio462139.this.getShuffleMode();
                // The manager passes the playlist through its static slot, not the intent.
                Playlist playlist = Audio462139_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio462139.this.currentPlaylist = playlist;
                    Audio462139.this.currentPlaylist.repeatMode = repeatMode;
                    Audio462139.this.currentPlaylist.shuffleMode = shuffleMode;
                    // The stored shuffle and repeat modes are set before syncing, so the player
                    // gets them along with the playlist.
                    Audio462139.this.syncPlaylist(Audio462139.this.currentPlaylist);
                    Audio462139.this.refreshAdapter();
                    Audio462139.this.updateIndicators();
                    // A loaded playlist is written back to its file at once.
                    Audio462139.this.savePlaylistToFile();
                    if (syncNeeded) {
                        Audio462139.this.audioService.setPlaylist(Audio462139.this.currentPlaylist);
                        Audio462139.this.audioService.currentIndex = 0;
                    }

                    Audio462139.this.updateNowPlayingUi();
                    if (Audio462139.this.audioService != null && Audio462139.this.isServiceOnThisPlaylist() && Audio462139.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio462139.this.stopBlink();
                    }
                }
            } else if ("com.example.audioapp.Sounnah.Audio462139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file cannot be used, the playlist is rebuilt from resources, and
                // that reply arrives later as PLAYLIST_EXPANDED.
                Audio462139.this.expandPlaylist();
            } else if ("com.example.audioapp.Sounnah.Audio462139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load without the save and UI refresh, since the expansion was
                // requested with SAVE_AFTER_EXPANDING; the spinner stops even when no playlist
                // came back.
                boolean syncNeeded = Audio462139.this.audioService != null && (Audio462139.this.audioService.getPlaylist() == null || Audio462139.this.audioService.getPlaylist().isSamePlaylist(Audio462139.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio462139.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio462139.this.getShuffleMode();
                Playlist playlist = Audio462139_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio462139.this.currentPlaylist = playlist;
                    Audio462139.this.currentPlaylist.repeatMode = repeatMode;
                    Audio462139.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio462139.this.syncPlaylist(Audio462139.this.currentPlaylist);
                    Audio462139.this.refreshAdapter();
                    Audio462139.this.updateIndicators();
                    if (syncNeeded) {
                        Audio462139.this.audioService.setPlaylist(Audio462139.this.currentPlaylist);
                        Audio462139.this.audioService.currentIndex = 0;
                    }
                }

                Audio462139.this.stopRefreshAnimation();
            } else if (!"com.example.audioapp.Sounnah.Audio462139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Only an expansion error stops the spinner; load and save errors are ignored, and
                // a missing STATUS extra does nothing.
                if ("com.example.audioapp.Sounnah.Audio462139.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.example.audioapp.Sounnah.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                                Audio462139.this.stopRefreshAnimation();
                                return;
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                            default:
                                return;
                        }
                    }
                }
            }

        }
    }

    /**
     * Callbacks a metadata task reports through: trackInfo with the response on success,
     * emptyError when nothing was found, and error with an optional description. The listeners in
     * onPrepareDialog post all dialog work through handler.
     */
    interface TrackInfoAsyncTaskListener {
        void trackInfo(AudioItem audioItem, AudioResponse metadata);

        void emptyError(AudioItem audioItem);

        void error(String description, AudioItem audioItem);
    }

}
