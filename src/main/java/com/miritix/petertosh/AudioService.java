/*
 * Screens bind through LocalBinder to read state and hand over a playlist, and they send start
 * intents for the transport actions. play creates a fresh MediaPlayer for each track and prepares
 * it asynchronously; onPrepared then starts it or leaves it paused, onCompletion advances the
 * playlist, and errors go through fail. Every state change passes through setState, which mirrors
 * it into the playlist and broadcasts it. A PLAY for a playlist the service does not hold waits
 * until a playlist manager reports that playlist through the static hooks.
 */
package com.miritix.petertosh;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * The playback service: plays the tracks of the playlist a screen hands it with MediaPlayer
 * (assets from the playlist's folder, cached files before their URL), answers the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT actions, and tells the screens its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.miritix.petertosh.audio.action.";
    private static final String EXTRA = "com.miritix.petertosh.extra.";
    private static final String BROADCAST = "com.miritix.petertosh.broadcast.";

    /** The running service, for the playlist managers' static hooks; null when none runs. */
    private static volatile AudioService runningService;

    /** Position in milliseconds the next track starts from; the screens reset it to 0. */
    public int trackIndex;

    /**
     * Whether an autoplay waiting for its playlist (pendingPlaylistId) still plays once that playlist
     * is loaded. A screen that hands over its playlist or acts on a track clears it (setShouldPlay),
     * so the wait starts nothing of its own; the track that plays is left as it is.
     */
    private boolean shouldPlay;

    /** Pause came while the track was preparing: it stays paused once ready. */
    private boolean pauseWhenPrepared;

    /**
     * Set by setPlaylist or by onPlaylistLoaded; play, PREVIOUS and NEXT do nothing while it is
     * null.
     */
    private Playlist playlist;
    /**
     * The track the player holds; it is null after stop or fail, which is what hasTrack reports.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration and seek read
     * the player only while it is set.
     */
    private boolean prepared;
    /**
     * Set when the data source is the item's URL rather than a cached file or an asset; reset in
     * releasePlayer.
     */
    private boolean streaming;

    /** An autoplay waiting for its playlist to be loaded (see onStartCommand). */
    private String pendingPlaylistId;
    /**
     * The index sent with the waiting PLAY; -1 plays the loaded playlist's current track.
     */
    private int pendingTrackIndex;

    private LocalBroadcastManager broadcaster;

    /**
     * Called by a playlist manager (on its worker thread) with a playlist loaded from its file. An
     * autoplay waiting for that playlist now plays its track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The field is read once, and the check is posted to the main thread, where onStartCommand
        // also changes these fields.
        final AudioService service = runningService;
        if (service != null && loaded != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Plays only if the autoplay is still wanted and the id matches; clearing
                    // pendingPlaylistId makes a second report of the same playlist do nothing.
                    // Example: a PLAY for playlist p at index 3 arrives while q is held; once p
                    // loads, the service takes p and plays index 3.
                    if (service.shouldPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager (on its worker thread) with the playlist it expanded: as after a
     * load, an autoplay waiting for that playlist now plays its track.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Lets the static hooks reach this instance; onDestroy clears the field only if no newer
        // instance has taken its place.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // A missing index arrives as -1, which play turns into the current track.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Without a playlist id, or with the id of the playlist already held, the track plays
            // at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The autoplay after a download names a playlist this service does not hold: its
                // manager loads it, and onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                shouldPlay = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                // Without a load intent, the wait lasts until some manager reports that playlist.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load clears the wait, so no later report of that playlist
                        // starts playback.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // PREVIOUS and NEXT first move the playlist's index and then play whatever index
                // it ends on.
                playlist.previous();
                play(playlist.currentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // The result of the MANUAL advance is not checked, so the track at the resulting
                // index plays either way.
                playlist.advance(Playlist.AdvanceSource.MANUAL);
                play(playlist.currentIndex());
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Each action string is the prefix plus the verb, and start intents must use these exact
     * strings to be recognised.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist without touching the track that plays. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setShouldPlay(boolean shouldPlay) {
        this.shouldPlay = shouldPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track plays from its URL, not from the app or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track, or the error text when it could not be played. */
    public String getCurrentTitle() {
        return nowPlayingText;
    }

    /** Milliseconds, or -1 when no track is ready. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when no track is ready. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek before the track is ready is dropped, and POSITION_CHANGED is sent only for seeks
        // that reach the player.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Plays the track at index, or the playlist's current one (else the first) for a negative
     * index. The paused track resumes where it stopped.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // A negative index takes the current one; if that is also negative, as with -1 for
            // none, the first track (index 0) plays.
            index = Math.max(playlist.currentIndex(), 0);
        }
        AudioItem item = playlist.itemAt(index);
        // An index past the playlist leaves everything unchanged, including the playlist's index.
        if (item == null) {
            return;
        }
        // The index is stored before the resume check, so the playlist points at this track on
        // both paths.
        playlist.setCurrentIndex(index);
        // Resuming needs a prepared player in the Paused state holding the same source and uri; it
        // continues from its position without creating a new player.
        if (prepared && state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // The old player is released first, which also clears prepared and streaming for the new
        // track.
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title;
        // A pause requested while an earlier track was preparing must not carry over to this one.
        pauseWhenPrepared = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are opened under the playlist's folder: folder music and uri a.mp3 give
                // music/a.mp3.
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                String cachedPath = AudioCacheService.getCachedFilePath(item.uri);
                // The cached path is used only if the file exists, so an index entry whose file is
                // gone falls back to the URL.
                if (cachedPath != null && new File(cachedPath).exists()) {
                    player.setDataSource(cachedPath);
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
            player.prepareAsync();
        } catch (Exception e) {
            // setDataSource throws IOException, IllegalArgumentException or SecurityException
            // for a source it cannot open.
            fail();
            return;
        }
        // Screens hear about the new track and its title before the state turns to Preparing.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(text);
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        // Only a playing track is paused at once; a preparing track is marked to stay paused, and
        // Paused or Stopped ignore the call.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        // Clearing shouldPlay cancels any autoplay still waiting for its playlist.
        shouldPlay = false;
        setState(PlaybackState.Stopped);
        // A screen still bound keeps the service alive until it unbinds.
        stopSelf();
    }

    /** The current track cannot be played: the bar shows the error text in place of its title. */
    private void fail() {
        // The message is built first because it needs the title of currentItem, which is cleared
        // below; the service keeps running and the playlist stays.
        String message = getString(R.string.error_unable_to_play, currentItem.title);
        releasePlayer();
        currentItem = null;
        nowPlayingText = message;
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        // Works with no player too; the flags are reset either way.
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, updated on every change.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (trackIndex > 0) {
            // trackIndex applies to one prepare only and is then reset to 0, so the next track
            // starts at its beginning; a value of 30000 seeks 30 seconds in, once.
            player.seekTo(trackIndex);
        }
        trackIndex = 0;
        if (!pauseWhenPrepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** The next track follows the playlist's order and repeat mode; at the end playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With no playlist, or when advance reports false, stop clears the track and stops the
        // service.
        if (playlist != null && playlist.advance(Playlist.AdvanceSource.AUTOMATIC)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (currentItem != null) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards; with no current item nothing else happens.
        return true;
    }
}
