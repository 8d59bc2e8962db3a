package com.miritix.petertosh;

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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 7: a row set as ringtone, notification sound or alarm through the permission steps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class SetRingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        TestArrays.reset();
    }

    private Activity start(Class<? extends Activity> screen) {
        return new TestHost().open(screen).get();
    }

    private void setCanWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The context menu the screen builds for a row, as a long press opens it. */
    private ContextMenu contextMenu(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private MenuItem entry(ContextMenu menu, int title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) return menu.getItem(i);
        }
        return null;
    }

    /** Runs the SetRingtoneService the screen started, as the system would. */
    private void runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertDefaultIs(int type, String folder, String asset) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), asset);
        assertEquals(file.getAbsolutePath(), shadowOf(app.getContentResolver()).getInsertStatements()
                .stream().filter(s -> uri.toString().startsWith(s.getUri().toString()))
                .reduce((a, b) -> b).get().getContentValues().getAsString("_data"));
        try (InputStream in = app.getAssets().open("audio/" + asset)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void eachEntryOnAnAssetRowSetsThatDefaultSound() throws Exception {
        for (Class<? extends Activity> screenClass : new Class[]{Audio541642.class, Audio541658.class}) {
            String asset = screenClass == Audio541642.class ? "tone_523.wav" : "tone_784.wav";
            setCanWriteSettings(false);
            Activity screen = start(screenClass);

            // First time: the write-settings dialog, the system screen, then the storage prompt.
            screen.onContextItemSelected(entry(contextMenu(screen, 1), R.string.audio_context_menu_ringtone));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestHost.idle();
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            setCanWriteSettings(true);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            runStartedService();
            assertDefaultIs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, asset);

            // Both granted: the entries go straight to the service.
            screen.onContextItemSelected(entry(contextMenu(screen, 1), R.string.audio_context_menu_notification_sound));
            runStartedService();
            assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, asset);
            screen.onContextItemSelected(entry(contextMenu(screen, 1), R.string.audio_context_menu_alarm_sound));
            runStartedService();
            assertDefaultIs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, asset);
        }
    }
}
