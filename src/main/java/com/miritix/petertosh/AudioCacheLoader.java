/*
 * Runs each load intent on the IntentService worker thread. read turns the index file into an
 * AudioCacheMap sized by AudioCacheService.defaultCacheSize, and onHandleIntent registers a loaded
 * map before it broadcasts. Every outcome ends in one local broadcast that carries the filename
 * back, so the receiver can tell which load finished.
 */
package com.miritix.petertosh;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index file named by extra.FILENAME from the app's files dir, registers it with
 * AudioCacheService.putMap and answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * extra.MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The index in the named file, or null when there is no such file. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // A missing file is not an error: null tells onHandleIntent to answer FILE_NOT_FOUND.
        if (!file.exists()) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            // The whole file is buffered in memory in 8 KB reads and decoded as UTF-8 only at the
            // end, so a multi-byte character split across two reads stays intact.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        // Loading goes through AudioCacheMap.put, so entries beyond the default size are evicted
        // as they are read.
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"), AudioCacheService.defaultCacheSize());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.miritix.petertosh.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.petertosh.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            // A null or empty filename never touches the disk and is reported as FILE_NOT_FOUND.
            AudioCacheMap map = filename != null && filename.length() > 0 ? read(this, filename) : null;
            if (map == null) {
                action = "com.miritix.petertosh.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                // Registered before LOADED goes out: the service takes the map from there.
                AudioCacheService.putMap(filename, map);
                action = "com.miritix.petertosh.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            action = "com.miritix.petertosh.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.miritix.petertosh.extra.FILENAME", filename);
        reply.putExtra("com.miritix.petertosh.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
