/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each request also writes a status name to shared
 * preferences, which the static readers expose to other components. A load reads a file through
 * PlaylistFileStore, checks its age, hands the built playlist to AudioService and stores it in the
 * static current playlist. An expand rebuilds that current playlist from string-array resources
 * named in the intent and can then save it. A cancel is caught in onStartCommand on the main
 * thread, so it can flag the volatile fields while a worker request is running.
 */
package com.miritix.petertosh;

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

/**
 * PlaylistManager IntentService subclass. Deals with background processing of
 * tasks to do with the Playlist, such as loading, expanding, saving, etc.
 */

public class Audio541658_PlaylistManager extends IntentService {

    /**
     * The ACTION_ and BROADCAST_ names begin with this string, while the EXTRA_ keys do not.
     */
    public static String getPrefix() {
        return "com.miritix.petertosh.Audio541658.PlaylistManager.";
    }

    /**
     * onHandleIntent dispatches on these actions, but ACTION_CANCEL does its work in
     * onStartCommand before the intent is queued.
     */
    public static final String ACTION_EXPAND = "com.miritix.petertosh.Audio541658.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.miritix.petertosh.Audio541658.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD = "com.miritix.petertosh.Audio541658.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.miritix.petertosh.Audio541658.PlaylistManager.action.CANCEL";

