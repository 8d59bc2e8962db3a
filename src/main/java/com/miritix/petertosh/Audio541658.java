/*
 * Runs a one-playlist audio screen. It shows the tracks in a RecyclerView and sends play, pause,
 * stop, skip, seek, shuffle and repeat requests to a bound audio service as start intents, while a
 * bound cache service keeps a download status for each track. onStart binds both services and
 * registers three local broadcast receivers, and onStop releases every one of them, so most paths
 * that use a service first check for null. Player broadcasts update the seek bar, the title, the
 * play and pause buttons and a blink on the elapsed time while paused; playlist-manager broadcasts
 * replace the playlist field and push it to the service. Context-menu items carry their row
 * position as the item id. Ringtone requests pass through a settings check and a storage
 * permission, with the pending choice held in two fields until the system answers.
 */
package com.miritix.petertosh;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Takes control-bar clicks, row taps and row long-presses through the three interfaces.
 * refreshPlaylistView builds the PlaylistAdapter with this activity for all three listener
 * arguments, so the adapter's callbacks arrive in onItemClick and onCreateContextMenu.
 */
public class Audio541658
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Context-menu group ids. onContextItemSelected switches on the group and reads the playlist
     * position from the item id, so each value must stay unique among the groups.
     * The ringtone, notification and alarm groups double as the options passed to
     * setRingtoneWithPermission and as its permission request codes.
     */
    private static final int MENU_GROUP_RINGTONE = 1;

    private static final int MENU_GROUP_NOTIFICATION = 2;

    private static final int MENU_GROUP_ALARM = 3;

    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * onCreateContextMenu adds only groups 1, 2, 3, 4 and 6 through its own menu.add calls. Groups
     * 11 to 19 are handled in onContextItemSelected for items added elsewhere to the same menu,
     * and they too carry the row position as their item id.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;

    private static final int MENU_GROUP_DOWNLOAD = 12;

    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;

    private static final int MENU_GROUP_PLAY = 14;

    private static final int MENU_GROUP_PLAY_STREAM = 15;

    private static final int MENU_GROUP_PAUSE = 16;

    private static final int MENU_GROUP_STOP = 17;

    private static final int MENU_GROUP_RESTART = 18;

    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Request code for the system write-settings screen. Its result comes back through
     * onActivityResult. The codes 1 to 3 come back through onRequestPermissionsResult instead, so
     * this value only has to differ from those.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog and removeDialog, matched in onCreateDialog and onPrepareDialog.
     * Dialog ids and menu group ids are separate numbering spaces, so sharing the value 2 with
     * MENU_GROUP_NOTIFICATION causes no clash.
     */
    static final int DIALOG_TRACK_INFO = 2;

    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * True while the info dialog should be on screen. showTrackInfo sets it, and the dialog's OK
     * button or a cancel clears it. It is saved in the bundle, and onPrepareDialog fills the views
     * only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing and saved in the
     * bundle. Comparing it with the no_track string decides whether the service's title or a new
     * now-playing text may replace what is shown.
     */
    private String statusText;

    /**
     * Service instance taken from the binder in playerConnection. It is null until the first
     * connection and is set to null again in onDestroy, so every user checks it first.
     */
    private AudioService audioService;

    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop. The null test in onStart keeps a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheController cacheBinding;

    /**
     * True from the cache service's bindService call until onStop unbinds or the service
     * disconnects.
     */
    private boolean cacheBound;

    /**
     * Cache service from cacheConnection. When it is null, download and delete requests start the
     * service with an intent instead of calling it directly, and cancel and count resets are
     * skipped.
     */
    private AudioCacheService audioCacheService;

    /**
     * Taken once in onCreate. All three receivers register through it, so they only receive
     * broadcasts sent within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * String resource id for the app's name, passed to AppInfo.getText when a share text would
     * otherwise be empty.
     */
    int appLabelRes;

    /**
     * Refresh item found in onCreateOptionsMenu when needRefreshAction is set, and null otherwise.
     * While it is null, startRefreshAnimation only records the request.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist comes from
     * expansion and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Set when a refresh animation was requested before the refresh item existed.
     * onCreateOptionsMenu starts the animation once it finds the item, and stopRefreshAnimation
     * clears the flag.
     */
    private boolean startProgressWhenReady;

    /**
     * The playlist on screen. onCreate builds it from resources, or PlaylistManagerReceiver
     * replaces it with the manager's loaded or expanded result. It may be null before that result
     * arrives, so most users check it.
     */
    private Playlist playlist;

    /**
     * Ringtone option (1, 2 or 3) and row position that wait for a permission answer. Both are -1
     * when nothing waits, and every exit path clears both together.
     */
    private int pendingRequestCode;

    private int pendingItemIndex;

    /**
     * Last toolbar swatch color, also used as the background of the controls bar.
     */
    private int toolbarColor;

    /**
     * True when the track resources call for expansion by the playlist manager rather than
     * building the playlist in place. It decides how onCreate gets the playlist, whether onRestart
     * reloads it and whether onStop saves it.
     */
    private boolean playlistExpandable;

    /**
     * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * children, and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's scroll view. It is saved and restored across recreation
     * and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the info dialog. A null or empty value hides that section's heading, line and
     * text in onPrepareDialog. Each one is written to the bundle and read back in onCreate.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. While it is non-null a lookup is in progress, and the item
     * is saved as a parcelable. After recreation it makes onCreate load the playlist with a
     * maximum age of 0 instead of one day.
     */
    AudioItem trackInfoItem;

    /**
     * The running lookup task. It is cancelled by the progress dialog's cancel and by onDestroy.
     */
    InfoTask infoTask;

    /**
     * Stream uri compared in onPrepareDialog. A live item whose uri equals it gets empty info at
     * once instead of a status lookup.
     */
    volatile String lastFailedUrl;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;

    /**
     * Request to play track 0 once both the playlist and the service exist. onServiceConnected and
     * refreshPlaylistView clear it after acting on it, and onCreate resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * One toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast;

    /**
     * Tint for the main controls and for active indicators. It holds a fixed starting value until
     * applyThemeColors takes the color from the toolbar theme or from the swatch text color.
     */
    private int primaryColor;

    /**
     * Tint for shuffle and repeat when they are off. applyThemeColors derives it from primaryColor
     * through the toolbar theme.
     */
    private int inactiveTint;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound;

    /**
     * True once bindService has been called for the player service and onStop has not yet undone
     * it. It keeps onStart and playTrack from binding a second time.
     */
    private boolean serviceBindRequested;

    /**
     * Switches for the four context-menu entries and the share action. All start true and are
     * checked in onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled;

    private boolean notificationMenuEnabled;

    private boolean alarmMenuEnabled;

    private boolean shareMenuEnabled;

    private boolean shareActionEnabled;

    /**
     * Phase of the blink on the elapsed time. The blink runnable shows the time when it is true
     * and hides it when it is false, then flips it.
     */
    private boolean blinkVisible;

    /**
     * Handler bound to the thread that constructs the activity. Lookup results post their dialog
     * work through it.
     */
    final Handler handler;

    /**
     * Drives the blink runnable. It is started when a paused state for this playlist is seen and
     * stopped through stopBlink.
     */
    private BlinkTimer blinkTimer;

    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistView;

    protected LinearLayoutManager layoutManager;

    /**
     * Display rotation recorded at the end of onCreate, or -1 when no display was returned.
     */
    private int lastRotation;

    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is played once both the
     * service and the playlist are ready and then reset to -1.
     */
    private int autoPlayTrack;

    /**
     * Cached views. onStop clears seekBar and titleView, and playTrack clears titleView;
     * refreshPlaybackUi and setTrackTitle look them up again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Background cache pass started each time the cache service connects. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection playerConnection;

    private ServiceConnection cacheConnection;

    /**
     * Copies the service position to the seek bar and schedules its next run one second later
     * while the service plays.
     */
    private Runnable progressUpdater;

    private static boolean defaultFlag = true;

    /**
     * One helper shared by all instances. isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentReachability reachability = new AndromoActivity.ParentReachability();

    /**
     * Sets the starting values and builds the two service connections, the blink runnable and the
     * progress updater. None of them run until onStart binds, a paused state is seen or
     * refreshPlaybackUi starts the updater.
     */
    public Audio541658() {
        // -1 marks pendingRequestCode, pendingItemIndex, appLabelRes, lastRotation and
        // autoPlayTrack as not set yet.
        pendingRequestCode = -1;
        appLabelRes = -1;
        pendingItemIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Fixed starting tints. applyThemeColors replaces both at the end of onCreate.
        primaryColor = 0xdfffffff;
        inactiveTint = 0xdfffffff;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        // Player connection. It takes the service from the binder, redraws the bar and then
        // reconciles playlists. An empty service playlist receives ours without starting playback.
        // A service playlist that isSamePlaylist reports as ours replaces the local copy, and the
        // adapter is pointed at it. Any other service playlist is left alone. Pending auto-play
        // runs only after that.
        playerConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName component, IBinder binder) {
                // The binder is cast to LocalBinder, and the service comes from its
                // serviceReference. audioService may still be null after this, and each later use
                // below checks it.
                audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
                serviceBound = true;
                // The bar is redrawn before the playlists are reconciled, so for a moment it
                // reflects the service's playlist as it was.
                refreshPlaybackUi();
                // A session already paused on this playlist when the service connects starts the
                // elapsed-time blink.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // No tracks in the service yet: it receives this playlist with track index 0
                    // and setShouldPlay(false).
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setShouldPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setShouldPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // The launch extra takes precedence over pendingAutoPlay. Whichever runs is
                    // reset, so a later reconnect does not play it again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
                // Indicators are redrawn from the stored or derived modes once the service is
                // known.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            public final void onServiceDisconnected(ComponentName component) {
                serviceBound = false;
            }
        };
        // Cache connection. On connect it calls setCurrentFile and loadAndMerge with the two cache
        // file names, then starts a CacheSyncTask over the current playlist. Both the bound flag
        // and cacheBinding are reset on disconnect.
        cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName component, IBinder binder) {
                audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio541658_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                // activity must be set before execute, because doInBackground dereferences it
                // without a null check.
                cacheSyncTask.activity = Audio541658.this;
                cacheSyncTask.execute();
            }

            public final void onServiceDisconnected(ComponentName component) {
                cacheBound = false;
                cacheBinding = null;
            }
        };
        // Blink runnable for BlinkTimer. It decides visibility from the flag before flipping it,
        // so with blinkVisible starting false the first run hides the time and the second shows it
        // again.
        blinkTimer = new BlinkTimer(new Runnable() {
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // The loop ends by itself: it reschedules only while isPlaying is true, so after a pause
        // or stop no further run is queued. A position of -1 goes to the seek bar as is, while the
        // label shows 0:00.
        progressUpdater = new Runnable() {
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share sentence for one item. A title with album, artist and year becomes Song
     * (Album, Artist, 1999); with only artist and year it becomes Song (Artist, 1999); with none
     * of them it stays Song. A stream then adds a space and its uri. An item without a title uses
     * its uri alone. A null item, or one with neither title nor uri, gives an empty argument.
     */
    private String describeItem(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String metadataAlbum = item.album;
                String metadataArtist = item.artist;
                String metadataYear = item.year;
                boolean hasAlbum = (metadataAlbum != null) && (metadataAlbum.length() > 0);
                boolean hasArtist = (metadataArtist != null) && (metadataArtist.length() > 0);
                boolean hasYear = (metadataYear != null) && (metadataYear.length() > 0);
                // The brackets are added only when at least one of album, artist or year is
                // non-empty. A comma separates present parts, so a missing middle part leaves no
                // empty slot.
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    String metadata = title + " (";
                    if (hasAlbum) {
                        metadata = metadata + metadataAlbum;
                        if (hasArtist) {
                            metadata = metadata + ", " + metadataArtist;
                        }
                        if (hasYear) metadata = metadata + ", " + metadataYear;
                    } else if (hasArtist) {
                        metadata = metadata + metadataArtist;
                        if (hasYear) metadata = metadata + ", " + metadataYear;
                    } else if (hasYear) {
                        metadata = metadata + metadataYear;
                    }
                    title = metadata + ")";
                }
                // Streams append their uri. Because title is non-empty here, a single space always
                // separates the two.
                if (item.isStream()) {
                    if (title.length() > 0) title = title + " ";
                    title = title + item.uri;
                }
                shareText = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                shareText = item.uri;
            }
        }
        // The text is always passed through listening_to, even when the argument is empty.
        return getString(R.string.listening_to, shareText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // Both fields must be set; a return with nothing waiting does nothing.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio541658_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities treated as parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper, with material as its key.
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always gives the service this playlist and starts at the local cursor,
                    // or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.miritix.petertosh.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.miritix.petertosh.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.prev) {
                // The service holds this playlist, so the service changes track and playback
                // follows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // No shared playback: only the local cursor moves, and the adapter redraws its
                    // rows. Without a playlist a toast is shown instead.
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so a press turns it off.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each press moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // back to OFF. A toast names the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        MENU_GROUP_TRACK_INFO,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // hasTelephony treats a missing TelephonyManager as a phone, so only a device
            // reporting PHONE_TYPE_NONE loses this entry.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(
                        MENU_GROUP_RINGTONE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(
                        MENU_GROUP_NOTIFICATION,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(
                        MENU_GROUP_ALARM,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(
                        MENU_GROUP_SHARE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
            if (item != null) {
                // Extra entries come from the adapter for rows with an item. It receives both
                // services, and either may be null.
                PlaylistAdapter.addCacheAndPlaybackEntries(menu, position, playlist, audioService, audioCacheService);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId;
        int itemId;
        itemId = item.getItemId();
        if (itemId != -1) {
            groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone, notification and alarm share one path. With settings write access the
                // choice goes straight to the storage permission check; without it the choice
                // waits and the settings screen is offered.
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_GROUP_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemId);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_GROUP_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, itemId);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_GROUP_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_ALARM, itemId);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        AudioItem shareItem;
                        // Sharing one row uses describeItem. A missing playlist and a missing item
                        // show different toasts, and no share sheet opens.
                        if ( (playlist != null) && (((shareItem = playlist.itemAt(itemId)) != null)) ) {
                            String text = describeItem(shareItem);
                            // Falls back to the app's name when the text came out empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getText(this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            int messageId;
                            if (playlist == null) {
                                messageId = R.string.error_no_playlist;
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // The item is stored before showDialog, because the progress dialog's
                // onPrepareDialog reads trackInfoItem to start the lookup.
                case MENU_GROUP_TRACK_INFO: {
                    AudioItem infoItem;
                    if (playlist != null && (infoItem = playlist.itemAt(itemId)) != null) {
                        trackInfoItem = infoItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                    break;
                }
                // Download-and-play works only for cacheable, non-live items. A PendingIntent for
                // the PLAY action carries the row index, player type 0, the playlist id, the
                // manager prefix, the title when there is one, and a second PendingIntent that
                // loads the saved JSON playlist. It goes to the download as its autoplay intent.
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.itemAt(itemId);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLive()) {
                            // Each PendingIntent gets its own request code from UniqueIds.
                            // PendingIntents whose intents differ only in extras match one
                            // another, and with flags 0 an existing match is returned with its old
                            // extras.
                            int requestCode = UniqueIds.next();
                            String title = downloadItem.title;
                            Intent intent = new Intent("com.miritix.petertosh.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.miritix.petertosh.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.miritix.petertosh.extra.PLAYER_TYPE", 0);
                            if (playlist != null) intent.putExtra("com.miritix.petertosh.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("com.miritix.petertosh.extra.PLAYLIST_MANAGER_PREFIX", Audio541658_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.miritix.petertosh.extra.TITLE",
                                        title);
                            }
                            Intent loadIntent = Audio541658_PlaylistManager.createLoadIntent(this,
                                    "Audio541658_playlist.json");
                            intent.putExtra("com.miritix.petertosh.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, UniqueIds.next(),
                                            loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);
                            // A null PendingIntent means the play request cannot be built, so a
                            // toast is shown and no download starts.
                            if (pendingIntent != null) {
                                // With the cache service bound the call goes straight to it.
                                // Otherwise the service is started with a DOWNLOAD intent carrying
                                // the same uri and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(downloadItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.miritix.petertosh.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.miritix.petertosh.extra.FROM_URI",
                                            downloadItem.uri);
                                    downloadIntent.putExtra("com.miritix.petertosh.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.miritix.petertosh.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download: the same cacheable, non-live check, with the start-intent
                // fallback carrying AUTOPLAY false.
                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.itemAt(itemId);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLive()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.miritix.petertosh.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.miritix.petertosh.extra.FROM_URI",
                                        downloadItem.uri);
                                intent.putExtra("com.miritix.petertosh.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            } else {
                                audioCacheService.download(downloadItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing is sent.
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.itemAt(itemId);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                }
                // Both play entries play the row through playTrack.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_STREAM: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service holds this playlist and the row is the
                // local playlist's current index; otherwise the choice is ignored. Both first set
                // track index 0 and setShouldPlay(false).
                case MENU_GROUP_PAUSE: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setShouldPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setShouldPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Restart of the current row seeks to 0 and sets the row's cache count to 0. Any
                // other row only has its count set to 0, which needs the cache service. Rows are
                // redrawn only when one of these ran; without the player service nothing happens
                // at all.
                case MENU_GROUP_RESTART: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.trackIndex = 0;
                                audioService.setShouldPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemCount(playlist.idAt(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemCount(playlist.idAt(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cache entry through the bound cache service, or starts the
                // service with a DELETE intent for the uri when it is not bound.
                case MENU_GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.itemAt(itemId);
                        if (deleteItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.miritix.petertosh.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.miritix.petertosh.extra.FROM_URI",
                                        deleteItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteAudio(deleteItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio541658_activity_title);
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // With NO_ID the inflated root keeps the id from its layout file instead of taking one
            // from the stub. A null inflate result hides the stub.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is bound only if found, so a layout without one of the controls still works.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        playlistView = findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that changes to its rows do not change its own size.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // appLabelRes is looked up once, with -1 meaning not resolved yet.
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getResourceId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the state saved in onSaveInstanceState. The keys must match that method
        // exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown at once, before any service connection.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle, the choice is made now: build in place for a non-expandable
        // playlist, otherwise load the saved one. When it is busy, its broadcast delivers the
        // playlist later.
        if (!Audio541658_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio541658_track_types,
                    R.array.Audio541658_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds with the same key, expand type, modes and owner class as
                // this builder.
                builder.key = "Audio541658/playlist_1";
                builder = builder.fromResources(this,
                        R.array.Audio541658_track_files,
                        R.array.Audio541658_track_titles,
                        R.array.Audio541658_track_descriptions,
                        R.array.Audio541658_track_types);
                builder.expandType = Playlist.ExpandType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            } else {
                needRefreshAction = true;
                long maxAge = 0;
                // One day as the maximum age normally; 0 when the info dialog was showing or a
                // lookup was running before recreation.
                if (!(showingTrackInfo) && !gettingTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            }
        } else {
            // On a fresh start while the manager is busy, expandability is recomputed so the
            // refresh item can appear. After recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio541658_track_types,
                        R.array.Audio541658_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh animation, or records it until the
            // menu exists.
            if (Audio541658_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this,
                findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflated without a parent, because the AlertDialog hosts the view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so recreation does not
                            // reopen the dialog.
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the task with interruption, forgets the item and
                // removes the dialog. When no task is set, the cancel changes none of these.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends with the base class's three-argument overload, which also gets the inflater used
        // here.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the content ad layout again after the base class's delayed-load step.
        super.onDelayedAdLoad();
        AdManager.load(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // Share prefers the service's current title, the listening_to text with a stream
                // uri appended, when the service has a track. Otherwise it describes the local
                // current item. An empty result falls back to the app's name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareText = describeItem(playlist.currentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getText(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the playlist.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Shuffle items leave handled false, so the superclass also receives them. Repeat
            // items set it only when a playlist exists.
            case R.id.shuffle_mode_off: {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        // Reset here and set again by onRetainCustomNonConfigurationInstance when a configuration
        // change follows.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            boolean visible;
            // Views are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String value;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        value = trackInfoTitle;
                    } else {
                        value = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(value);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section follows one rule: non-empty text shows its heading, line and text
                // and sets the text; empty or null text hides all three. Album, year, status and
                // description below repeat the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    visible = true;
                    if (artistHeading != null) {
                        artistHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                } else {
                    visible = false;
                    if (artistHeading != null) {
                        artistHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    visible = true;
                    if (albumHeading != null) {
                        albumHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                } else {
                    visible = false;
                    if (albumHeading != null) {
                        albumHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    visible = true;
                    if (yearHeading != null) {
                        yearHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                } else {
                    visible = false;
                    if (yearHeading != null) {
                        yearHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
                View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    visible = true;
                    if (shoutHeading != null) {
                        shoutHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (shoutText != null) {
                        shoutText.setText(trackInfoShoutcast);
                        shoutText.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                } else {
                    visible = false;
                    if (shoutHeading != null) {
                        shoutHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (shoutText != null) {
                        shoutText.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    visible = true;
                    if (descHeading != null) {
                        descHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(visible ? View.VISIBLE : View.GONE);
                        visible = true;
                    } else {
                        visible = false;
                    }
                } else {
                    visible = false;
                    if (descHeading != null) {
                        descHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
                // visible holds only the description section's result here. The scroll position is
                // restored only when a description is shown and its text view exists.
                if (visible) {
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // restore the saved scroll offset once the dialog has been laid out
                        scrollView.post(new Runnable() {
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream gets a status lookup when its uri is set and is not lastFailedUrl.
                // A null uri, or the last failed one, shows empty info at once.
                if (item.source.isLive()) {
                    String failedUrl = lastFailedUrl;
                    if (item.uri != null && (failedUrl == null || !item.uri.equals(failedUrl))) {
                        trackInfoItem = item;
                        LoadTask.LoadCallback infoTaskCallback = new Audio541658$16(this, item);
                        LoadTask streamStatusTask = new LoadTask(infoTaskCallback);
                        infoTask = streamStatusTask;
                        streamStatusTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final ExpandCallback infoTaskCallback = new Audio541658$17(this, item);
                    // Asset paths are taken relative to the playlist's folder when one is set. For
                    // example, folder audio and uri a.mp3 open audio/a.mp3, while an empty folder
                    // opens a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoTaskCallback);
                        infoTask = assetInfoTask;
                        try {
                            String file = item.uri;
                            String path = playlist.folder;
                            if (path != null && !"".equals(path)) {
                                file = path + "/" + file;
                            }
                            assetInfoTask.execute(getAssets().openFd(file));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio541658$19(this));
                            }
                        }

                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoTaskCallback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem checkedItem;
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkedId = (mode == Playlist.ShuffleMode.SEQUENTIAL)?
                        R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                checkedItem = shuffleSubmenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                MenuItem checkedItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                checkedItem = repeatSubmenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes here are the pending options 1, 2 and 3 from setRingtoneWithPermission,
     * and alarm maps to ringtone type 4. The pending request is cleared on every result, granted
     * or not, and for any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistManagerStatus status = Audio541658_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // START action with player type 0. BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent("com.miritix.petertosh.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.miritix.petertosh.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // cacheBound is set with the request, so onStop also undoes a bind that has not connected yet.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        IntentFilter localFilter;
        // Player broadcasts for state, now-playing text, position, track and error all go to one
        // receiver.
        if ( (audioServiceReceiver == null) &&
                ( (localFilter = new IntentFilter("com.miritix.petertosh.broadcast.STATE_CHANGED")) != null) ) {
            localFilter.addAction("com.miritix.petertosh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.miritix.petertosh.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.miritix.petertosh.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.miritix.petertosh.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, localFilter);
            }
        }
        // Results of the ringtone service.
        if ( (ringtoneReceiver == null) &&
                ( (localFilter = new IntentFilter("com.miritix.petertosh.SetRingtoneService.RINGTONE_SET")) != null) ) {
            localFilter.addAction("com.miritix.petertosh.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, localFilter);
            }
        }
        // Load, not-loaded, saved, expanded and error results from the playlist manager.
        if ( (playlistReceiver == null) &&
                ( (localFilter = new IntentFilter("com.miritix.petertosh.Audio541658.PlaylistManager.broadcast.PLAYLIST_LOADED")) != null) ) {
            localFilter.addAction("com.miritix.petertosh.Audio541658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.miritix.petertosh.Audio541658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.miritix.petertosh.Audio541658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.miritix.petertosh.Audio541658.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, localFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio541658_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending or dropped by a disconnect is undone too. Both flags are reset so
        // the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The dropped view references are looked up again by refreshPlaybackUi and setTrackTitle
        // on the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Tints the playback controls. A toolbarTextColor of -1 takes the primary text color of the
     * toolbar theme when the theme defines one. The main controls use primaryColor. Shuffle and
     * repeat start with inactiveTint, the secondary color, which the indicators use for their
     * inactive state.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
                primaryColor = ThemeUtils.getColorFromTheme(ThemeUtils.obtainTheme(this, toolbarThemeAttr));
        } else
            primaryColor = toolbarTextColor;
        inactiveTint = primaryColor;
        // inactive indicators use a toned-down variant of the toolbar text color
        int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
            inactiveTint = ThemeUtils.getTintFromTheme(ThemeUtils.obtainTheme(this, toolbarThemeAttr), primaryColor);
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(primaryColor);
    }

    private boolean canWriteSettings() {
        // Writing system settings became a special permission at API 23 (M); earlier versions
        // always allow it.
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean cachedFileExists(String fileName) {
        // Resolves the name through the cache service and checks that the file exists. It returns
        // false for a null or empty name or an unbound service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String getEventName() {
        // Lower-cases the type name, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its label. Any type other than 1, 2 or 4 throws
        // IllegalArgumentException.
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    private boolean hasTelephony() {
        // Only PHONE_TYPE_NONE counts as no phone. A null TelephonyManager counts as having one.
        boolean hasPhone;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        } else {
            hasPhone = true;
        }
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        // Ringtone files need external storage in the MEDIA_MOUNTED state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isNewFailedUrl(String url) {
        // True for a non-null url that differs from lastFailedUrl.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * The track-info callbacks Audio541658$16 to $18 finish a lookup through these: showTrackInfo
     * shows a stream's status, dismissProgress ends the lookup (it is neither saved nor cancelled
     * again), updateTrackInfoViews shows the new info from the top, refreshTrackInfo drops the
     * info dialog so showDialog builds it afresh.
     */
    static void showTrackInfo(Audio541658 owner, AudioItem item, TrackInfo info) {
        owner.showTrackInfo(item, info);
    }

    static void dismissProgress(Audio541658 owner) {
        owner.infoTask = null;
        owner.trackInfoItem = null;
    }

    static void updateTrackInfoViews(Audio541658 owner) {
        owner.trackInfoScrollY = 0;
    }

    static void refreshTrackInfo(Audio541658 owner) {
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    private boolean isPlayingThisPlaylist() {
        // False until the service connects or when there is no playlist. Otherwise isSamePlaylist
        // decides.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void expandPlaylist() {
        // Asks the manager service to expand. A playlist built with this screen's key and modes is
        // handed over through setCurrentPlaylist, and the resource ids and file name go in the
        // intent, with saving after expansion requested. Results arrive at
        // PlaylistManagerReceiver, and the refresh animation starts at once.
        Intent intent = new Intent("com.miritix.petertosh.Audio541658.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio541658_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio541658/playlist_1";
        builder.expandType = Playlist.ExpandType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio541658_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio541658_track_files);
        intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio541658_track_titles);
        intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio541658_track_descriptions);
        intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio541658_track_types);
        intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.FILENAME",
                "Audio541658_playlist.json");
        intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    private SharedPreferences getPrefs() {
        // Private preferences file that holds the REPEAT_MODE and PLAYLIST_MODE keys.
        return getSharedPreferences("com.miritix.petertosh.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The playlist, then the service, then OFF are used only when loadRepeatPref returns null.
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        // Defaults to OFF when nothing is stored. A stored string that names no RepeatMode makes
        // valueOf throw IllegalArgumentException.
        SharedPreferences preferences;

        preferences = getPrefs();
        if ( preferences != null )
            return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            return null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        // Defaults to SEQUENTIAL when nothing is stored. A stored string that names no ShuffleMode
        // makes valueOf throw IllegalArgumentException.
        SharedPreferences preferences;

        preferences = getPrefs();
        if ( preferences != null )
            return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            return null;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist within the given maximum age. The
        // answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        Intent serviceIntent = new Intent("com.miritix.petertosh.Audio541658.PlaylistManager.action.LOAD",
                null,
                this,
                Audio541658_PlaylistManager.class);
        serviceIntent.putExtra("com.miritix.petertosh.PlaylistManager.extra.FILENAME",
                "Audio541658_playlist.json");
        serviceIntent.putExtra("com.miritix.petertosh.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    private void playTrack( int trackIndex ) {
        // Moves the local cursor first. Then, if the adapter has an item at that index and the
        // service exists, it gives the service this playlist and sends PLAY with the index.
        // Without the service nothing is sent, but the cursor has still moved.
        if ( playlist != null ) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setShouldPlay(false);
            Intent svcIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            svcIntent.putExtra("com.miritix.petertosh.extra.TRACK_INDEX",
                    trackIndex);
            startService(svcIntent);
            // Clearing titleView lets the next refreshPlaybackUi replace the shown title with the
            // service's.
            titleView = null;
            // Not bound yet: it binds with the play intent, and the connection callback redraws
            // the bar.
            if ( !serviceBound ) {
                serviceBindRequested = true;
                bindService(svcIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use or gives the existing one the new playlist, then
        // restores the saved scroll. A pending auto-play runs only when the service is stopped, or
        // paused on another playlist. A service paused on this same playlist keeps its state, but
        // the request is still cleared.
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio541658);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: it returns before the reset below.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private void restoreScrollPosition() {
        // Scrolls to the listIndex saved by saveListState, or to 0 when none was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void requestWriteSettingsPermission(final int option, int indexInPlaylist) {
        // Stores the choice and asks the user to open the system write-settings screen. Any button
        // other than OK, or a cancel, clears the choice. The return from the screen lands in
        // onActivityResult.
        pendingRequestCode = option;
        pendingItemIndex = indexInPlaylist;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen opens for this app's package, with
                                // REQUEST_WRITE_SETTINGS as the request code.
                                intent.setData(Uri.parse("package:com.miritix.petertosh"));
                                // The settings screen opens for this app's package with
                                // REQUEST_WRITE_SETTINGS as its code.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void refreshPlaybackUi() {
        // Redraws the bar from the service. When it holds this playlist, the seek bar is enabled
        // with the track's duration as maximum, times and title are filled, the per-second updater
        // starts if playing, and user seeks are wired. Otherwise the bar resets to a disabled 0:00
        // with the no_track title, the blink stops and the rows are redrawn.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when the view was dropped,
                    // nothing was shown, or the placeholder is showing.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    String progressValue;
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        progressValue = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        progressValue = "0:00";
                    }
                    setCurrentTime(progressValue);
                    int duration = audioService.getDuration();
                    String durationText;
                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTime(durationText);
                    if (audioService.isPlaying()) {
                        // Starts the updater loop. progressUpdater stops rescheduling itself once
                        // playback ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist. The time label follows
                        // the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    private void saveListState() {
        // Stores the first fully visible row, the playlist's state name and its current index in
        // this activity's preferences. A list with no fully visible row stores 0. commit writes
        // synchronously.
        if (layoutManager == null) return;
        int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePos == RecyclerView.NO_POSITION) firstVisiblePos = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putInt("listIndex", firstVisiblePos);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
        }
        editor.commit();
    }

    private void savePlaylist() {
        // Hands the playlist to the manager through setCurrentPlaylist and asks it to save to the
        // JSON file.
        Intent serviceIntent = new Intent("com.miritix.petertosh.Audio541658.PlaylistManager.action.SAVE",
                null,
                this,
                Audio541658_PlaylistManager.class);
        serviceIntent.putExtra("com.miritix.petertosh.PlaylistManager.extra.FILENAME",
                "Audio541658_playlist.json");
        Audio541658_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * WRITE_EXTERNAL_STORAGE is needed before the ringtone service can write the file. When it is
     * granted, option 1, 2 or 3 maps to ringtone type 1, 2 or 4 and the pending request is
     * cleared. Otherwise the pending fields stay set until onRequestPermissionsResult, which
     * receives option as its request code.
     */
    private void setRingtoneWithPermission(int option, int indexInPlaylist) {
        pendingRequestCode = option;
        pendingItemIndex = indexInPlaylist;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            switch (option) {
                case MENU_GROUP_RINGTONE: {
                    setRingtone(indexInPlaylist, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_GROUP_NOTIFICATION: {
                    setRingtone(indexInPlaylist, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_GROUP_ALARM: {
                    setRingtone(indexInPlaylist, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio541658.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        option);
                return;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and the local playlist, redraws the indicator and stores
        // the mode, so getRepeatMode returns it from now on. A non-empty message is shown as a
        // toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Checks in order: external storage mounted, playlist present, a valid index with an item, not
     * a live stream, and a phone radio for type 1. Each failure shows its own toast. ringtoneType
     * is a RingtoneManager type, 1, 2 or 4.
     */
    private void setRingtone(int position, int ringtoneType) {
        boolean validIndex;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                validIndex = false;
                if (playlist.isValidIndex(position)) {
                    validIndex = true;
                }
                AudioItem item = null;
                if (validIndex) {
                    item = playlist.itemAt(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.miritix.petertosh.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.miritix.petertosh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.miritix.petertosh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist is reshuffled when SHUFFLE is chosen. The service's playlist is
        // reshuffled too unless isIdentical reports it matches the local one, which has just been
        // shuffled. The mode is stored and a non-empty message is shown as a toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = false;
                if (playlist != null) {
                    if (!svcPlaylist.isIdentical(playlist)) {
                        needsShuffle = true;
                    }
                } else {
                    needsShuffle = true;
                }
                if (needsShuffle) svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeString);
    }

    private void setTrackTitle(String title) {
        // statusText records the title even when no view is found, so it can be saved and
        // restored.
        statusText = title;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeString);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        // Ends the lookup at once, then on the handler's thread replaces the progress dialog with
        // the info dialog. Real status info puts the stream description under the title and fills
        // a status block; empty info shows only the title. Artist, album and year are cleared, and
        // the description comes from the item.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String status = "";
                    // TrackInfo.empty() is compared by reference, so only that exact object counts
                    // as no info.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getDescription().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getDescription();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The status block has one line each for online or offline, current and
                        // unique listeners, peak, max and bitrate. An online of 0 counts as
                        // offline.
                        status = getString(trackInfo.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    private void showToast(String message) {
        // Does nothing for a null or empty message.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startRefreshAnimation() {
        // Expands the refresh action view when the item exists; otherwise it records the request
        // for onCreateOptionsMenu.
        boolean deferStart;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            deferStart = false;
        } else {
            deferStart = true;
        }
        startProgressWhenReady = deferStart;
    }

    private void stopBlink() {
        // Stops the blink and leaves the time visible, whichever phase it stopped in. Nothing
        // happens before the time view is known.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefreshAnimation() {
        // Also clears a request recorded before the menu existed.
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Before a new playlist goes to the service, carries over what is playing. A service
        // playlist that is neither isEqualTo the local one nor isSamePlaylist as the new one is
        // left untouched, and the method returns. Otherwise the playback state is copied, the new
        // playlist goes to the service and its track index is set to 0. A service with no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currIndex = servicePlaylist.currentIndex();
                    // Example: the service's index is 3, but its item there no longer matches the
                    // playing item. The index is then looked up in the new playlist, first by item
                    // and then by uri. A miss gives -1, which leaves the new playlist's cursor
                    // unchanged.
                    if (currIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.itemAt(currIndex), audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            currIndex = newPlaylist.indexOfItem(currItem);
                            if (currIndex == -1) {
                                currIndex = newPlaylist.indexOfUri(currItem.uri);
                            }
                        } else {
                            currIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currIndex)) {
                        newPlaylist.setCurrentIndex(currIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only when playing this playlist.
        boolean showPause;
        if (isPlaying && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Active repeat modes are tinted primaryColor and OFF uses the dimmer inactiveTint. Only
     * ONE_TRACK uses the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and changes only the tint. Every other mode resets
        // the shuffle icon with the inactive tint.
        ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with playback. Kept
     * entries lose their keep mark when their file is gone. Downloaded entries gain it or drop to
     * NONE. With the player service, queued downloads restart while the network is available, and
     * the current row is marked PLAYING, STREAMING or PAUSED. The result says whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio541658 activity;

        protected final Object doInBackground(Object... params) {
            int playlistLength;
            boolean changed;
            AudioItem item;
            String url;
            boolean playingThisPlaylist;
            boolean isCurrent;
            boolean cacheUsable;

            boolean fileExists;

            AudioItem currentItem;
            int i;

            CacheItem cacheItem;
            CacheItem.Status state;

            changed = false;
            // Nothing runs without a playlist and a bound cache service, and the result is then
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                cacheUsable = NetworkState.canUseCache();
                boolean networkAvailable = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    playlistLength = activity.playlist.size();
                    // The loop checks isCancelled, so onStop's cancel ends it early.
                    for (i = 0; (i < playlistLength) && !isCancelled(); i++) {
                        item = activity.playlist.itemAt(i);
                        if (item != null) {
                            url = item.uri;
                            isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {

                                cacheItem = activity.audioCacheService.getItem(url);

                                // A kept entry whose file is missing, or whose cache cannot be
                                // used, loses its keep flag.
                                if (cacheItem.keep) {
                                    fileExists = cacheUsable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    fileExists = cacheUsable && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued downloads restart only with a network and only for
                                // cacheable, non-live items. A PLAYING or STREAMING entry that is
                                // not the current row of this playlist becomes STOPPED.
                                state = cacheItem.status;
                                if (networkAvailable &&
                                        (state == CacheItem.Status.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.Status.PLAYING ||
                                        state == CacheItem.Status.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row is marked from the service's live state whether or
                            // not it has a cache entry. Stopped or other states leave it as it is.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the player service only the file checks run.
                    playlistLength = activity.playlist.size();
                    for (i = 0; (i < playlistLength) && !isCancelled(); i++) {
                        item = activity.playlist.itemAt(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {

                                cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.keep) {
                                    fileExists = cacheUsable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }

                                } else {
                                    // Entries neither kept nor DOWNLOADED are skipped.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) continue;
                                    fileExists = cacheUsable && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            }

            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass was not cancelled and something changed.
         */
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled()) {
                if (changed && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.miritix.petertosh.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.miritix.petertosh.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the bar, but only while the service holds this playlist.
     * STATE_CHANGED sets buttons, blink and title by state and redraws the rows. POSITION_CHANGED
     * moves the seek bar. NOW_PLAYING_TEXT_CHANGED sets the title, using the placeholder for empty
     * text. ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state;
            PlaylistAdapter adapter;
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            String message;
            if ("com.miritix.petertosh.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.miritix.petertosh.extra.STATE");
                // stateName must be an AudioService.PlaybackState name, or valueOf throws.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getCurrentTitle());
                        // Preparing already shows the pause button and resets progress to 0:00.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopped blanks a real title but keeps the placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts the elapsed time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                }
                adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.miritix.petertosh.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.miritix.petertosh.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.miritix.petertosh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                message = intent.getStringExtra("com.miritix.petertosh.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null) {
                    state = audioService.getState();
                    // While stopped, a new text is blanked unless the placeholder is showing.
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.miritix.petertosh.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.miritix.petertosh.broadcast.ERROR".equals(action)) {
                message = intent.getStringExtra("com.miritix.petertosh.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Takes the manager's results. LOADED and EXPANDED adopt the manager's current playlist with
     * the stored modes, sync it into the service and redraw the list; LOADED also saves it,
     * redraws the bar and resumes the blink for a paused session. NOT_LOADED starts an expansion.
     * An ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.petertosh.Audio541658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // Decided before the playlist field is replaced: the service is updated only if it
                // had no playlist or held the old one.
                boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                if ( (loadedPlaylist = Audio541658_PlaylistManager.getCurrentPlaylist()) != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager at once.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) blinkTimer.start();
                            }
                        }
                    }

                }
            } else if ("com.miritix.petertosh.Audio541658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.miritix.petertosh.Audio541658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist;
                if ( (updatedPlaylist = Audio541658_PlaylistManager.getCurrentPlaylist()) != null ) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if ( updateServicePlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The animation stops even when the manager had no playlist.
                stopRefreshAnimation();
            } else if ("com.miritix.petertosh.Audio541658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.miritix.petertosh.Audio541658.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.miritix.petertosh.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status string must name a PlaylistManagerStatus constant, or valueOf
                    // throws IllegalArgumentException.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
