/*
 * Handles one intent at a time on the IntentService worker thread, in the foreground. It finds the
 * index for extra.AUDIO_CACHE_FILENAME, changes the one key, and writes the whole index back
 * through AudioCacheSaver.write. It then broadcasts the outcome with the key, so the caller can
 * match it.
 */
package com.miritix.petertosh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (action SET_DOWNLOADED) in a cache index file other than the
 * current one: marks extra.KEY cached and DOWNLOADED with the file at extra.PATH, saves the file
 * and answers SAVED (with the autoplay extras) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it must go to the foreground at once. */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.miritix.petertosh.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.miritix.petertosh.extra.KEY");
        String path = intent.getStringExtra("com.miritix.petertosh.extra.PATH");
        // Starts as ERROR and is switched to SAVED only after the write succeeds; any other action
        // also answers ERROR.
        Intent reply = new Intent("com.miritix.petertosh.AudioCacheUpdater.broadcast.ERROR");
        if ("com.miritix.petertosh.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                // Lookup order is the registered map, then the file on disk, then a new empty map,
                // so a missing file is not an error.
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) map = AudioCacheLoader.read(this, filename);
                if (map == null) map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // setStatus comes first because it creates a missing item, which setFileName then
                // acts on; with the two swapped, a new key would be left without a file name.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // Only the last path segment is stored: a path ending in /cache/ab12.mp3 stores
                // ab12.mp3, which getFilePath later joins to the cache directory.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                AudioCacheSaver.write(this, filename, map);
                reply.setAction("com.miritix.petertosh.AudioCacheUpdater.broadcast.SAVED");
                reply.putExtra("com.miritix.petertosh.extra.PATH", path);
                // The autoplay extras are passed through unchanged for whoever plays the track.
                reply.putExtra("com.miritix.petertosh.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.miritix.petertosh.extra.AUTOPLAY", false));
                reply.putExtra("com.miritix.petertosh.extra.AUTOPLAY_INTENT",
                        (android.os.Parcelable) intent.getParcelableExtra("com.miritix.petertosh.extra.AUTOPLAY_INTENT"));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.miritix.petertosh.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