    /**
     * MAX_AGE is read as a long; when it is absent, onHandleIntent uses one day, and a value of 0
     * or less turns off the staleness check.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.petertosh.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.petertosh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.miritix.petertosh.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.miritix.petertosh.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.miritix.petertosh.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.petertosh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.petertosh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.miritix.petertosh.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.miritix.petertosh.PlaylistManager.extra.STATUS";

    /**
     * These go only through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this
     * process that registered with it get them.
     */
    static final String BROADCAST_ERROR = "com.miritix.petertosh.Audio541658.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.miritix.petertosh.Audio541658.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.miritix.petertosh.Audio541658.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.miritix.petertosh.Audio541658.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miritix.petertosh.Audio541658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The status is stored under KEY_STATUS as the enum's name() and parsed back with valueOf in
     * readStatus.
     */
    private static final String PREFS_NAME = "com.miritix.petertosh.Audio541658.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Set in onCreate, before any intent is handled, and used by every broadcast helper.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance: a successful load or expand writes it, and
     * expand and save read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Only true is ever assigned, so a cancel affects every later request this instance handles.
     */
    private volatile boolean cancelled;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can reach the work
     * running on the worker thread and cancel it.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Audio541658_PlaylistManager() {
        super("Audio541658_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, so loadPlaylist accepts the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio541658_PlaylistManager.class);
        intent.putExtra(Audio541658_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio541658_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Load a playlist from file
     *
     * @param fileName
     *         name of file
     * @param maxAgeMillis
     *         maximum age of file in milliseconds, in order to determine if it is stale or not
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Load playlist
        Playlist playlistFromFile = null;

        // Assigned to the field before load starts, so a cancel that arrives mid-load can set this
        // store's cancelState.
        fileStore = new Playlist.PlaylistFileStore();
        if (fileStore != null) {
            try {
                // The clock is read before the load, so the age is measured from when the request
                // began. With maxAgeMillis of one day (86,400,000) and a file saved 90,000,000 ms
                // earlier, the age exceeds the limit and the status becomes STALE. A savedAt later
                // than now gives a negative age, which is also STALE.
                long millisecsNow = System.currentTimeMillis();
                fileStore.load(this, fileName);
                // A cancelled or failed load sets no status here and returns null, so the status
                // stays LOADING for onHandleIntent to act on.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    long ageMillisecs = millisecsNow - fileStore.savedAt;
                    if ((maxAgeMillis <= 0) || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillis)) {
                        playlistFromFile = fileStore.buildPlaylist(this);

                        setStatus(PlaylistManagerStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent makes it
                        // the current playlist and broadcasts.
                        AudioService.onPlaylistLoaded(playlistFromFile);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlistFromFile;
    }

    /**
     * Persist status
     *
     * @param key
     *         preference key
     * @param playlistManagerStatus
     *         status to store
     */
    private void persistStatus(String key, PlaylistManagerStatus playlistManagerStatus) {
        // commit writes synchronously on the worker thread, so a readStatus call made afterwards
        // sees the new value.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, playlistManagerStatus.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Persist current status. To be read later.
     *
     * @param playlistManagerStatus
     *         new status
     */
    private void setStatus(PlaylistManagerStatus playlistManagerStatus) {
        // The in-memory field feeds broadcastError, and the persisted copy feeds the static
        // readers.
        status = playlistManagerStatus;
        persistStatus(KEY_STATUS, playlistManagerStatus);
    }

    /**
     * Read status
     *
     * @param context context
     * @return status
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        // If nothing has been stored yet, the result is UNKNOWN; a stored string that is not an
        // enum name makes valueOf throw IllegalArgumentException.
        PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            String playlistManagerStatusString = sharedPreferences.getString(KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name());
            playlistManagerStatus = PlaylistManagerStatus.valueOf(playlistManagerStatusString);
        }

        return playlistManagerStatus;
    }

    /**
     * Read whether currently expanding playlist
     *
     * @param context context
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // This and the two checks below read only the persisted value, so they work from any
        // component even when the service is not running.
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Read whether currently loading or expanding playlist
     *
     * @param context context
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus playlistManagerStatus = readStatus(context);
        return (playlistManagerStatus == PlaylistManagerStatus.LOADING) ||
                (playlistManagerStatus == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Read whether currently saving or expanding playlist
     *
     * @param context context
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus playlistManagerStatus = readStatus(context);
        return (playlistManagerStatus == PlaylistManagerStatus.SAVING) ||
                (playlistManagerStatus == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Send a playlist saved event
     *
     * @param fileName
     *         name of file playlist saved to
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Send an error event
     */
    private void broadcastError(String fileName, String playlistId) {

        // The current status name is sent so that receivers can tell which failure happened; a
        // null file name or playlist id is left out of the extras.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Save playlist to file
     *
     * @param playlistToSave
     *         playlist to save
     * @param fileName
     *         name of file
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        // A null playlist, or a null or empty file name, skips the save and ends in ERROR_SAVING.
        // An IOException also reaches that outcome, because only a successful save returns early.
        if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Kept in the field so onStartCommand can cancel it, although onDestroy leaves the
            // store alone while the status is SAVING.
            fileStore = new Playlist.PlaylistFileStore(playlistToSave);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, fileName);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Getter of current playlist
     *
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Setter of current playlist
     *
     * @param playlist
     *         new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the file store is not cancelled, so the write can finish; a
        // running or pending expansion is cancelled either way.
        if (status != PlaylistManagerStatus.SAVING) {
            if (fileStore != null && (fileStore.isLoading() || fileStore.isSaving())) {
                // Attempt to cancel save or load if not currently saving a file
                fileStore.cancelState = Playlist.PlaylistFileStore.CancelState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            // Attempt to cancel a running playlist expansion
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may deliver a null intent; such a call does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // reports true even for a request that is about to fail.
                setStatus(PlaylistManagerStatus.LOADING);

                final String fileName = intent.getStringExtra(Audio541658_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent, the default is one day; createLoadIntent always
                // supplies 0 instead.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // A cancel may show up in three places: the service flag, the file store, or
                    // the playlist builder. Any one of them makes the result CANCELLED_LOADING,
                    // even if a playlist was built.
                    if (!cancelled && !(fileStore != null && fileStore.isCancelled()) &&
                            !(playlistBuilder != null && playlistBuilder.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio541658_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING. It is
                            // LOADING if the store failed without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // The static current playlist is captured once, so a later setCurrentPlaylist call
                // cannot swap the input partway through.
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    final String currentPlaylistId = playlistToExpand.id;

                    // Each ID defaults to 0 when absent, and getStringArray rejects 0 with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty file name forces false. A null name still reads the flag, and
                    // if the flag is true, savePlaylist later gets null and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName)) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // A cancel that came before this request started is reported once, with the
                    // playlist id, and nothing is built.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        // Reported once: the checks below would report it again as an error.
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is assigned to the field before the resource arrays are
                            // read, so a cancel or onDestroy during the build can reach it.
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    playlistToExpand.id,
                                    playlistToExpand.name);
                            if (playlistBuilder != null) {
                                // Read the track data arrays from resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The id and name go to the constructor; these four fields are
                                // taken from the source playlist so the expanded playlist keeps
                                // them.
                                playlistBuilder.metadata = playlistToExpand.metadata;
                                playlistBuilder.header = playlistToExpand.header;
                                playlistBuilder.options = playlistToExpand.options;
                                playlistBuilder.extras = playlistToExpand.extras;
                                expandedPlaylist = playlistBuilder.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes before the result check, so a build that was
                    // cancelled reports CANCELLED_EXPANDING even when build() returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // The order is status EXPANDED, then AudioService, then the current
                        // playlist and the broadcast, then the optional save. The save moves the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which also becomes
                        // current just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio541658_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Reached when the resources are unavailable or the build returned null
                        // without a cancel.
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries no
                    // id.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and turns a null current playlist into
                // ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel actions handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so a cancel takes effect
        // while a worker request is still running, not after it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.cancelState = Playlist.PlaylistFileStore.CancelState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any builder that is
                // still running or pending.
                stopSelf();
            }
        }
        // A cancel intent is still forwarded and queued, and when it reaches onHandleIntent it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
