/*
 * Drives both screens' context-menu entries for ringtone, notification and alarm sounds. The test
 * grants or withholds the write-settings app op and the storage permission, picks an entry, runs
 * the SetRingtoneService the screen started, and checks the system default it changed. It reads
 * the default URI back from RingtoneManager, queries its media-store row for folder and type flag,
 * and compares its bytes with the asset, cached file or served body it should hold. Refusals are
 * checked through the latest toast, and service results through the local broadcasts it sends.
 * Storage is mounted before each test and the replaced arrays are cleared after.
 */
package com.miritix.petertosh;

import static com.miritix.petertosh.TestHost.contextMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A row set as ringtone, notification sound or alarm through the permission steps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class SetRingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // Mounted before every test; the refusal test unmounts it only briefly and mounts it
        // again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        TestArrays.reset();
    }

    private Activity start(Class<? extends Activity> screen) {
        return new TestHost().open(screen).get();
    }

    /**
     * Sets the OP_WRITE_SETTINGS app op for this app's uid and package, which is what the system
     * consults for permission to write settings; false maps to MODE_ERRORED, a refusal.
     */
    private void setCanWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Finds an entry by its displayed title and returns null when the menu does not offer it,
     * which the telephony check relies on.
     */
    private MenuItem entry(ContextMenu menu, int title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) return menu.getItem(i);
        }
        return null;
    }

    /** Runs the SetRingtoneService the screen started, as the system would. */
    private static void runStartedService() {
        // Fails if the screen did not start the service; other started intents ahead of it are
        // dropped.
        TestHost.runStarted(SetRingtoneService.class, SetRingtoneService::onHandleIntent);
    }

    /** The default of the type is a media store sound of that type, in its shared folder, holding the asset. */
    private void assertDefaultIs(int type, String folder, String column, String asset) throws Exception {
        // The type's default URI as the system now reports it; null means nothing was set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        // DATA is the stored file's path. Its parent must be the shared folder for the type under
        // external storage, and the type's flag column must read 1.
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, column}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), new File(row.getString(0)).getParentFile());
            assertEquals(1, row.getInt(1));
        }
        // The stored sound must equal the asset byte for byte.
        try (InputStream in = app.getAssets().open("audio/" + asset); InputStream set = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(in.readAllBytes(), set.readAllBytes());
        }
    }

    @Test
    public void eachEntryOnAnAssetRowSetsThatDefaultSound() throws Exception {
        for (Class<? extends Activity> screenClass : new Class[]{Audio541642.class, Audio541658.class}) {
            // The test expects row 1 of each screen to hold this asset.
            String asset = screenClass == Audio541642.class ? "tone_523.wav" : "tone_784.wav";
            // Both grants are withheld, so the first selection must go through the whole prompt
            // chain.
            setCanWriteSettings(false);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity screen = start(screenClass);

            // First time: the write-settings dialog, the system screen, then the storage prompt.
            screen.onContextItemSelected(entry(contextMenu(screen, 1), R.string.audio_context_menu_ringtone));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The positive button's action is posted, so idling runs it before looking for the
            // started activity.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestHost.idle();
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            // The op is allowed before the result is delivered, as if the user had switched it on
            // in that screen.
            setCanWriteSettings(true);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
            // Only after write settings comes back is the storage permission requested.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The result is delivered with the request code the screen used, so the screen can
            // match it.
            screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            // The service is started only once both grants are in.
            runStartedService();
            assertDefaultIs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, asset);

            // Both granted: the entries go straight to the service.
            screen.onContextItemSelected(entry(contextMenu(screen, 1), R.string.audio_context_menu_notification_sound));
            runStartedService();
            assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, asset);
            screen.onContextItemSelected(entry(contextMenu(screen, 1), R.string.audio_context_menu_alarm_sound));
            runStartedService();
            assertDefaultIs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, asset);
        }
    }

    @Test
    public void refusalsShowTheirToast() {
        // Both grants are given, so only the storage state or the row's type can cause a refusal.
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> screenClass : new Class[]{Audio541642.class, Audio541658.class}) {
            Activity screen = start(screenClass);
            // Unmounted after the screen is open, so only the selection sees missing storage.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            screen.onContextItemSelected(entry(contextMenu(screen, 0), R.string.audio_context_menu_alarm_sound));
            // The toast names the sound type through a format argument, here the alarm sound's
            // label.
            assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // One stream row on a URL nobody serves; the refusal must come before any fetch.
            TestHost.tracks(screenClass, new String[]{"http://127.0.0.1:1/live"}, new String[]{"Live"}, new String[]{""},
                    new String[]{"stream"});
            // Reopened so the new screen reads the replaced arrays.
            screen = start(screenClass);
            screen.onContextItemSelected(entry(contextMenu(screen, 0), R.string.audio_context_menu_notification_sound));
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
            // Cleared so the next screen, and the telephony check below, see the real arrays.
            TestArrays.reset();
        }
        // Without telephony no row offers the ringtone entry.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (Class<? extends Activity> screenClass : new Class[]{Audio541642.class, Audio541658.class}) {
            ContextMenu menu = contextMenu(start(screenClass), 0);
            assertNull(entry(menu, R.string.audio_context_menu_ringtone));
            assertNotNull(entry(menu, R.string.audio_context_menu_alarm_sound));
        }
        // started drains the whole queue looking for any SetRingtoneService intent, so null means
        // none of the selections above started it.
        assertNull(TestHost.started(SetRingtoneService.class, null));
    }

    @Test
    public void aCachedRemoteRowIsSetFromItsFileAnUncachedOneFromItsUrlAndAnUnreachableOneAnswersError() throws Exception {
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Collects the suffix of each reply action, in the order the service sends them.
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.miritix.petertosh.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.miritix.petertosh.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The served body is tone_523.wav, which differs from tone_440.wav in the cache, so the
        // bytes tell which source was used.
        byte[] served;
        try (InputStream in = app.getAssets().open("audio/tone_523.wav")) {
            served = in.readAllBytes();
        }
        HttpServer server = TestHost.server();
        server.createContext("/other.wav", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        // Port 1 is never served, so this row can only be set from its cached file.
        String cached = "http://127.0.0.1:1/cached.wav";
        // Three file rows: one cached, one served by the local server, and one on the unserved
        // port that cannot be fetched.
        TestHost.tracks(Audio541642.class, new String[]{cached, TestHost.url(server, "/other.wav"), "http://127.0.0.1:1/gone.wav"},
                new String[]{"Cached", "Other", "Gone"}, new String[]{"", "", ""}, new String[]{"file", "file", "file"});
        Activity screen = start(Audio541642.class);
        // The cache index holds the first row as downloaded, as the loader hands it over.
        AudioCacheMap index = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        index.setCached(cached, true);
        index.setFileName(cached, "a1.wav");
        byte[] sound;
        try (InputStream in = app.getAssets().open("audio/tone_440.wav")) {
            sound = in.readAllBytes();
        }
        File file = new File(index.getFilePath(cached));
        // The cache directory may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), sound);
        // Registers the index with AudioCacheService under a name; the finally block unregisters
        // it.
        AudioCacheService.putMap("ringtone_test_cache.dat", index);
        try {
            screen.onContextItemSelected(entry(contextMenu(screen, 0), R.string.audio_context_menu_notification_sound));
            runStartedService();
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
            try (InputStream in = app.getContentResolver().openInputStream(set)) {
                // Row 0 must be set from the cached tone_440 bytes, not from its URL.
                assertArrayEquals(sound, in.readAllBytes());
            }
            screen.onContextItemSelected(entry(contextMenu(screen, 1), R.string.audio_context_menu_notification_sound));
            runStartedService();
            set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
            try (InputStream in = app.getContentResolver().openInputStream(set)) {
                // Row 1 is not cached, so its bytes must be the served body.
                assertArrayEquals(served, in.readAllBytes());
            }
            screen.onContextItemSelected(entry(contextMenu(screen, 2), R.string.audio_context_menu_notification_sound));
            runStartedService();
            // The unreachable row leaves the default as it was and answers ERROR instead of
            // RINGTONE_SET.
            assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
            assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "ERROR"), replies);
        } finally {
            AudioCacheService.putMap("ringtone_test_cache.dat", null);
            server.stop(0);
        }
    }
}
