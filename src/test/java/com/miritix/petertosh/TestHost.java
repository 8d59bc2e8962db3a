/*
 * Shared helpers that act as the device for the screens under test. A TestHost instance builds
 * real AudioService and AudioCacheService objects and registers their binders, so the screens'
 * bind calls connect to them. The static helpers open screens, lay out the list, fill TestArrays,
 * drain and run started services, start an HTTP server and build row context menus. Tests create
 * the host and set the track arrays before opening a screen, and reopen the screen to pick up
 * changed arrays.
 */
package com.miritix.petertosh;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BiConsumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the device would do for the screens under test: it creates the services they bind to, opens
 * a screen from its launcher intent with its list laid out, and runs the services the screens start.
 */
final class TestHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each host creates its own services, so the tests do not share service state.
     */
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    TestHost() {
        // AudioService is matched by component name; AudioCacheService is registered for that
        // exact intent as well as its component.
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
        return open(screen, launcher(screen));
    }

    /** Starts the screen from the given intent (the launcher's with extras) and lays out its list. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, Intent launch) {
        // setup drives the activity through create, start and resume; idling then runs the work
        // those steps posted, and list lays out the rows.
        ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
        idle();
        list(controller.get());
        return controller;
    }

    /** Lays out the screen's list on 480x800 and returns it. */
    static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measures exactly 480x800, so which rows exist as children depends on this size.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static void idle() {
        // Runs everything queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the screen's four track arrays into TestArrays, one value per row in each. */
    static void tracks(Class<? extends Activity> screen, String[] files, String[] titles, String[] descriptions,
                       String[] types) {
        // Array names are built as <screen simple name>_track_<part>, for example
        // Audio541642_track_files, and looked up as array resources in the app package.
        String[] names = {"files", "titles", "descriptions", "types"};
        String[][] values = {files, titles, descriptions, types};
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < names.length; i++) {
            String array = screen.getSimpleName() + "_track_" + names[i];
            TestArrays.put(app.getResources().getIdentifier(array, "array", app.getPackageName()), values[i]);
        }
    }

    /** The next intent started for the service class (and action, if given); others are passed over. */
    static Intent started(Class<? extends Service> service, String action) {
        Intent intent;
        // Non-matching intents are taken off the queue and lost, so a call can consume intents
        // that a later check would want.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())
                    && (action == null || action.equals(intent.getAction()))) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the next intent started for the service class with handle, as the system would, then idles. */
    static <S extends Service> void runStarted(Class<S> service, BiConsumer<S, Intent> handle) {
        Intent intent = started(service, null);
        assertNotNull(service.getSimpleName() + " started", intent);
        // The service is built with the same intent it then handles, and the handler runs on the
        // test thread.
        handle.accept(Robolectric.buildService(service, intent).create().get(), intent);
        idle();
    }

    /** An HTTP server on 127.0.0.1 at a free port, not started yet. */
    static HttpServer server() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        return HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    }

    static String url(HttpServer server, String path) {
        // Reads the port actually bound, so it is valid only after create has picked one.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The row's context menu as its long press builds it. */
    static ContextMenuBuilder contextMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // position is a child index in the laid-out list, which matches the adapter position only
        // while the list is not scrolled.
        list(screen).getChildAt(position).createContextMenu(menu);
        return menu;
    }

    /** Chooses the row's context-menu entry of the group; it must be offered. */
    static void choose(Activity screen, int position, int group) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        // Takes the first entry whose group matches and requires that the screen reports it
        // handled.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no menu entry in group " + group);
    }
}
