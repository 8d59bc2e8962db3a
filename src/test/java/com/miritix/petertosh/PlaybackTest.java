package com.miritix.petertosh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Jobs 3, 4, 5 and 9: playback through AudioService as the screens drive it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class PlaybackTest {

    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
    }

    @After
    public void tearDown() {
        TestArrays.reset();
    }

    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN).setClass(app, screen)).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return activity;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the intents started for AudioService, then delivers what they broadcast. */
    private void runStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowPlaysIt() {
        Audio541642 screen = open(Audio541642.class);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        runStarted();
        assertEquals("Tone C", text(screen, R.id.track_title));
        assertEquals("2:05", text(screen, R.id.time_total));
    }
}
