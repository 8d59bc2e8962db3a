/*
 * Checks how both screens build their playlists, using Robolectric. Each remote-list test points a
 * screen's track arrays at a local HTTP server through TestArrays and opens the screen with
 * TestHost. It then drains the started playlist-manager intents with runManagers and compares the
 * recorded action names and the rendered rows. The field list is what the server returns for
 * /list, and it is switched between steps, so one screen can be observed on first fetch, on a
 * missing list, on refresh and on return. tearDown clears the replaced arrays and both managers'
 * current playlist so each test starts empty. The parser and row tests call PlaylistBuilder and
 * PlaylistAdapter directly, without a server.
 */
package com.miritix.petertosh;

import static com.miritix.petertosh.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Playlists from the track arrays or from a remote M3U/PLS list expanded by the screen's
 * playlist manager, saved, loaded again, refreshed; the parsing and play-order rules; the rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class PlaylistTest {

    /**
     * An M3U body with two entries. The tests expect the relative one.mp3 to resolve next to the
     * list URL and be cacheable, and the bare name live to come out as a live source.
     */
    private static final String TWO_TRACKS = "#EXTM3U\n#EXTINF:-1,First\none.mp3\n#EXTINF:-1,Second\nlive\n";

    private HttpServer server;
    private TestHost host;
    /**
     * Body served at /list; null makes the server answer 404. It is volatile because the server
     * handler reads it on the server's thread while the test thread changes it between steps.
     */
    private volatile String list;
    /**
     * The full /list URL on the started server's port, known only after serve has bound the
     * server.
     */
    private String listUrl;

    /** One screen with its arrays, its manager and its playlist file. */
    private static final class Screen {
        /**
         * Also used by TestHost.tracks, which finds the arrays by this class's simple name.
         */
        final Class<? extends Activity> activity;
        /**
         * File name in the app's private files directory where the test expects this screen's
         * playlist to be saved.
         */
        final String file;

        Screen(Class<? extends Activity> activity, String file) {
            this.activity = activity;
            this.file = file;
        }

        /**
         * The two managers expose their status under differently named static methods, so the
         * activity's runtime type picks which one is called.
         */
        PlaylistManagerStatus status(Activity activity) {
            return activity instanceof Audio541642 ? Audio541642_PlaylistManager.getStatus(activity)
                    : Audio541658_PlaylistManager.readStatus(activity);
        }
    }

    /**
     * Each looping test runs its whole sequence on every screen in turn. Each pass closes its
     * controllers and drains runManagers so the next screen starts with no queued intents.
     */
    private static final Screen[] SCREENS = {
            new Screen(Audio541642.class, "Audio541642_playlist.json"),
            new Screen(Audio541658.class, "Audio541658_playlist.json"),
    };

    /**
     * Runs before every test: a fresh server on a free port, and a new TestHost with its own bound
     * services.
     */
    @Before
    public void serve() throws IOException {
        server = TestHost.server();
        server.createContext("/", exchange -> {
            // Any path other than /list gets 404, and so does /list while list is null.
            String body = exchange.getRequestURI().getPath().equals("/list") ? list : null;
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The content length is the byte count of the UTF-8 encoding, which differs from
                // the string length for non-ASCII text.
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            // Closing the exchange ends the response; without it the client would keep waiting for
            // more.
            exchange.close();
        });
        server.start();
        listUrl = TestHost.url(server, "/list");
        host = new TestHost();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so the next test can start its own.
        server.stop(0);
        TestArrays.reset();
        // Both managers keep a static current playlist, so it is set back to null to keep one
        // test's playlist out of the next.
        Audio541642_PlaylistManager.setCurrentPlaylist(null);
        Audio541658_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Gives the screen one row whose file is the /list URL and whose type is playlist; the tests
     * then expect its manager to fetch and expand that list.
     */
    private void useRemoteList(Screen screen) {
        TestHost.tracks(screen.activity, new String[]{listUrl}, new String[]{"Web list"}, new String[]{"From the web"},
                new String[]{"playlist"});
    }

    /** Runs the playlist managers' started-service intents (and those they lead to) one by one. */
    private static List<String> runManagers() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        // A handled intent may start further services, so the loop keeps pulling until the
        // started-service queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // An intent without a component yields an empty name, which falls to the skip branch
            // below.
            String service = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (service.equals(Audio541642_PlaylistManager.class.getName())) {
                // onHandleIntent is called directly, so the manager's work runs synchronously on
                // the test thread.
                Robolectric.buildService(Audio541642_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (service.equals(Audio541658_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio541658_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else {
                // Intents for other services are taken off the queue without being run or
                // recorded.
                continue;
            }
            // Only the part after the last dot is kept; for example, an action ending in .LOAD
            // records LOAD.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            // Idling the main looper lets the screen handle whatever the manager posted before the
            // next intent is run.
            idle();
        }
        return actions;
    }

    /**
     * Reads the laid-out children, not the adapter, so only rows that fit the 480x800 layout
     * count. Each row is its title plus " [status]" when the status view is visible, for example
     * "Tone A [Paused · Saved offline]".
     */
    private static List<String> rows(Activity activity) {
        RecyclerView list = TestHost.list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView state = list.getChildAt(i).findViewById(R.id.row_status);
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()
                    + (state.getVisibility() == View.VISIBLE ? " [" + state.getText() + "]" : ""));
        }
        return rows;
    }

    /** The refresh item's indeterminate ProgressBar is on screen. */
    private static boolean spinning(View view) {
        // The class must be exactly ProgressBar, so subclasses do not count. isShown also requires
        // every ancestor to be visible, so a bar inside a hidden menu item is not counted.
        if (view.getClass() == ProgressBar.class && view.isShown()) {
            return true;
        }
        // Depth-first search that stops at the first shown bar.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinning(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean spinning(Activity activity) {
        // Starting from the window's decor view covers the whole window, including the bar that
        // holds the menu items, not just the content view.
        return spinning(activity.getWindow().getDecorView());
    }

    @Test
    public void remoteListIsExpandedSavedLoadedOnNextStartRefreshedAndReloadedOnReturn() {
        for (Screen screen : SCREENS) {
            useRemoteList(screen);
            list = TWO_TRACKS;
            ActivityController<? extends Activity> controller = host.open(screen.activity);
            Activity activity = controller.get();

            // First start: the test expects LOAD, then EXPAND of the remote list, since no saved
            // file exists yet.
            assertEquals(Arrays.asList("LOAD", "EXPAND"), runManagers());
            assertEquals(Arrays.asList("First", "Second"), rows(activity));
            assertFalse(spinning(activity));
            RecyclerView view = activity.findViewById(R.id.recycler);
            PlaylistAdapter adapter = (PlaylistAdapter) view.getAdapter();
            assertEquals(listUrl.replace("list", "one.mp3"), adapter.getItem(0).uri);
            assertTrue(adapter.getItem(0).isCacheable() && !adapter.getItem(0).source.isLive());
            assertTrue(adapter.getItem(1).source.isLive());
            // After expansion the playlist is expected to be in the screen's private file.
            assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(screen.file).exists());

            // Next start: the list is gone from the server, the saved file still has it.
            controller.pause().stop().destroy();
            runManagers();
            // With the server now answering 404, the rows on the next start can only come from the
            // saved file.
            list = null;
            controller = host.open(screen.activity);
            activity = controller.get();
            // This time LOAD is followed by SAVE and no EXPAND, since the saved list is used
            // instead of fetching.
            assertEquals(Arrays.asList("LOAD", "SAVE"), runManagers());
            assertEquals(Arrays.asList("First", "Second"), rows(activity));

            // Refresh fetches the list again, with the spinner on until the tracks are in.
            list = TWO_TRACKS + "three.ogg\n";
            shadowOf(activity).clickMenuItem(R.id.refresh);
            // The spinner must already show before runManagers runs the queued EXPAND.
            assertTrue(spinning(activity));
            assertEquals(Arrays.asList("EXPAND"), runManagers());
            assertEquals(Arrays.asList("First", "Second", "Web list"), rows(activity));
            assertFalse(spinning(activity));
            assertEquals(PlaylistManagerStatus.SAVED, screen.status(activity));

            // Leaving saves the list; coming back loads it again.
            controller.pause().stop();
            assertEquals(Arrays.asList("SAVE"), runManagers());
            // With the server at 404 again, the three rows after restart must come from the file
            // that SAVE wrote.
            list = null;
            controller.restart().resume();
            assertEquals(Arrays.asList("LOAD", "SAVE"), runManagers());
            assertEquals(Arrays.asList("First", "Second", "Web list"), rows(activity));
            controller.pause().stop().destroy();
            runManagers();
        }
    }

    @Test
    public void missingOrEmptyListEndsInErrorAndBadOrStaleFileIsExpandedAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (Screen screen : SCREENS) {
            useRemoteList(screen);
            // Two failing bodies: null (a 404) and an M3U with only a header and a comment line,
            // which gives no entries. Both must end in ERROR_EXPANDING with no rows and no
            // spinner.
            for (String body : new String[]{null, "#EXTM3U\n# no entries\n"}) {
                list = body;
                ActivityController<? extends Activity> controller = host.open(screen.activity);
                assertEquals(Arrays.asList("LOAD", "EXPAND"), runManagers());
                assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, screen.status(controller.get()));
                assertEquals(new ArrayList<String>(), rows(controller.get()));
                assertFalse(spinning(controller.get()));
                controller.pause().stop().destroy();
                runManagers();
            }

            // Two days in milliseconds (2 × 86,400,000) before now; the test expects a file saved
            // this long ago to be treated as stale.
            long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
            String stale = "{\"savedAt\":" + twoDaysAgo + ",\"id\":\"old\",\"items\":"
                    + "[{\"uri\":\"old.wav\",\"title\":\"Old\",\"source\":\"ASSET\"}]}";
            // Three saved files that should not be used: text that is not JSON, a well-formed but
            // stale file, and a current file whose only item has source NONE and no title. Each
            // must lead to EXPAND and the two served rows.
            for (String saved : new String[]{"not json", stale, "{\"savedAt\":" + System.currentTimeMillis() + ",\"items\":[{\"uri\":\"x\",\"source\":\"NONE\"}]}"}) {
                // MODE_PRIVATE replaces the whole file, so each case starts from only its own
                // content.
                try (OutputStream out = context.openFileOutput(screen.file, Context.MODE_PRIVATE)) {
                    out.write(saved.getBytes("UTF-8"));
                }
                list = TWO_TRACKS;
                ActivityController<? extends Activity> controller = host.open(screen.activity);
                assertEquals(Arrays.asList("LOAD", "EXPAND"), runManagers());
                // The saved text is the assertion message, so a failure shows which case broke.
                assertEquals(saved, Arrays.asList("First", "Second"), rows(controller.get()));
                controller.pause().stop().destroy();
                runManagers();
            }
        }
    }

    @Test
    public void plsAndM3uEntriesBecomeFilesOrStreamsResolvedAgainstTheList() throws Exception {
        // Relative entries resolve against this URL's directory, /dir/.
        URL base = new URL("http://127.0.0.1/dir/list.pls");
        // The PLS lines come out of order, with a leading blank line. The results must follow the
        // FileN number (File1 first), not the line order, and NumberOfEntries and Version produce
        // no items.
        List<AudioItem> pls = Playlist.PlaylistBuilder.parseList(base, Arrays.asList(
                "", "[playlist]", "File2=http://127.0.0.1:8000/", "Title2=Radio", "File1=a.mp3",
                "NumberOfEntries=2", "Version=2"), "List", "About");
        assertEquals(2, pls.size());
        assertEquals("http://127.0.0.1/dir/a.mp3", pls.get(0).uri);
        // File1 has no Title1, so it takes the list title passed in.
        assertEquals("List", pls.get(0).title);
        assertEquals(AudioItem.Source.FILE, pls.get(0).source);
        assertEquals("Radio", pls.get(1).title);
        assertTrue(pls.get(1).source.isLive());
        // The description argument is expected on every item; here it is checked on the second.
        assertEquals("About", pls.get(1).description);

        // The 123 in #EXTINF is dropped and Song is kept as the title; the blank line and "#
        // comment" give no items.
        List<AudioItem> m3u = Playlist.PlaylistBuilder.parseList(base, Arrays.asList(
                "#EXTM3U", "#EXTINF:123,Song", "../song.ogg", "", "# comment", "/stream"), "List", "");
        assertEquals(2, m3u.size());
        // ../song.ogg climbs out of /dir/ to the host root.
        assertEquals("http://127.0.0.1/song.ogg", m3u.get(0).uri);
        assertEquals("Song", m3u.get(0).title);
        // /stream has no #EXTINF before it, so it takes the list title, and it is expected to be a
        // STREAM.
        assertEquals("List", m3u.get(1).title);
        assertEquals(AudioItem.Source.STREAM, m3u.get(1).source);
    }

    @Test
    public void rowsReportPlayAndCacheState() {
        // A plain Activity hosts the list so the adapter can be wired by hand, with no playlist
        // manager involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder(activity).fromResources(activity, R.array.Audio541642_track_files,
                R.array.Audio541642_track_titles, R.array.Audio541642_track_descriptions, R.array.Audio541642_track_types).build();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, position -> { },
                (ContextMenu menu, int position) -> { }, playlist, R.layout.audio_list_row_audio541642);
        RecyclerView list = new RecyclerView(activity);
        list.setId(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);

        // Lays the rows out once so they exist before any play or cache state is set.
        rows(activity);
        // Row 0 becomes current and paused, so its row is expected to show the playback state.
        playlist.setCurrentIndex(0);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        AudioCacheMap index = new AudioCacheMap(8, null);
        // Registers the index with AudioCacheService under a name; it is cleared again at the end
        // so it does not outlast this test.
        AudioCacheService.putMap("rows_cache.dat", index);
        index.setCached(playlist.idAt(0), true);
        // After the broadcast, row 0 is expected to show both states joined by a middle dot, while
        // row 1 shows none.
        cacheStatus(activity, playlist.idAt(0), "DOWNLOADED");
        assertEquals(Arrays.asList("Tone A [Paused \u00b7 Saved offline]", "Tone C"), rows(activity));

        // Stopped, row 1 downloading, and row 0 no longer cached and READY: only row 1 should keep
        // a status.
        playlist.playbackState = AudioService.PlaybackState.Stopped;
        cacheStatus(activity, playlist.idAt(1), "DOWNLOADING");
        index.setCached(playlist.idAt(0), false);
        cacheStatus(activity, playlist.idAt(0), "READY");
        AudioCacheService.putMap("rows_cache.dat", null);
        assertEquals(Arrays.asList("Tone A", "Tone C [Downloading]"), rows(activity));
    }

    /** What AudioCacheService broadcasts when an item's status changes. */
    private static void cacheStatus(Activity activity, String uri, String status) {
        // The action and extras are spelled out here, so they must match what the adapter listens
        // for.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.miritix.petertosh.AudioCache.broadcast.STATUS_CHANGE")
                        .putExtra("com.miritix.petertosh.extra.FILE", uri)
                        .putExtra("com.miritix.petertosh.extra.STATUS", status));
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so idling is what
        // lets the rows receive it.
        idle();
    }
}
