/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * updates the in-memory status and writes its name to a private preferences file. The static
 * isExpanding-style checks read that stored value from any context. The loaded or expanded
 * playlist is held in a static field that other code reads through getCurrentPlaylist, and
 * AudioService is told directly about loads and expansions. CANCEL intents are handled in
 * onStartCommand on the main thread, which flags cancellation and cancels the active file store or
 * builder.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio541642_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set on the main thread and read by the worker; nothing here clears it, so it stays set for
	 * this service instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * The active store and builder are kept in fields so onStartCommand and onDestroy can cancel
	 * them from the main thread.
	 */
	private volatile Playlist.PlaylistFileStore playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Static, so it outlives a single service instance; it is replaced by a successful load, a
	 * successful expansion or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio541642_PlaylistManager() {
		super("Audio541642_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.miritix.petertosh.Audio541642.PlaylistManager.action.LOAD",
				null, context, Audio541642_PlaylistManager.class);

		intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra gets one day in onHandleIntent instead.
		intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. For cancelled
	 * or failed files no status is set here, so the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		playlistFile = new Playlist.PlaylistFileStore();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the file's age.
				final long currentTimestamp = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					final long ageOfFileInMilliseconds = currentTimestamp - playlistFile.savedAt;
					// With maxAge one day and a file saved two days ago, the age exceeds maxAge
					// and the file is STALE. A negative age, from a save time in the future, also
					// counts as stale.
					if (maxAgeMilliseconds > 0 && (ageOfFileInMilliseconds < 0 || ageOfFileInMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistManagerStatus.STALE);
					} else {
						playlist = playlistFile.buildPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
			    	    // AudioService hears about the playlist before onHandleIntent sends its
			    	    // broadcast.
			    	    AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistManagerStatus getStatus(final ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences("com.miritix.petertosh.Audio541642.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not an enum constant.
			status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.miritix.petertosh.Audio541642.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			playlistFile = new Playlist.PlaylistFileStore(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistManagerStatus status) {
		// commit writes synchronously, so the stored status is current before any broadcast that
		// follows.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.miritix.petertosh.Audio541642.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.FILENAME", filename);
			// localBroadcaster is created in onCreate, so broadcasts are valid only after that.
			localBroadcaster.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistManagerStatus status) {
		final SharedPreferences prefs =
				getSharedPreferences("com.miritix.petertosh.Audio541642.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.miritix.petertosh.Audio541642.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra carries the current status, which is why callers call setStatus before
		// this.
		intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
			localBroadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.LOADING ||
				status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.SAVING ||
				status == PlaylistManagerStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

			localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running; otherwise an active load or save in the file store
		// is marked cancelled.
		if (status != PlaylistManagerStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.cancelState = Playlist.PlaylistFileStore.CancelState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if ("com.miritix.petertosh.Audio541642.PlaylistManager.action.LOAD".equals(action)) {
				// Stored before any work starts, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra("com.miritix.petertosh.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.miritix.petertosh.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (!(filename == null || "".equals(filename))) {
					final Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// rather than not-loaded.
					if (cancelRequested || ((playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction("com.miritix.petertosh.Audio541642.PlaylistManager.broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							currentPlaylist = newPlaylist;
							newIntent.putExtra("com.miritix.petertosh.PlaylistManager.extra.FILENAME", filename);
							newIntent.putExtra("com.miritix.petertosh.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								localBroadcaster.sendBroadcast(newIntent);
						}
					} else {
						final Intent newIntent = new Intent();
						newIntent.setAction("com.miritix.petertosh.Audio541642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the store reported failure without an exception.
						newIntent.putExtra("com.miritix.petertosh.PlaylistManager.extra.STATUS", status.name());
						newIntent.putExtra("com.miritix.petertosh.PlaylistManager.extra.FILENAME", filename);
							localBroadcaster.sendBroadcast(newIntent);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.miritix.petertosh.Audio541642.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistManagerStatus.EXPANDING);
				// This local shadows the static field and is read once at the start of the
				// expansion.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String oldPlaylistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra("com.miritix.petertosh.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.miritix.petertosh.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.miritix.petertosh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.miritix.petertosh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.miritix.petertosh.PlaylistManager.extra.FILENAME");
					// Only an empty filename blocks the save; a null filename with the flag set
					// reaches savePlaylist and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.miritix.petertosh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelRequested) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						// Reported once: the checks below would report it again as an error.
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the old id and name, takes the metadata, header,
							// options and extras from the current playlist, and appends tracks
							// from four parallel resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titleArray = resources.getStringArray(titlesResId);
								final String[] descriptionArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypeArray = resources.getStringArray(trackTypesResId);
								playlistExpander.metadata = currentPlaylist.metadata;
								playlistExpander.header = currentPlaylist.header;
								playlistExpander.options = currentPlaylist.options;
								playlistExpander.extras = currentPlaylist.extras;
								expandedPlaylist = playlistExpander.addTracks(files, titleArray, descriptionArray, trackTypeArray).build();
							}
						}
					}
					// A null builder skips the cancel check; because expandedPlaylist is then
					// null, it ends in ERROR_EXPANDING.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistManagerStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent newIntent = new Intent();
								newIntent.setAction("com.miritix.petertosh.Audio541642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio541642_PlaylistManager.currentPlaylist = expandedPlaylist;
								newIntent.putExtra("com.miritix.petertosh.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
									localBroadcaster.sendBroadcast(newIntent);
							}
							if (saveAfterExpanding) {
								// Saving runs after the expansion broadcast, so the final stored
								// status is SAVED or ERROR_SAVING rather than EXPANDED.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.miritix.petertosh.Audio541642.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				// savePlaylist sets SAVING again itself, or ERROR_SAVING when there is no current
				// playlist or filename.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.miritix.petertosh.PlaylistManager.extra.FILENAME"));
			} else if ("com.miritix.petertosh.Audio541642.PlaylistManager.action.CANCEL".equals(action)) {
				// no-op
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// IntentService queues intents behind the running request, so cancellation has to be
		// caught here, before the worker sees it.
		if (intent != null && "com.miritix.petertosh.Audio541642.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelRequested = true;
			// stop any running load or expansion right away
			if (playlistFile != null) {
				playlistFile.cancelState = Playlist.PlaylistFileStore.CancelState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass and does nothing when onHandleIntent
		// reaches it.
		return super.onStartCommand(intent, flags, startId);
	}
}
