package com.miritix.petertosh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the device would do for the screens under test: it creates the services they bind to, and
 * opens a screen from its launcher intent with its list laid out.
 */
final class TestHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    TestHost() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    static Intent launcher(Class<? extends Activity> screen) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), screen.getName());
    }

    /** Starts the screen from its launcher intent and lays out its list. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher(screen)).setup();
        idle();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
