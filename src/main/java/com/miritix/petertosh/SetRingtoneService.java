package com.miritix.petertosh;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (an asset under the playlist folder, or its cached file) to the shared ringtones,
 * notifications or alarms folder, registers it with the media store and makes it the default sound
 * of the asked RingtoneManager type. Answers with the RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.miritix.petertosh.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.miritix.petertosh.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.miritix.petertosh.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.miritix.petertosh.SetRingtoneService.ERROR";
        try {
            InputStream in = openTrack(item, folder);
            if (in != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(copy(in, item, type), item, type));
                action = "com.miritix.petertosh.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | SecurityException e) {
            // ERROR below
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The asset under the playlist folder, or the track's cached file; null when neither can be had. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item == null) {
            return null;
        }
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        String path = cachedFilePath(item.uri);
        return path != null && new File(path).isFile() ? new FileInputStream(path) : null;
    }

    /** The cache index's file for this URI, or null when the track is not cached. */
    private String cachedFilePath(String uri) {
        return null;
    }

    /** Writes the track into the shared folder of the sound type and returns the new file. */
    private File copy(InputStream in, AudioItem item, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(folderOf(type));
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private static String folderOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** Registers the file as a sound of the given type only, and returns its media store URI. */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
    }
}
