/*
 * Runs on the IntentService worker thread, one request at a time; each request carries the track,
 * its asset folder and the sound type. openTrack picks the source, addToMediaStore copies it into
 * a new media store entry and returns that entry's URI, and the URI then becomes the default for
 * the type. Any IOException or SecurityException along the way ends in the error reply; a reply is
 * sent in either case.
 */
package com.miritix.petertosh;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset under the playlist folder, its cached file, or else its URL) to the shared ringtones,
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
        // A request without a type sets the phone ringtone.
        int type = intent.getIntExtra("com.miritix.petertosh.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error reply and changes only after the new default is set, so a failure at
        // any earlier step keeps it.
        String action = "com.miritix.petertosh.SetRingtoneService.ERROR";
        try {
            // The arguments run first: the track is opened and copied before the default is
            // changed, so a failed copy never touches the setting.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(openTrack(item, folder), item, type));
            action = "com.miritix.petertosh.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | SecurityException e) {
            // ERROR below
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The asset under the playlist folder, the track's cached file, or else the track fetched from its URL. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For assets the uri is a name relative to the folder; for example, folder x and uri
            // y.mp3 open x/y.mp3.
            return getAssets().open(folder + "/" + item.uri);
        }
        String path = AudioCacheService.getCachedFilePath(item.uri);
        // A cached copy is preferred over the network; otherwise the uri must be a URL, and a
        // malformed one fails with an IOException.
        return path != null ? new FileInputStream(path) : new URL(item.uri).openStream();
    }

    /**
     * Writes the track into the shared folder of the sound type, registered in the media store as a
     * sound of that type only, and returns its media store URI. From Android 10 the media store
     * places the file itself; before, the file is written there and its path registered.
     */
    private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        // The uri's last segment names the file and gives the MIME type by its extension; an
        // unknown extension leaves the type null.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags is true for the three known types; any other type sets
        // none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        OutputStream out;
        // From Android 10 the entry is inserted first, and the media store hands back a stream
        // into the file it creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderOf(type));
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = getContentResolver().openOutputStream(uri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(folderOf(type));
            // The result is not checked; a folder that could not be made surfaces as a
            // FileNotFoundException from the stream below.
            dir.mkdirs();
            File file = new File(dir, name);
            // An existing file of the same name is overwritten.
            out = new FileOutputStream(file);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // Both streams are closed here even when copying fails; the caller hands over the input
        // stream and must not reuse it.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
        }
        return uri;
    }

    /**
     * Any type but notification or alarm, including combined ones, goes to the ringtones folder.
     */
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
}
