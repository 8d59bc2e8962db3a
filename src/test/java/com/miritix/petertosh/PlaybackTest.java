/*
 * Plays tracks on both screens as a user would, then checks AudioService's state and what the
 * screens show: tapping rows, using the transport bar and menus, seeking, repeat and shuffle,
 * errors, and autoplay intents that must wait for a playlist. The service is the single instance
 * TestHost holds. Intents started for it are not delivered on their own. After each UI action,
 * runStarted() pulls them from TestHost and passes them to onStartCommand, then idles the main
 * looper so the screens catch up. ShadowMediaPlayer gives every source the same length, and
 * TestArrays lets a test replace a screen's track arrays. tearDown resets those arrays, and the
 * tests that change static playlist or cache state restore it themselves.
 */
package com.miritix.petertosh;

import static com.miritix.petertosh.TestHost.choose;
import static com.miritix.petertosh.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback, shuffle and repeat, sharing and autoplay on both screens: AudioService driven by the
 * transport bar, the menus and the launch and autoplay intents, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class PlaybackTest {

    /**
     * The track length in milliseconds: 125000 ms shows as "2:05".
     */
    private static final int DURATION = 125000;

    private TestHost host;
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        host = new TestHost();
        app = host.app;
        service = host.audio;
        // The second MediaInfo argument is the preparation delay. At 0, preparing finishes at
        // once; one test raises it to 1000 ms to catch the Preparing state.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    @After
    public void tearDown() {
        // Clears whatever track arrays a test installed through TestHost.tracks, so the next test
        // does not see them.
        TestArrays.reset();
    }

    /** Runs the intents started for AudioService, then delivers what they broadcast. */
    private void runStarted() {
        // Keeps draining until TestHost has no more started intents for AudioService, so intents
        // started while handling earlier ones also run. The start id is always 1.
        for (Intent intent; (intent = TestHost.started(AudioService.class, null)) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
        // Idling runs the main-looper work the commands posted, including the broadcasts the
        // screens update from.
        idle();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        runStarted();
    }

    private void tapRow(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        runStarted();
    }

    private void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        runStarted();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Tap, times, seek, pause with the blinking time, resume, share and stop on one screen. */
    private void playPauseSeekShareStop(Activity screen) {
        tapRow(screen, 1);
        // The title is read from the service, so the same helper works on both screens whatever
        // their tracks are.
        String title = service.getCurrentItem().title;
        assertEquals(title, text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("2:05", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, so this acts as a drag to 61000 ms. The screen should then show "1:01"
        // and the service should report that position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        idle();
        assertEquals("1:01", text(screen, R.id.time_current));
        assertEquals(61000, service.getPosition());

        click(screen, R.id.pause);
        int pausedAt = service.getPosition();
        assertTrue(service.isPaused());
        assertTrue(shown(screen, R.id.play));
        // While paused, the elapsed time is hidden 500 ms after pausing and shown again 500 ms
        // later. The third step leaves the blink in a later phase before play is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse("the elapsed time blinks while paused", shown(screen, R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(screen, R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(screen, R.id.time_current));
        int resumedAt = service.getPosition();
        // A one-second window allows for the clock moving on while the commands run, while still
        // ruling out a restart from 0.
        assertTrue("play resumes where pause left off", resumedAt >= pausedAt && resumedAt < pausedAt + 1000);

        menu(screen, R.id.share);
        // Sharing starts an ACTION_SEND activity on the application, whose text is the
        // listening_to string formatted with the current title.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, title), share.getStringExtra(Intent.EXTRA_TEXT));

        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void tapPauseResumeSeekShareAndStopOnBothScreens() {
        playPauseSeekShareStop(host.open(Audio541642.class).get());
        // Row 1 of each screen's own arrays holds a different tone, which ties the played track to
        // that screen's playlist.
        assertEquals("Tone C", service.getPlaylist().itemAt(1).title);
        playPauseSeekShareStop(host.open(Audio541658.class).get());
        assertEquals("Tone G", service.getPlaylist().itemAt(1).title);
    }

    private void finishTrack() {
        // Idling for the full track length lets the shadow player reach completion from position
        // 0, which fires the service's end-of-track handling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    @Test
    public void nextPreviousAndTrackEndsFollowRepeatAndShuffle() {
        // Replaces the first screen's arrays with three asset tones titled A, B and C, so track
        // changes can be read from the title.
        TestHost.tracks(Audio541642.class, new String[]{"tone_440.wav", "tone_523.wav", "tone_659.wav"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"});
        Audio541642 screen = host.open(Audio541642.class).get();

        // Row 2 is C, the last track. Next moves to A, and prev from A stays on A in the mode the
        // test starts in.
        tapRow(screen, 2);
        click(screen, R.id.next);
        assertEquals("next after the last track starts the list again", "A", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("A", text(screen, R.id.track_title));
        finishTrack();
        assertEquals("B", text(screen, R.id.track_title));

        // The first repeat-indicator tap stores ONE_TRACK, so when B ends it plays again and the
        // service is still playing.
        click(screen, R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        finishTrack();
        assertEquals("B", text(screen, R.id.track_title));
        assertTrue(service.isPlaying());

        click(screen, R.id.indicator_repeat);
        // The second tap changes the repeat mode again. From B, one prev reaches A and a second
        // wraps to C; when C ends, play moves on to A.
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertEquals("previous wraps when all tracks repeat", "C", text(screen, R.id.track_title));
        finishTrack();
        assertEquals("A", text(screen, R.id.track_title));

        menu(screen, R.id.repeat_mode_off);
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        // With repeat off, finishing the last row stops the service and clears the title.
        tapRow(screen, 2);
        finishTrack();
        assertTrue("the list ends after its last track", service.isStopped());
        assertEquals("", text(screen, R.id.track_title));

        click(screen, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        // Shuffle is stored as PLAYLIST_MODE and play starts from C, the current track. Three
        // endings must cover A, B and C once each, and then playback stops because repeat is off.
        click(screen, R.id.play);
        Set<String> heard = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            heard.add(text(screen, R.id.track_title));
            finishTrack();
        }
        assertEquals("the shuffled order plays each track once, from the current one", 3, heard.size());
        assertTrue(heard.contains("C"));
        assertTrue(service.isStopped());
    }

    private SharedPreferences prefs() {
        // Both screens read and write this one preferences file, where REPEAT_MODE and
        // PLAYLIST_MODE are stored.
        return app.getSharedPreferences("com.miritix.petertosh.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheErrorUntilStopped() throws Exception {
        // The second track is of type "file" and named missing.mp3. The shadow makes opening that
        // source throw an IOException.
        TestHost.tracks(Audio541658.class, new String[]{"tone_659.wav", "missing.mp3"}, new String[]{"E", "Missing"},
                new String[]{"", ""}, new String[]{"asset", "file"});
        ShadowMediaPlayer.addException(DataSource.toDataSource("missing.mp3"), new IOException("not found"));
        Audio541658 screen = host.open(Audio541658.class).get();

        tapRow(screen, 1);
        // The error replaces the title and is formatted with the failed track's title. The service
        // stays stopped, with play showing, until the stop menu clears it.
        assertEquals(screen.getString(R.string.error_unable_to_play, "Missing"), text(screen, R.id.track_title));
        assertTrue(service.isStopped());
        assertTrue(shown(screen, R.id.play));

        menu(screen, R.id.stop);
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void launchAutoPlayAndRowEntriesReachTheService() {
        // The AutoPlayTrack extra on the launch intent makes the screen play row 1, Tone G, once
        // the started intents run.
        Audio541658 screen = host.open(Audio541658.class,
                TestHost.launcher(Audio541658.class).putExtra("AutoPlayTrack", 1)).get();
        runStarted();
        assertEquals("Tone G", text(screen, R.id.track_title));

        // Each choose() call passes a row and a number as they stand. The assertions after each
        // one show its effect: a pause, playing row 0 (Tone E), and then a stop.
        choose(screen, 1, 16);
        runStarted();
        assertTrue(service.isPaused());
        choose(screen, 0, 14);
        runStarted();
        assertEquals("Tone E", text(screen, R.id.track_title));
        choose(screen, 0, 17);
        runStarted();
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackStillPreparingPlaysAfterTheScreenIsRecreatedAndAPauseWhilePreparingHolds() {
        // A 1000 ms preparation delay keeps the tapped track in Preparing while the activity is
        // recreated.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 1000));
        ActivityController<Audio541642> controller = host.open(Audio541642.class);
        tapRow(controller.get(), 0);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        controller.recreate();
        // Once preparation finishes, the service is playing and the recreated screen shows pause,
        // so the new activity learns the state without another tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.isPlaying());
        assertTrue(shown(controller.get(), R.id.pause));

        tapRow(controller.get(), 1);
        // The pause comes while row 1 is still preparing. After the second of preparation, the
        // service must still be paused, not playing.
        click(controller.get(), R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.isPaused());
        assertTrue(shown(controller.get(), R.id.play));
    }

    @Test
    public void downloadAutoPlayLoadsThePlaylistItDoesNotHold() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The playlist is built from the first screen's resources under this key and saved to a
        // JSON file. That gives the load intent something to read back.
        builder.key = "Audio541642/playlist_0";
        Playlist saved = builder.fromResources(app, R.array.Audio541642_track_files, R.array.Audio541642_track_titles,
                R.array.Audio541642_track_descriptions, R.array.Audio541642_track_types).build();
        new Playlist.PlaylistFileStore(saved).save(app, "Audio541642_playlist.json");

        // The autoplay intent names track 1 and the saved playlist's id, and carries a
        // PendingIntent for loading the playlist. The service does not hold that playlist, so it
        // starts the load intent, which is captured next.
        Intent autoPlay = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.miritix.petertosh.extra.TRACK_INDEX", 1)
                .putExtra("com.miritix.petertosh.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.miritix.petertosh.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio541642_PlaylistManager.createLoadIntent(app, "Audio541642_playlist.json"), 0));
        service.onStartCommand(autoPlay, 0, 1);
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio541642_PlaylistManager.getActionPrefix() + "action.LOAD", load.getAction());

        // A loaded playlist whose id is "another" does not match the one being waited for, so no
        // track is set.
        AudioService.onPlaylistLoaded(new Playlist("another", "", Collections.singletonList(saved.itemAt(0))));
        idle();
        assertFalse("another playlist is not the one waited for", service.hasTrack());

        // Handling the captured load intent loads the saved list. The service then plays its index
        // 1, Tone C.
        Robolectric.buildService(Audio541642_PlaylistManager.class).create().get().onHandleIntent(load);
        idle();
        assertTrue(service.getPlaylist().isSamePlaylist(saved));
        assertEquals("Tone C", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void anAutoPlayWaitingForItsPlaylistPlaysFromItOnceExpanded() {
        String extra = "com.miritix.petertosh.PlaylistManager.extra.";
        // Every screen expands from the first screen's arrays, so both passes expect two tracks
        // with Tone C at index 1. The FILENAME extra is empty.
        Intent expand = new Intent().putExtra(extra + "FILES_RES_ID", R.array.Audio541642_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio541642_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio541642_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio541642_track_types)
                .putExtra(extra + "FILENAME", "");
        for (String screen : new String[]{"Audio541642", "Audio541658"}) {
            // Before expansion the list holds one entry, the remote list that stands for its tracks.
            Playlist seed = new Playlist(screen, "", Collections.singletonList(
                    new AudioItem("http://127.0.0.1/list.m3u", "Web list", "", AudioItem.Source.PLAYLIST)));
            // The playlist id is the screen name, the same id the seed playlist uses. Index 1 does
            // not exist in the one-entry seed, so playing has to wait for the expanded list.
            service.onStartCommand(new Intent(service.getPlayAction())
                    .putExtra("com.miritix.petertosh.extra.TRACK_INDEX", 1)
                    .putExtra("com.miritix.petertosh.extra.PLAYLIST_ID", screen), 0, 1);
            expand.setAction("com.miritix.petertosh." + screen + ".PlaylistManager.action.EXPAND");
            if (screen.equals("Audio541642")) {
                Audio541642_PlaylistManager.setCurrentPlaylist(seed);
                Robolectric.buildService(Audio541642_PlaylistManager.class).create().get().onHandleIntent(expand);
            } else {
                Audio541658_PlaylistManager.setCurrentPlaylist(seed);
                Robolectric.buildService(Audio541658_PlaylistManager.class).create().get().onHandleIntent(expand);
            }
            idle();
            assertEquals(screen, 2, service.getPlaylist().size());
            assertEquals("Tone C", service.getCurrentItem().title);
        }
        // The managers' current playlists are static, so they are cleared to keep the seeds out of
        // later tests.
        Audio541642_PlaylistManager.setCurrentPlaylist(null);
        Audio541658_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void aDownloadedFileIsPlayedBeforeItsUrl() throws Exception {
        String uri = "remote/song.mp3";
        File file = new File(app.getCacheDir(), "song.mp3");
        // The cache map marks the URI as cached under the file name song.mp3. The static directory
        // is pointed at the cache dir, so the file is looked for there until finally restores the
        // old directory and removes the map.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setCached(uri, true);
        map.setFileName(uri, file.getName());
        String directory = AudioCacheMap.directory;
        AudioCacheMap.directory = file.getParent();
        AudioCacheService.putMap("PlaybackTest_cache.dat", map);
        try {
            service.setPlaylist(new Playlist("cached", "", Collections.singletonList(
                    new AudioItem(uri, "Song", "", AudioItem.Source.FILE))));
            Intent play = new Intent(service.getPlayAction()).putExtra("com.miritix.petertosh.extra.TRACK_INDEX", 0);
            service.onStartCommand(play, 0, 1);
            idle();
            // The file does not exist yet, so the service streams the track from its URI.
            assertTrue("without its file the track streams from its URL", service.isStreaming());

            // Once the file exists, the same play intent plays it locally, so isStreaming turns
            // false while the track plays.
            assertTrue(file.createNewFile());
            service.onStartCommand(play, 0, 1);
            idle();
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.putMap("PlaybackTest_cache.dat", null);
            AudioCacheMap.directory = directory;
        }
    }
}
