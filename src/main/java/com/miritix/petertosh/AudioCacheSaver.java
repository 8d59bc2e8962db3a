/*
 * Each save intent runs on the IntentService worker thread while the service is in the foreground.
 * The filename names both the registered map to take and the private file to overwrite, and the
 * reply echoes it so callers can match answers to requests.
 */
package com.miritix.petertosh;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache index registered under extra.FILENAME (AudioCacheService.putMap) as JSON to
 * that file in the app's files dir, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /** Id of the foreground notification of the saver and the updater. */
    static final int NOTIFICATION_ID = 0x41435356;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it must go to the foreground at once. */
    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheUpdater posts under the same id with the same builder, so the two services
        // share one notification.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    static Notification foregroundNotification(Context context) {
        // Posts on the audio_cache channel; setOnlyAlertOnce keeps repeated starts from alerting
        // again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built under the map's lock before the file is opened, so a failing toJson
        // leaves the old file in place.
        String json = map.toJson();
        // MODE_PRIVATE replaces the file's contents rather than appending.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.miritix.petertosh.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = "com.miritix.petertosh.AudioCacheSaver.broadcast.ERROR";
        // A filename with no registered map answers ERROR without touching the disk.
        if (map != null) {
            try {
                write(this, filename, map);
                action = "com.miritix.petertosh.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.miritix.petertosh.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
