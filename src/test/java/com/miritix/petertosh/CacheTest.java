/*
 * A local HTTP server serves a 3 MiB track, an HTML page, a 404, and a slow track that stalls
 * after its first MiB until released. setUp runs AsyncTasks inline, clears the broadcast manager
 * singleton, starts the services with empty indexes and records every cache and download broadcast
 * in replies. Each test drives a screen through its row context menu groups, runs the started
 * services by hand, then checks the files, the cache index and the replies. tearDown ends screens,
 * receivers and services, then frees the slow handler and stops the server.
 */
package com.miritix.petertosh;

import static com.miritix.petertosh.TestHost.choose;
import static com.miritix.petertosh.TestHost.idle;
import static com.miritix.petertosh.TestHost.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The offline cache, through the screens' context menus, AudioCacheService, FileDownloader
 * and the index files, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class CacheTest {
    /**
     * The index files of the two screens and the shared one; each is cleared before a test so no
     * map carries over.
     */
    private static final String[] INDEX_FILES = {"Audio541642_cache.dat", "Audio541658_cache.dat", "audio_cache.dat"};
    /**
     * 3 << 20 is 3145728 bytes, filled with a pattern so that a truncated or shifted copy fails
     * the byte comparison.
     */
    private final byte[] body = new byte[3 << 20];
    /**
     * Counted down once the slow handler has flushed its first MiB, so the test knows a download
     * is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Lets the slow handler send the rest; tearDown also counts it down so a handler never waits
     * out its ten seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private Application app;
    private TestHost host;
    private AudioCacheService cache;
    private final List<Intent> replies = new ArrayList<>();
    /** Screens and services to end after the test, so none of their receivers outlives it. */
    private final List<Runnable> ends = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31 + 7);
        server = TestHost.server();
        // A thread pool lets other requests be served while the slow handler blocks.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a1.mp3", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Five bytes, the length of the body written next.
            exchange.sendResponseHeaders(200, 5);
            try (OutputStream out = exchange.getResponseBody()) { out.write("<p/>\n".getBytes()); }
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the status with no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 4 MiB, which the 1 MiB and 3 MiB writes together fill once released.
            exchange.sendResponseHeaders(200, 4L << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1 << 20);
                out.flush();
                slowStarted.countDown();
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(body, 0, 3 << 20);
            } catch (Exception e) {
                // the client stopped reading
            }
        });
        server.start();
        base = TestHost.url(server, "");

        // The background part of every AsyncTask then runs on the thread that starts it, so it is
        // done by the time execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh process has no receivers left by screens and services of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        startServices();
        IntentFilter filter = new IntentFilter();
        // Records the cache service's outcomes and status changes, and the downloader's progress.
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction("com.miritix.petertosh.AudioCache.broadcast." + action);
        }
        filter.addAction("com.miritix.petertosh.FileDownloader.broadcast.PROGRESS");
        // An intent carrying CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        ends.add(() -> LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver));
    }

    @After
    public void tearDown() {
        // Reverse order ends the screens opened last first and unregisters the receiver added in
        // setUp last.
        for (int i = ends.size() - 1; i >= 0; i--) ends.get(i).run();
        // Services end after the screens, which may still be bound to them.
        endServices();
        ShadowPausedAsyncTask.reset();
        // Frees a slow handler that is still waiting before the server stops.
        slowRelease.countDown();
        server.stop(0);
        TestArrays.reset();
    }

    /** Starts the services the screens bind to, with no cache index loaded, as a new process would. */
    private void startServices() {
        // Runs before TestHost creates the services, so they start with no map for any index file.
        for (String name : INDEX_FILES) AudioCacheService.putMap(name, null);
        host = new TestHost();
        cache = host.cache;
    }

    /** Ends the services, as the process ends. */
    private void endServices() {
        // Called directly on the instances TestHost created; a following startServices builds new
        // ones.
        host.audio.onDestroy();
        cache.onDestroy();
        idle();
    }

    /** Opens the screen from the launcher with one remote file row per path. */
    private ActivityController<? extends Activity> open(Class<? extends Activity> screen, String... paths) {
        String[] files = new String[paths.length];
        String[] types = new String[paths.length];
        // Each path becomes a URL on the local server; the path also fills the two following
        // arrays passed to TestHost.tracks.
        for (int i = 0; i < paths.length; i++) {
            files[i] = base + paths[i];
            types[i] = "file";
        }
        TestHost.tracks(screen, files, paths, paths, types);
        ActivityController<? extends Activity> controller = host.open(screen);
        ends.add(() -> {
            // Skipped for a screen the test has already destroyed.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        });
        return controller;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, idling between tries, and fails the test if the
        // condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View row(Activity screen, int position) {
        // A laid-out child: its index matches the position only while the list shows from its
        // first row.
        return TestHost.list(screen).getChildAt(position);
    }

    /** The row's context menu as the long press builds it: the group ids it offers. */
    private static List<Integer> menu(Activity screen, int position) {
        ContextMenuBuilder menu = TestHost.contextMenu(screen, position);
        List<Integer> groups = new ArrayList<>();
        // The group ids match those PlaylistAdapter.addCacheAndPlaybackEntries uses, 11 to 19.
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private Intent reply(String action, String file) {
        for (Intent intent : replies) {
            // The action is matched by suffix. A null file accepts any intent; otherwise FILE or
            // FROM_URI must equal it. The first match in arrival order wins.
            if (intent.getAction().endsWith(action) && (file == null
                    || file.equals(intent.getStringExtra("com.miritix.petertosh.extra.FILE"))
                    || file.equals(intent.getStringExtra("com.miritix.petertosh.extra.FROM_URI")))) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void downloadAndPlayCachesTheRowKeepsItOverARestartAndDeleteRemovesIt() throws Exception {
        ActivityController<? extends Activity> controller = open(Audio541642.class, "/a1.mp3");
        Activity screen = controller.get();
        String uri = base + "/a1.mp3";
        // A remote track that is not kept offers download and play, but no delete.
        assertTrue(menu(screen, 0).contains(11));
        assertFalse(menu(screen, 0).contains(19));
        // Offline, a download does nothing and leaves no notification behind.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        choose(screen, 0, 12);
        // Nothing is started for FileDownloader while no network is active.
        assertNull(started(FileDownloader.class, null));
        shadowOf(network).setActiveNetworkInfo(online);

        // Group 11 downloads and then plays; the started download is then handled by
        // FileDownloader.onHandleIntent.
        choose(screen, 0, 11);
        TestHost.runStarted(FileDownloader.class, FileDownloader::onHandleIntent);
        // The downloader asks the server for audio only.
        assertEquals("audio/*", accept);
        assertNotNull("progress is reported", reply("PROGRESS", uri));
        File file = new File(cache.getFilePath(uri));
        // The whole 3 MiB body lands in the cache file, byte for byte.
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        assertTrue("the download notification goes", shadowOf(cache).isForegroundStopped());
        Intent play = started(AudioService.class, "com.miritix.petertosh.audio.action.PLAY");
        assertNotNull("the autoplay intent is sent", play);
        // Autoplay targets the downloaded row, index 0.
        assertEquals(0, play.getIntExtra("com.miritix.petertosh.extra.TRACK_INDEX", -1));
        String cached = screen.getString(R.string.playlist_row_cached);
        assertTrue(((TextView) row(screen, 0).findViewById(R.id.row_status)).getText().toString().contains(cached));
        assertTrue(menu(screen, 0).contains(19));
        // A kept file offers delete and no longer offers the download entry.
        assertFalse(menu(screen, 0).contains(12));
        // Back to the screen: CacheSyncTask finds the file from the item's file name.
        controller.pause().stop().start().resume();
        idle();
        assertTrue(cache.isCached(uri));

        // The index is saved once the download is over; a new process loads it again.
        Intent save = started(AudioCacheSaver.class, null);
        // The saver is asked to write this screen's own index file.
        assertEquals("Audio541642_cache.dat", save.getStringExtra("com.miritix.petertosh.extra.FILENAME"));
        // The saver runs synchronously, so the file exists before the services end.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        controller.pause().stop().destroy();
        endServices();
        startServices();
        screen = open(Audio541642.class, "/a1.mp3").get();
        // A new process knows nothing of the file until the index is read.
        assertFalse(cache.isCached(uri));
        Intent load;
        // Several loads may be started; the loop takes them until it reaches the one for this
        // screen's index file.
        do {
            load = started(AudioCacheLoader.class, null);
        } while (!"Audio541642_cache.dat".equals(load.getStringExtra("com.miritix.petertosh.extra.FILENAME")));
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        // Once loaded, the index and the row both show the file as cached again.
        assertTrue(cache.isCached(uri));
        assertTrue(((TextView) row(screen, 0).findViewById(R.id.row_status)).getText().toString().contains(cached));
        assertTrue(menu(screen, 0).contains(19));

        // Group 19 deletes the kept file.
        choose(screen, 0, 19);
        idle();
        assertNotNull(reply("DELETED", uri));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // With the file gone, the download entry comes back.
        assertTrue(menu(screen, 0).contains(12));
    }

    @Test
    public void refusedAnswersEndInAnErrorAndCancelStopsADownloadOnTheSecondScreen() throws Exception {
        // This screen's own index file is merged into the shared one and then removed.
        String cachedUri = base + "/a1.mp3";
        // Room for eight entries and no delete callback; the entry points at a real file created
        // below.
        AudioCacheMap own = new AudioCacheMap(8, null);
        own.setStatus(cachedUri, CacheItem.Status.DOWNLOADED);
        own.setFileName(cachedUri, "a1.mp3");
        own.setCached(cachedUri, true);
        AudioCacheSaver.write(app, "Audio541658_cache.dat", own);
        assertTrue(new File(AudioCacheMap.directory).mkdirs() && new File(AudioCacheMap.directory, "a1.mp3").createNewFile());
        // Rows 0 to 3 are the page, the 404, the slow track and the already cached track.
        Activity screen = open(Audio541658.class, "/page", "/missing", "/slow", "/a1.mp3").get();
        Intent merge;
        do {
            merge = started(AudioCacheLoader.class, null);
        } while (!merge.getBooleanExtra("com.miritix.petertosh.extra.MERGE_AND_DELETE", false));
        Robolectric.buildService(AudioCacheLoader.class, merge).create().get().onHandleIntent(merge);
        idle();
        assertTrue(cache.isCached(cachedUri));
        // The merged entry makes row 3 offer delete.
        assertTrue(menu(screen, 3).contains(19));
        assertFalse(app.getFileStreamPath("Audio541658_cache.dat").exists());

        // Each refused answer's error message names its cause: the HTML content type or the status
        // code.
        String[] messages = {"text/html", "404"};
        for (int row = 0; row < 2; row++) {
            String uri = base + new String[]{"/page", "/missing"}[row];
            choose(screen, row, 12);
            TestHost.runStarted(FileDownloader.class, FileDownloader::onHandleIntent);
            Intent error = reply("ERROR", uri);
            assertNotNull(error);
            assertTrue(error.getStringExtra("com.miritix.petertosh.extra.ERROR_MESSAGE").contains(messages[row]));
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
            assertFalse(cache.isCached(uri));
            // A refused download leaves no file behind.
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }

        String uri = base + "/slow";
        choose(screen, 2, 12);
        Intent request = started(FileDownloader.class, null);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The download blocks while the server stalls, so it runs on its own thread.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // Waits until the cache service has seen the download start.
        waitFor(() -> cache.getItem(uri).status == CacheItem.Status.DOWNLOADING);
        choose(screen, 2, 13);
        Intent cancel = started(FileDownloader.class, FileDownloader.ACTION_CANCEL);
        assertNotNull(cancel);
        // Handed to the running instance's onStartCommand with start id 2, while its first request
        // is still in progress.
        downloader.onStartCommand(cancel, 0, 2);
        // Only then does the server send the rest, which the cancelled download must not keep.
        slowRelease.countDown();
        worker.join(10000);
        assertFalse(worker.isAlive());
        idle();
        // A cancelled download reports its own status, not a completion, and neither the file nor
        // its temp file remains.
        assertNotNull(findStatus(uri, "CANCELLED"));
        assertNull(reply("DOWNLOADED", uri));
        File file = new File(cache.getFilePath(uri));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + DownloadUtils.TEMP_SUFFIX).exists());

        // A cancel that finds no download of its URL running is queued, and then is no download.
        Robolectric.buildService(FileDownloader.class, cancel).create().get().onHandleIntent(cancel);
        idle();
        assertNull(reply("ERROR", uri));
    }

    @Test
    public void aScreenStoppedBeforeTheCacheServiceConnectsUndoesItsBinding() {
        // Checked for both screens, since each binds the cache service on start.
        for (Class<? extends Activity> screen : new Class[]{Audio541642.class, Audio541658.class}) {
            Activity activity = Robolectric.buildActivity(screen, TestHost.launcher(screen)).create().get();
            // Started and stopped at once, before the posted connection runs.
            ShadowInstrumentation.getInstrumentation().callActivityOnStart(activity);
            ShadowInstrumentation.getInstrumentation().callActivityOnStop(activity);
            // The screen's private connection, read by reflection, must have been unbound by the
            // stop.
            ServiceConnection cacheConnection = ReflectionHelpers.getField(activity, "cacheConnection");
            assertTrue(shadowOf(app).getUnboundServiceConnections().contains(cacheConnection));
        }
    }

    /**
     * Like reply, but matched on the FILE and STATUS extras of a status change.
     */
    private Intent findStatus(String uri, String status) {
        for (Intent intent : replies) {
            if (uri.equals(intent.getStringExtra("com.miritix.petertosh.extra.FILE"))
                    && status.equals(intent.getStringExtra("com.miritix.petertosh.extra.STATUS"))) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void itemsFromBeforeTheFirstIndexStayAndADeleteEndingAfterTheServiceIsRecorded() throws Exception {
        String uri = base + "/a1.mp3";
        // An item is recorded before any index file is current.
        cache.setItemCountWithStatus(uri, 1, CacheItem.Status.DOWNLOADED);
        cache.setCurrentFile("first_cache.dat");
        // Making an index current keeps the earlier item in its map.
        AudioCacheMap map = AudioCacheService.getMap("first_cache.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem(uri).status);

        map.setFileName(uri, "a1.mp3");
        map.setCached(uri, true);
        File file = new File(map.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        assertTrue(cache.deleteAudio(uri));
        // The service is destroyed right after accepting the delete; the checks below show that
        // the delete still completes and is recorded.
        cache.onDestroy();
        idle();
        assertFalse(file.exists());
        assertFalse(map.isCached(uri));
        assertNotNull(reply("DELETED", uri));
    }

    @Test
    public void aFullIndexDropsItsOldestFileAndTheUpdaterRecordsDownloadsForAnotherIndex() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A capacity of one entry, and a callback that logs each dropped key with its delete
        // result.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, ok) -> deleted.add(key + " " + ok));
        map.setStatus("old", CacheItem.Status.DOWNLOADED);
        map.setFileName("old", "old.mp3");
        map.setCached("old", true);
        File old = new File(map.getFilePath("old"));
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        map.setStatus("new", CacheItem.Status.QUEUED);
        // Adding a second key drops the older one and its file, and calls the callback with true.
        assertFalse(map.hasItem("old"));
        assertFalse(old.exists());
        assertEquals("[old true]", deleted.toString());

        String uri = base + "/a1.mp3";
        String path = new File(AudioCacheMap.directory, "a1.mp3").getPath();
        // Marks the file downloaded in an index that is not the service's current one.
        Intent update = new Intent("com.miritix.petertosh.AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra("com.miritix.petertosh.extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra("com.miritix.petertosh.extra.KEY", uri)
                .putExtra("com.miritix.petertosh.extra.PATH", path);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        idle();
        // The update is written to that index file, read back here.
        AudioCacheMap saved = AudioCacheLoader.read(app, "other_cache.dat");
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getFilePath(uri));
        assertNotNull("forwarded to the screens", reply("DOWNLOADED", uri));
        // The service's own current map gains no entry.
        assertFalse(cache.hasItem(uri));
    }
}
