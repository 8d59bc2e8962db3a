/*
 * Runs the "Track info" entry of a row's context menu on both screens against a local HttpServer
 * whose /7.html returns the field page and counts each request. The AsyncTask executor is replaced
 * so lookups run inline, or wait in a queue while hold is set, and their results reach the screen
 * only when the main looper is idled. The ManagedDialogs shadow sends dialog calls to the real
 * Activity code, so the progress and info dialogs survive recreation. Each test opens a screen,
 * long-presses a row, picks the entry and reads the dialog's views through text().
 */
package com.miritix.petertosh;

import static com.miritix.petertosh.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Track info from a row's context menu, on both screens: a live stream's server status from
 * its /7.html, a stream whose page is bad (not fetched again), an asset's tags.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestArrays.class, TrackInfoTest.ManagedDialogs.class})
public class TrackInfoTest {

    private HttpServer server;
    private TestHost host;
    // Counts hits on /7.html. Tests reset it or read it after a single lookup to prove that a page
    // is fetched once.
    private final AtomicInteger pageRequests = new AtomicInteger();
    // Written on the test thread and read on the server's handler thread, so it is volatile. Null
    // makes the handler answer 404 with no body.
    private volatile String page;
    /** While set, lookups wait in queued until the test runs them. */
    private boolean hold;
    // Tasks held back while hold is set, in the order they were submitted. runQueued runs them and
    // then empties the list.
    private final List<Runnable> queued = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = TestHost.server();
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] body = page != null ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpExchange that no body follows. The write of an empty array
            // afterwards then sends nothing.
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = new TestHost();
        // The lookups run at once on execute (or wait while held); their results come back through
        // the main looper.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (hold) {
                queued.add(task);
            } else {
                task.run();
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clears the TestArrays shadow's state so that rows set by one test do not carry into the
        // next.
        TestArrays.reset();
    }

    private String streamUrl() {
        return TestHost.url(server, "/stream");
    }

    /** Starts a screen from its launcher intent, with one row of the given type and file if any. */
    private ActivityController<? extends Activity> open(Class<? extends Activity> screen, String type, String file) {
        // With a null type the screen keeps its packaged rows, which the asset test reads from the
        // track_files arrays.
        if (type != null) {
            TestHost.tracks(screen, new String[]{file}, new String[]{"Radio"}, new String[]{"Live radio"},
                    new String[]{type});
        }
        return host.open(screen);
    }

    /** Long-presses the first row, chooses "Track info" and lets the lookup finish. */
    private static void chooseTrackInfo(Activity activity) {
        TestHost.list(activity).getChildAt(0).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView entries = ((android.app.AlertDialog) menu).getListView();
        int position = 0;
        // Finds the entry by its label rather than a fixed index. If the label is absent, the loop
        // runs past the adapter's items and the test fails.
        while (!activity.getString(R.string.audio_context_menu_track_info).equals(
                entries.getAdapter().getItem(position).toString())) {
            position++;
        }
        shadowOf(entries).performItemClick(position);
        // The lookup has already run inline, unless it is held. Idling delivers the result it
        // posted to the main looper.
        idle();
    }

    private void runQueued() {
        for (Runnable task : queued) {
            task.run();
        }
        // Clearing after the loop makes each held task run only once.
        queued.clear();
        idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as "", so an assertion of "" passes for a hidden view or an empty
        // one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void liveStreamShowsItsServerStatusAndSong() {
        // The expected text maps the fields as 12 listeners, 30 peak, 500 max, 9 unique and 128
        // kbps. Everything after the sixth comma stays one song, including its own comma.
        page = "<html><body>12,1,30,500,9,128,Artist - Song, live</body></html>";
        Activity activity = open(Audio541642.class, "stream", streamUrl()).get();
        chooseTrackInfo(activity);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio\n\nArtist - Song, live", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 500\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("Live radio", text(info, R.id.description_text));
        assertEquals("", text(info, R.id.artist_text));
    }

    @Test
    public void badOrMissingPageShowsTitleAndDescriptionAndIsNotFetchedAgain() {
        // Three failures are covered: a page with no comma list, a list whose second field is not
        // a number, and null, which gives a 404.
        String[] pages = {"<html><body>offline</body></html>", "1,one,2,3,4,5,Song", null};
        for (Class<? extends Activity> screen : new Class[] {Audio541658.class, Audio541642.class}) {
            for (String badPage : pages) {
                page = badPage;
                pageRequests.set(0);
                Activity activity = open(screen, "stream", streamUrl()).get();
                // Asks twice on the same activity. Together with the count of 1 at the end, this
                // shows that a failed page is remembered for that screen and not requested again.
                for (int attempt = 0; attempt < 2; attempt++) {
                    chooseTrackInfo(activity);
                    Dialog info = ShadowDialog.getLatestDialog();
                    assertTrue(info.isShowing());
                    assertEquals("Radio", text(info, R.id.title_text));
                    assertEquals("", text(info, R.id.shoutcast_text));
                    assertEquals("Live radio", text(info, R.id.description_text));
                    info.dismiss();
                }
                assertEquals(screen + " " + badPage, 1, pageRequests.get());
            }
        }
    }

    @Test
    public void assetShowsItsTagsOnBothScreens() throws Exception {
        // The retriever's shadow knows a descriptor by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (Class<? extends Activity> screen : new Class[] {Audio541642.class, Audio541658.class}) {
            Activity activity = open(screen, null, null).get();
            String file = activity.getResources().getStringArray(screen == Audio541642.class
                    ? R.array.Audio541642_track_files : R.array.Audio541658_track_files)[0];
            // The asset is opened only to learn its start offset, then closed.
            AssetFileDescriptor asset = activity.getAssets().openFd("audio/" + file);
            DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
            asset.close();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

            chooseTrackInfo(activity);
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("The Band", text(info, R.id.artist_text));
            assertEquals("First", text(info, R.id.album_text));
            assertEquals("1999", text(info, R.id.year_text));
            assertEquals("", text(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void progressAndInfoDialogsSurviveRecreationAndCancelStopsTheLookup() {
        // Holding keeps the lookup queued, so the progress dialog is still up when the activity is
        // recreated.
        page = "3,1,4,50,2,64,Song";
        hold = true;
        ActivityController<? extends Activity> controller = open(Audio541658.class, "stream", streamUrl());
        chooseTrackInfo(controller.get());
        controller.recreate();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The restored dialog must belong to the new activity, which the framework's managed
        // dialogs provide and Robolectric's own map would not.
        assertTrue(progress.getOwnerActivity() == controller.get());
        // The lookup finishes after recreation, so its result has to reach the new activity.
        runQueued();
        controller.recreate();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio\n\nSong", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).contains("Bitrate: 64 kbps"));
        // Two recreations caused no second fetch.
        assertEquals(1, pageRequests.get());

        // hold is still set, so this screen's lookup also waits in the queue.
        Activity first = open(Audio541642.class, "stream", streamUrl()).get();
        chooseTrackInfo(first);
        progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        idle();
        // The queued task runs after the cancel but makes no request and shows no new dialog. The
        // latest dialog is still the cancelled progress dialog, and the count stays at 1.
        runQueued();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertEquals(1, pageRequests.get());
    }

    @Test
    public void assetThatCannotBeOpenedEndsWithAMessage() {
        // No packaged file of this name exists, so opening it fails and the lookup ends with a
        // toast instead of a dialog.
        Activity activity = open(Audio541642.class, "asset", "missing.wav").get();
        chooseTrackInfo(activity);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteFileShowsItsTagsOrOnlyTitleAndDescriptionWhenTheyCannotBeRead() {
        String url = TestHost.url(server, "/song.mp3");
        // The shadow retriever keys its metadata by the URL the app passes to setDataSource.
        DataSource source = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        Activity activity = open(Audio541658.class, "file", url).get();
        chooseTrackInfo(activity);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Singer", text(info, R.id.artist_text));
        assertEquals("", text(info, R.id.album_text));
        info.dismiss();

        // From now on, setDataSource on this source throws. The second lookup reads again rather
        // than reusing the first result, and falls back to the title and description only.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
        chooseTrackInfo(activity);
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.artist_text));
        assertEquals("Live radio", text(info, R.id.description_text));
    }

    /**
     * Robolectric keeps showDialog's dialogs in a map of its own; this runs the framework's managed
     * dialogs instead, which removeDialog dismisses and recreation restores.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected void showDialog(int id) {
            // @Direct calls the Activity's own method instead of this shadow, so the call does not
            // come back here.
            reflector(DialogsReflector.class, realActivity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(DialogsReflector.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(DialogsReflector.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(DialogsReflector.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DialogsReflector {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
