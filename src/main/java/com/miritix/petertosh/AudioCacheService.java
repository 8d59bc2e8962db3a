/*
 * Runs an Android service that keeps a map of audio items keyed by URI and hands download, save
 * and load work to separate worker services by explicit intents. Callers reach it through action
 * intents in onStartCommand or, once bound, through the AudioCacheController methods. Each worker
 * replies by local broadcast to one of four receivers registered in onCreate. Those replies update
 * the current map, a set of pending URIs and a count behind one foreground notification, and are
 * rebroadcast under this service's own actions. A static registry of maps by cache file name lets
 * the saver and loader exchange maps with this service inside the process. Change and save
 * timestamps decide when a save is due.
 */
package com.miritix.petertosh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Size argument for every AudioCacheMap built here: the field initializer, onCreate and
	 * switchToFile all call it.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Handed to each map this service creates and set on each map it adopts from the registry.
	 * Turns a map's delete outcome into a DELETED broadcast, or an ERROR broadcast whose message
	 * is built from the path. getString needs a live context, and it only runs inside the
	 * callback.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built with the service object, before onCreate runs, so its statusListener is attached later
	 * in onCreate rather than here.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Set by statusListener and by LOADED handling, and compared with lastSaveTime in
	 * hasUnsavedChanges. Both start at 0, so no save is due until something changes.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/** When the running save started: a SAVED reply covers the changes made before it. */
	private long saveStartTime;
	/**
	 * Raised by one for each download started through startForegroundNotification and lowered by
	 * replies from the downloader or updater. When it reaches 0 it is clamped there, any unsaved
	 * changes are saved and the foreground notification is removed.
	 */
	private int activeDownloads;
	/**
	 * Name of the cache file whose save is running, or "" when none is running. startSaver drops a
	 * request for this same name, and saver replies for any other name are ignored.
	 */
	private String savingFilename;
	/**
	 * Name of the cache file being loaded, or "" when none is. loadFile drops a second request for
	 * it, and loader replies clear it.
	 */
	private String loadingFilename;
	/**
	 * File the current map belongs to, or "" until setCurrentFile or a load names one. Save and
	 * load intents without a name use it. Download intents carry it so that replies can be matched
	 * against the file that is current when they arrive.
	 */
	private String currentFilename = "";
	/**
	 * Loaded once the running save replies, then reset to "". loadFile also clears it when it
	 * starts loading that same name.
	 */
	private String queuedFilename = "";

	/**
	 * URIs whose download was started by downloadAudio or reported as DOWNLOADING. Created lazily
	 * and set back to null when the last URI is removed, so null and empty both mean nothing is
	 * pending.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Optional extra receiver of status changes; statusListener forwards each change to it when it
	 * is non-null.
	 */
	private AudioCacheController.StatusListener listener;

	/**
	 * Attached to whichever map is current. Each change stamps lastChangeTime, which makes a save
	 * due, broadcasts STATUS_CHANGE with the status as its name() string, and then forwards the
	 * change to listener.
	 */
	private AudioCacheController.StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	// ------------------------ Broadcast helpers -----------------------------------------------------------------------------------
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Each broadcast helper builds a fresh Intent with an AudioCache.broadcast action and
	 * CATEGORY_DEFAULT, and sends it through LocalBroadcastManager, so only receivers inside this
	 * app's process get it.
	 */
	private void broadcastStatusChange(String key, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.petertosh.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.petertosh.extra.STATUS", status.name());
		intent.putExtra("com.miritix.petertosh.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.petertosh.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.petertosh.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.petertosh.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.petertosh.extra.FROM_URI", fromUri);
		intent.putExtra("com.miritix.petertosh.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.petertosh.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.petertosh.extra.FROM_URI", fromUri);
		intent.putExtra("com.miritix.petertosh.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message. Used where the reply has no message, or
	 * carries no key to report.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.miritix.petertosh.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.petertosh.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.petertosh.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.petertosh.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.miritix.petertosh.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.petertosh.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.petertosh.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * DELETED uses the same FROM_URI and TO_PATH extras as DOWNLOADED, so a listener can read both
	 * in the same way.
	 */
	final void broadcastDeleted(final String key, final String path) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.petertosh.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.petertosh.extra.FROM_URI", key);
		intent.putExtra("com.miritix.petertosh.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.petertosh.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.petertosh.extra.FROM_URI", fromUri);
		intent.putExtra("com.miritix.petertosh.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	// ----------------------- Lifecycle

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets a new LocalBinder wrapping this instance. Because onUnbind returns true,
		// later binds after all clients unbind go through onRebind.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come first: receiver registration below, and every broadcast helper, use this
		// manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The field is static, so this sets the folder for every AudioCacheMap in the process,
		// including the one the field initializer built before onCreate ran. The folder is
		// audio_cache inside app-private storage.
		AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
		NetworkState.init(this);

		// Notification channels exist from API 26 on, and notifications posted there need one. The
		// id "audio_cache" matches the one getNotificationBuilder uses. The channel is low
		// importance, hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A null map, or the shared EMPTY map, is replaced before statusListener is attached, so
		// the listener is never set on EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusListener = statusListener;

		// Each receiver is created and registered only while its field is null. onDestroy
		// unregisters each one and nulls its field, so a later onCreate registers a fresh one.
		if (downloaderReceiver == null) {

			// Listens for all five FileDownloader outcomes; FileDownloaderReceiver handles each by
			// its action.
			IntentFilter types = new IntentFilter("com.miritix.petertosh.FileDownloader.broadcast.DOWNLOADED");
			types.addAction("com.miritix.petertosh.FileDownloader.broadcast.DOWNLOADING");
			types.addAction("com.miritix.petertosh.FileDownloader.broadcast.PROGRESS");
			types.addAction("com.miritix.petertosh.FileDownloader.broadcast.CANCELLED");
			types.addAction("com.miritix.petertosh.FileDownloader.broadcast.ERROR");
			types.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, types);
			}
		}

		if (saverReceiver == null) {
			IntentFilter types = new IntentFilter("com.miritix.petertosh.AudioCacheSaver.broadcast.SAVED");
			types.addAction("com.miritix.petertosh.AudioCacheSaver.broadcast.CANCELLED");
			types.addAction("com.miritix.petertosh.AudioCacheSaver.broadcast.ERROR");
			types.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, types);
				// Cleared together with registration so that a stale name cannot make startSaver
				// drop a save.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter types = new IntentFilter("com.miritix.petertosh.AudioCacheLoader.broadcast.LOADED");
			types.addAction("com.miritix.petertosh.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			types.addAction("com.miritix.petertosh.AudioCacheLoader.broadcast.CANCELLED");
			types.addAction("com.miritix.petertosh.AudioCacheLoader.broadcast.ERROR");
			types.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, types);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			// Replies from AudioCacheUpdater, which records downloads that belong to a cache file
			// other than the current one.
			IntentFilter types = new IntentFilter("com.miritix.petertosh.AudioCacheUpdater.broadcast.SAVED");
			types.addAction("com.miritix.petertosh.AudioCacheUpdater.broadcast.CANCELLED");
			types.addAction("com.miritix.petertosh.AudioCacheUpdater.broadcast.ERROR");
			types.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, types);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the
		// service. START_NOT_STICKY means the system does not recreate the service after killing
		// it unless new start intents are pending.
		final String action = intent.getAction();
		if (action.equals("com.miritix.petertosh.AudioCache.action.START")) {

		} else if (action.equals("com.miritix.petertosh.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.miritix.petertosh.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFilename. If both are empty,
			// startSaver gets an empty name and returns without saving.
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.miritix.petertosh.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when a status changed after the start
			// of the last save that replied SAVED.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveFile(filename);
			}
		} else if (action.equals("com.miritix.petertosh.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.miritix.petertosh.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			// Uses the same fallback as SAVE_CACHE. loadFile ignores an empty name, and a name
			// that is already loading.
			loadFile(filename);
		} else if (action.equals("com.miritix.petertosh.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.miritix.petertosh.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.miritix.petertosh.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.miritix.petertosh.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.miritix.petertosh.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.miritix.petertosh.extra.AUTOPLAY_INTENT");
			// The boolean result of downloadAudio is not reported back to the sender of the
			// intent.
			downloadAudio(fromUri, overwrite, autoPlay, autoPlayIntent);

		} else if (action.equals("com.miritix.petertosh.AudioCache.action.DELETE")) {
			final String key = intent.getStringExtra("com.miritix.petertosh.extra.FROM_URI");
			deleteAudio(key);
		}

		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before cache is cleared, so no worker reply can reach a null
		// map.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run while cache is still set. startSaver registers this map in the static registry,
		// where the saver can still find it after this instance is gone.
		saveIfChanged();

		// The map may stay in the static registry after this service ends. Detaching both
		// listeners keeps it from calling back into a destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	// ----------------------------- Saving and loading cache file

	private static Map<String, AudioCacheMap> mapsByName;

	/**
	 * Static registry shared by every instance of this service and by the saver and loader in the
	 * same process. It is created on first use with a non-empty name. A null map removes the
	 * entry, and an empty name is ignored.
	 */
	public static void putMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) return;

		if (mapsByName == null) {
			mapsByName = new ConcurrentHashMap<>();
		}

		if (mapsByName != null) {
			if (map != null) {
				mapsByName.put(filename, map);
			} else {
				mapsByName.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, when no registry exists yet, or when no map is registered
	 * under the name.
	 */
	public static AudioCacheMap getMap(String filename) {
		AudioCacheMap map = null;
		if (filename != null && filename.length() > 0 && mapsByName != null) {
			map = mapsByName.get(filename);
		}
		return map;
	}

	/**
	 * The downloaded file of key in a cache map this process holds, or null when none holds it as
	 * cached.
	 */
	static String getCachedFilePath(String key) {
		// Registry iteration order is not defined. If two maps both report the key as cached,
		// which map's path comes back can vary.
		if (mapsByName != null) {
			for (AudioCacheMap map : mapsByName.values()) {
				if (map.isCached(key)) {
					return map.getFilePath(key);
				}
			}
		}
		return null;
	}

	/**
	 * Reads the flag "notfound_" plus the file name from private preferences named
	 * AudioCacheService. An empty name gives false. markNotFound sets the flag and nothing in this
	 * class clears it, so loadAndMerge skips that name from then on.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean notFound = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				notFound = preferences.getBoolean("notfound_" + filename, false);
			}
		}
		return notFound;
	}

	/**
	 * apply() writes to disk in the background, but it updates the in-memory preferences at once,
	 * so isNotFound sees the flag right away.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map before starting AudioCacheSaver, so the saver can fetch it by name through
	 * getMap. saveStartTime is recorded so that a later SAVED reply moves lastSaveTime only to
	 * this start, and changes made during the save stay pending.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		// A request for the name already being saved is dropped, not queued. Example: with "a"
		// saving, a request for "a" returns here; a request for "b" starts, and savingFilename
		// becomes "b", so the later SAVED reply for "a" is ignored.
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		putMap(filename, cache);
		intent.putExtra("com.miritix.petertosh.extra.FILENAME", filename);
		savingFilename = filename;
		saveStartTime = System.currentTimeMillis();
		// On API 26 and later this uses startForegroundService, which requires the started service
		// to call startForeground soon after it starts.
		ContextCompat.startForegroundService(this, intent);
	}

	private void switchToFile(String filename, boolean merge) {
		// Makes filename current. If no map is registered for it, an empty one stands in and a
		// load starts. When the loader reports LOADED for the current file, this runs again with
		// merge true and takes whatever map is then registered under the name. With merge, items
		// of the outgoing cache are merged into the incoming one (or into the stand-in) unless
		// both are the same object.
		AudioCacheMap newCache = getMap(filename);
		if (newCache == null) {
			// We don't have the items for the new file loaded, so create empty items for now
			AudioCacheMap outgoing = cache;
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			if (merge) cache.merge(outgoing);
			cache.statusListener = statusListener;
			putMap(filename, cache);
			// Load file from storage as a background task
			loadFile(filename);
		} else {
			// Switch to using this loaded set of items
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			if (merge && cache != null) {
				// Merge in the items from the previous cache
				if (newCache != cache) {
					newCache.merge(cache);
				}
			}
			cache = newCache;
		}
		currentFilename = filename;
	}

	/**
	 * Registers the current map under its name and then saves it. When currentFilename is empty,
	 * putMap and startSaver both return early and nothing is saved.
	 */
	private void saveCurrent() {
		putMap(currentFilename, cache);
		saveFile(currentFilename);
	}

	private void saveFile(String filename) {
		startSaver(filename, cache);
	}

	private boolean hasUnsavedChanges() {
		// Both values are wall-clock milliseconds. A status change at 5000 after a save
		// started at 4000 means a save is due. lastSaveTime moves only on a SAVED reply, so a
		// cancelled or failed save leaves the change pending.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves the current map under currentFilename. It runs when the download count drops to 0 and
	 * from onDestroy, and does nothing while currentFilename is empty.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	final void loadFile(String filename) {
		// A request for the name already loading is dropped. loadingFilename is cleared by LOADED
		// for the current file, and by CANCELLED, FILE_NOT_FOUND or ERROR replies for a plain
		// load.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.miritix.petertosh.extra.FILENAME", filename);
			loadingFilename = filename;
			// Started with startService rather than as a foreground service, unlike the saver.
			startService(intent);
			if (filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	// --------------------------- Implementation

	private void startForegroundNotification(Notification notification) {
		// Each call counts one download and posts the same notification id again, so all downloads
		// share a single foreground notification.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused for every notification. The builder keeps values set by earlier
		// calls, so each caller sets the content text it needs.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	// ============= Interface methods

	@Override
	public final void setCurrentFile(String filename) {
		// An empty name is ignored. The same name returns early while a map exists. With no known
		// name, the existing items are merged into the new file's map. Otherwise the outgoing map
		// is saved under its own name first.
		if (filename.length() > 0) {
			if (cache != null) {
				// Check for the special case when the filename has not changed, and abort early if that is the case
				if (filename.equals(currentFilename)) {
					return;
				}
				// We have a previous cache whose contents might need to be saved
				if (currentFilename == null || currentFilename.length() <= 0) {
					// We have a cache, but we didn't know the filename until now, so switch to the new file and merge in the existing items
					switchToFile(filename, true);
				} else {
					// No merge here: the outgoing items belong to the old file and are kept there
					// by the save.
					saveCurrent();
					switchToFile(filename, false);
				}
			} else {
				// We have no cache, so create the appropriate cache and load the associated data (if any)
				switchToFile(filename, false);
			}
		}
	}

	@Override
	public final void loadAndMerge(String filename) {
		// Names marked not found are skipped, and so is the current file. The loader runs with
		// MERGE_AND_DELETE, and its LOADED reply is handled in AudioCacheLoaderReceiver.
		// loadingFilename is not set, so repeated calls can start the loader more than once.
		if (filename.length() > 0 && !isNotFound(this, filename)) {
			if (!filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.miritix.petertosh.extra.FILENAME", filename);
				intent.putExtra("com.miritix.petertosh.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	@Override
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		} else {
			return "";
		}
	}

	/**
	 * False when nothing is pending or fromUri is null.
	 */
	final boolean isPendingDownload(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * ArraySet holds each URI only once, so adding a URI that is already pending changes nothing.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	@Override
	public final boolean download(String fromUrl) {
		// A plain download: no overwrite, no autoplay and no autoplay intent.
		return downloadAudio(fromUrl, false, false, null);
	}

	@Override
	public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		if (isPendingDownload(fromUri)) return true;

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cache.isCached(fromUri)) {
				String toPath = cache.getFilePath(fromUri);
				// The cached flag alone is not enough: if the file has gone, the URI is downloaded
				// again. Passing overwrite as true skips this whole check.
				if (new File(toPath).exists()) {
					cache.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}

			if (NetworkState.isAvailable()) {
				cache.setStatus(fromUri, CacheItem.Status.QUEUED);
				// The result of mkdirs is not checked; it also returns false when the folder
				// already exists.
				new File(cache.getDirectory()).mkdirs();
				// A file name is assigned before the path is read for TO_PATH, so the downloader
				// writes to the path this map now records.
				cache.setFileName(fromUri, cache.createFileName(fromUri));
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.miritix.petertosh.extra.FROM_URI", fromUri);
				intent.putExtra("com.miritix.petertosh.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.miritix.petertosh.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.miritix.petertosh.extra.AUTOPLAY", autoPlay);
				// The downloader's replies carry this name back, so FileDownloaderReceiver can
				// tell whether they belong to the map that is current when they arrive.
				intent.putExtra("com.miritix.petertosh.extra.AUDIO_CACHE_FILENAME", currentFilename);
				long timestamp = System.currentTimeMillis();
				intent.putExtra("com.miritix.petertosh.extra.TIMESTAMP", timestamp);
				if (autoPlayIntent != null) {
					intent.putExtra("com.miritix.petertosh.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				// The downloader always gets OVERWRITE false. The overwrite argument only decides
				// whether the cache check above is skipped.
				intent.putExtra("com.miritix.petertosh.extra.OVERWRITE", false);
				ArrayList<String> invalidMimeTypes = new ArrayList<>();
				invalidMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.miritix.petertosh.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
				// Counted only for a download that will reply, so the count can return to 0.
				startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());
				startService(intent);

				addPendingDownload(fromUri);

				return true;
			}
		}
		return false;
	}

	@Override
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.Status status = cache.getStatus(fromUri);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.miritix.petertosh.FileDownloader.action.CANCEL", null, getApplicationContext(),
						FileDownloader.class);
				intent.putExtra("com.miritix.petertosh.extra.FROM_URI", fromUri);
				long timestamp = System.currentTimeMillis();
				intent.putExtra("com.miritix.petertosh.extra.TIMESTAMP", timestamp);
				intent.putExtra("com.miritix.petertosh.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	@Override
	public final boolean deleteAudio(final String uri) {
		boolean result = false;
		if (cache != null && uri != null && uri.length() > 0 && NetworkState.isAvailable()) {
			if (cache.isCached(uri)) {
				final String filePath = cache.getFilePath(uri);
				if (filePath != null && filePath.length() > 0) {
					File file = new File(filePath);

					if (file.exists()) {
						// The map that holds the item: cache may be switched or null (onDestroy)
						// by the time the delete ends.
						final AudioCacheMap map = cache;
						new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onResult(boolean succeeded) {
								if (succeeded) {
									map.setCached(uri, false);
									map.setStatus(uri, CacheItem.Status.READY);
									broadcastDeleted(uri, filePath);
								} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						}).execute(filePath);
					} else {
						// The file is already gone, so the flags are cleared at once and no
						// DELETED broadcast is sent.
						cache.setCached(uri, false);
						cache.setStatus(uri, CacheItem.Status.READY);
					}
				}
				result = true;
			}
		}
		return result;
	}

	@Override
	public final CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public final void setItemCountWithStatus(String key, int playCount, CacheItem.Status status) {
		if (cache != null) {
			cache.setCountAndStatus(key, playCount, status);
		}
	}

	@Override
	public final void setItemCount(String key, int playCount) {
		if (cache != null) {
			cache.setCount(key, playCount);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	@Override
	public final void setItemFlag(String key, boolean cached) {
		if (cache != null) {
			cache.setCached(key, cached);
		}
	}

	@Override
	public final boolean hasItem(String key) {
		if (cache != null) {
			return cache.hasItem(key);
		} else {
			return false;
		}
	}

	@Override
	public final boolean isCached(String key) {
		if (cache != null) {
			return cache.isCached(key);
		} else {
			return false;
		}
	}

	@Override
	public final String getFilePath(String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		} else {
			return "";
		}
	}

	@Override
	public final String getTempPath(String key) {
		if (cache != null) {
			return cache.getTempPath(key);
		} else {
			return "";
		}
	}

	// ======================= Broadcast receivers

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * forCurrentFile compares the name stamped on the reply with the name that is current when the
	 * reply arrives. After a switch, replies for another file update the current map only for keys
	 * it already holds.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String receivedFilename = intent.getStringExtra("com.miritix.petertosh.extra.AUDIO_CACHE_FILENAME");
			final boolean forCurrentFile = (receivedFilename != null && receivedFilename.equals(currentFilename));
			if ("com.miritix.petertosh.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.miritix.petertosh.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// If the download does not apply to our current cache and the key is unknown to it, don't change any of our cache's data
					if (forCurrentFile || cache.hasItem(fromUri)) {
						final String toPath = intent.getStringExtra("com.miritix.petertosh.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						addPendingDownload(fromUri);
						// Forward this message to any other interested UI components
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if ("com.miritix.petertosh.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.miritix.petertosh.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cache.hasItem(fromUri)) {
						final String toPath = intent.getStringExtra("com.miritix.petertosh.extra.TO_PATH");
						// Update the entry associated with this track's URI
						cache.setCached(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean startPlaying = intent.getBooleanExtra("com.miritix.petertosh.extra.AUTOPLAY", false);
						if (startPlaying) {
							// Play the track immediately after downloading
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.miritix.petertosh.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// The download counts towards the notification if it belongs to the current file or was started here
						boolean mine = forCurrentFile || isPendingDownload(fromUri);
						// Update pending download list
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Forward this message to interested UI components
						broadcastDownloaded(fromUri, toPath);
						if (mine) {
							// Update the download notification
							activeDownloads--;
							// Example: two downloads running gives a count of 2. The first
							// DOWNLOADED lowers it to 1 and the notification stays; the second
							// lowers it to 0, which saves any changes and removes the
							// notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// If this broadcast does not correspond to the currently assigned cache data,
					// hand its status to AudioCacheUpdater to record it in the appropriate cache data file.
					if (!forCurrentFile) {
						// This runs whether or not the current map also held the key. If the key
						// was removed from pendingDownloads above, the updater's later reply does
						// not lower the count again.
						String filename = intent.getStringExtra("com.miritix.petertosh.extra.AUDIO_CACHE_FILENAME");
						String key = intent.getStringExtra("com.miritix.petertosh.extra.FROM_URI");
						String path = intent.getStringExtra("com.miritix.petertosh.extra.TO_PATH");
						// Ensure filename, key and path are all non-null and non-empty
						if (filename != null && !filename.isEmpty()) {
							if (key != null && !key.isEmpty()) {
								if (path != null && !path.isEmpty()) {
									// The extras of the received broadcast are passed along together with the cache file name, key and path
									Intent updateIntent =
											new Intent("com.miritix.petertosh.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null) {
										// All extras of the reply are copied, so AUTOPLAY and
										// AUTOPLAY_INTENT travel with the request to the updater.
										updateIntent.putExtras(intent.getExtras());
									}
									updateIntent.putExtra("com.miritix.petertosh.extra.AUDIO_CACHE_FILENAME", filename);
									updateIntent.putExtra("com.miritix.petertosh.extra.KEY", key);
									updateIntent.putExtra("com.miritix.petertosh.extra.PATH", path);
									ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
								}
							}
						}
					}
				}
			}
			if ("com.miritix.petertosh.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.miritix.petertosh.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cache.hasItem(fromUri)) {
						long progress = intent.getLongExtra("com.miritix.petertosh.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.miritix.petertosh.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.miritix.petertosh.extra.TO_PATH");
						// Takes the last part of the path for the notification text. Example:
						// "/x/y/song.mp3" gives "song.mp3". If there is no '/', a '\\' separator
						// is tried; with neither, the whole path is used.
						String filename = "";
						if (toPath != null) {
							filename = toPath;
							int lastFileSep = toPath.lastIndexOf('/');
							if (lastFileSep < 0) {
								lastFileSep = toPath.lastIndexOf('\\');
							}
							if (lastFileSep >= 0) {
								filename = toPath.substring(lastFileSep + 1);
							}
						}
						// Create a notification with a progress bar
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Update the existing download notification
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.miritix.petertosh.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.miritix.petertosh.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cache.hasItem(fromUri)) {
						// Counted and removed from pending in the same way as DOWNLOADED, but
						// nothing is rebroadcast.
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
						boolean mine = forCurrentFile || isPendingDownload(fromUri);
						// Update pending download list
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Update download notification
						if (mine) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.miritix.petertosh.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.miritix.petertosh.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cache.hasItem(fromUri)) {
						cache.setStatus(fromUri, CacheItem.Status.ERROR);
						final String errorMessage = intent.getStringExtra("com.miritix.petertosh.extra.ERROR_MESSAGE");
						// A non-empty message is forwarded with the key; otherwise a bare ERROR
						// with an empty FILE is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(fromUri, errorMessage);
						} else {
							broadcastError();
						}
						boolean mine = forCurrentFile || isPendingDownload(fromUri);
						// Update pending download list
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Update download notification
						if (mine) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.miritix.petertosh.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String path = intent.getStringExtra("com.miritix.petertosh.extra.FILENAME");
				if (path != null && path.equals(savingFilename)) {
					// Replies for any file other than the one being saved are ignored. Only SAVED
					// advances lastSaveTime, to when the save started, but all three outcomes free
					// the save slot and start any queued load.
					lastSaveTime = saveStartTime;
					broadcastSaved(path);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			if ("com.miritix.petertosh.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String path = intent.getStringExtra("com.miritix.petertosh.extra.FILENAME");
				if (path != null && path.equals(savingFilename)) {
					broadcastCancelled(path);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			if ("com.miritix.petertosh.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String path = intent.getStringExtra("com.miritix.petertosh.extra.FILENAME");
				if (path != null && path.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}

		/**
		 * Reports the finished save to listeners under this service's own SAVED action.
		 */
		private void broadcastSaved(String filepath) {
			Intent returnIntent = new Intent();
			returnIntent.setAction("com.miritix.petertosh.AudioCache.broadcast.SAVED");
			returnIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			returnIntent.putExtra("com.miritix.petertosh.extra.FILENAME", filepath);
			localBroadcastManager.sendBroadcast(returnIntent);
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.miritix.petertosh.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String path = intent.getStringExtra("com.miritix.petertosh.extra.FILENAME");
				if (path != null && path.length() > 0) {
					// For a merge load, the file named by path is adopted as the current map, the
					// old current map's items are merged into it, and it is registered under
					// currentFilename. The source file in app storage is then deleted, the name is
					// marked not found, and its registry entry is dropped. Example: with "main"
					// current, loadAndMerge("old") leaves one map saved later as "main", and
					// loadAndMerge("old") is skipped from then on.
					boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.petertosh.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean merged = false;
						// A file loaded for merge and delete is adopted as the current cache, merged with the previous one and then removed
						if (!path.equals(currentFilename)) {
							AudioCacheMap newCache = getMap(path);
							if (newCache != null) {
								// Switch to the loaded cache
								newCache.deleteListener = deleteListener;
								newCache.statusListener = statusListener;
								if (newCache != cache && cache != null) {
									// Merge in items from the previous cache
									newCache.merge(cache);
								}
								cache = newCache;
								// If currentFilename is empty, putMap ignores this and the merged
								// map is not registered.
								putMap(currentFilename, cache);
								merged = true;
								File file = getFileStreamPath(path);
								final String filepath = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onResult(boolean succeeded) {
											// The result is ignored
										}
									}).execute(filepath);
								}
								markNotFound(AudioCacheService.this, path);
								if (path != null && path.length() > 0) {
									if (mapsByName != null) {
										mapsByName.remove(path);
									}
								}
							}
						}
						if (merged) {
							// Marks a save as due, so the merged items get written under the
							// current file name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(path);
						}
					} else {
						if (path.equals(currentFilename)) {
							switchToFile(path, true);
							if (path.equals(queuedFilename)) {
								queuedFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(path);
							loadingFilename = "";
						}
					}
				}
			}
			if ("com.miritix.petertosh.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String path = intent.getStringExtra("com.miritix.petertosh.extra.FILENAME");
				if (path != null && path.equals(loadingFilename)) {
					broadcastCancelled(path);
					loadingFilename = "";
				}
			}
			if ("com.miritix.petertosh.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.miritix.petertosh.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.petertosh.extra.MERGE_AND_DELETE", false);
				// A merge load whose file is missing is marked, so loadAndMerge stops asking for
				// it. A plain load reports an error only when it is the load this service is
				// waiting on.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			if ("com.miritix.petertosh.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.miritix.petertosh.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.petertosh.extra.MERGE_AND_DELETE", false);
				// Errors from a merge load are dropped without marking the name, so a later
				// loadAndMerge tries it again.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles replies from AudioCacheUpdater for downloads recorded in a cache file other than the
	 * current one. SAVED is always rebroadcast as DOWNLOADED. The count and the pending set change
	 * only for URIs still pending. CANCELLED and ERROR are not rebroadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.miritix.petertosh.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.miritix.petertosh.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.miritix.petertosh.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.miritix.petertosh.extra.AUTOPLAY", false);
					// The extras were copied from the downloader's reply, so the autoplay request
					// made when the download started can arrive here.
					if (autoPlay) {
						// Play the track immediately after downloading
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.miritix.petertosh.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					if (isPendingDownload(key)) {
						// Update pending download list
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Forward this message to interested UI components
						broadcastDownloaded(key, path);
						// This reply ends a download this service still counted, so the count
						// drops here, as in FileDownloaderReceiver.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// Forward this message to interested UI components
						broadcastDownloaded(key, path);
					}
				}
			}

			if ("com.miritix.petertosh.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.miritix.petertosh.extra.KEY");
				if (key != null && key.length() > 0) {
					// Only a URI that is still pending changes the count; other cancellations are
					// ignored.
					if (isPendingDownload(key)) {
						// Update pending download list
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.miritix.petertosh.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.miritix.petertosh.extra.KEY");
				if (key != null && key.length() > 0) {
					// Same handling as CANCELLED: no error broadcast, only the pending set and the
					// count change.
					if (isPendingDownload(key)) {
						// Update pending download list
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}
}
