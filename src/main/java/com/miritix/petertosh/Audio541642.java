package com.miritix.petertosh;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for every control button and is passed to
 * PlaylistAdapter as the context, the context-menu listener and the item-click listener, so row
 * taps land in onItemClick and row menus in onCreateContextMenu and onContextItemSelected.
 */
@SuppressWarnings("unused")
public class Audio541642 extends AndromoActivity implements View.OnClickListener,
                                PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Listens to the audio service's local broadcasts. It is registered in onStart and
     * unregistered in onStop, so it updates the screen only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this screen's playlist, so
            // state, position or error text belonging to another playlist never reaches these
            // controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.miritix.petertosh.broadcast.STATE_CHANGED".equals(action)) {

                final String stateString = intent.getStringExtra("com.miritix.petertosh.extra.STATE");
                // The extra carries an enum constant name; Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException if the
                // extra is missing.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {

                    // A track being prepared has no position yet, so the bar and the elapsed label
                    // restart at zero while the title already shows the incoming track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi re-reads duration and position from the service and
                        // starts the one-second progress poll, which Preparing does not do.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the blinker toggles the elapsed-time label on and off;
                        // stopBlinking ends this and forces the label visible again.
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving before
                        // refreshPlaybackUi runs again has to look it up here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // After a stop, the title is blanked only when it shows something other
                        // than the no-track placeholder, so the placeholder itself stays on
                        // screen.
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the whole list so each row reflects the new playback
                // state; recyclerView is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.miritix.petertosh.broadcast.POSITION_CHANGED".equals(action)) {

                // seekBar is null between onStop and the next refreshPlaybackUi, and position
                // updates in that window are ignored. The position uses the same units as
                // getDuration, which refreshPlaybackUi passes to setMax.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.miritix.petertosh.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.miritix.petertosh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.miritix.petertosh.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track placeholder. Non-empty text is replaced
                // by a blank when the service is stopped and a real title is showing, which
                // matches the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.miritix.petertosh.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.miritix.petertosh.broadcast.ERROR".equals(action)) {

                final String errorMessage = intent.getStringExtra("com.miritix.petertosh.extra.ERROR_MESSAGE");

                // A null message leaves the current title in place; otherwise the error text takes
                // over the title slot and statusText.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The refresh menu item may not exist yet, for example when expansion starts from onCreate.
     * startProgressWhenReady then stays true; onCreateOptionsMenu calls this again once the item is
     * found; when the item exists the flag ends false because nothing is left pending.
     */
    private void showRefreshSpinner() {
        boolean deferStart = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            deferStart = false;
        }
        startProgressWhenReady = deferStart;
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAgeMillis is passed through
     * unchanged: 0 from onCreate while a track-info lookup is showing or pending, DAY_IN_MILLIS
     * otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {

        final Intent intent = new Intent("com.miritix.petertosh.Audio541642.PlaylistManager.action.LOAD", null,
                                                Audio541642.this,
                                                Audio541642_PlaylistManager.class);

        // The same file name is used by savePlaylist, expandPlaylist and the load intent built for
        // the download-and-play menu entry, so all of them read and write one file.
        intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.FILENAME", "Audio541642_playlist.json");
        intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and, for the ringtone type only, that the device
     * has a phone. The first failure shows a toast and returns. A passing item, its playlist
     * folder and the type go to SetRingtoneService. ringtoneType must be one of the three
     * RingtoneManager types, because getRingtoneTypeName throws for any other value.
     */
    private void setAsRingtone(int index, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex rejects out-of-range values, including -1, the reset value of
        // pendingPermissionTrack; those cases show the could-not-get-item toast.
        final AudioItem item = playlist.isValidIndex(index) ? playlist.itemAt(index) : null;

        if (item == null) {

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;

        } else if (item.source.isLive()) {

            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;

        } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.miritix.petertosh.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.miritix.petertosh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.miritix.petertosh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * option is a context-menu option code (1 ringtone, 2 notification, 3 alarm), not a
     * RingtoneManager type. The code and the track index are kept in pendingRequestCode and
     * pendingPermissionTrack while any dialog or permission prompt is open, and every exit path
     * resets both to -1.
     */
    private void setRingtoneWithPermission(int option, int trackIndex) {

        // The request is stored before any prompt because both the rationale dialog and the system
        // permission prompt answer asynchronously, and their callbacks read it back from these
        // fields.
        pendingRequestCode = option;
        pendingPermissionTrack = trackIndex;

        // The sound is set directly only when WRITE_EXTERNAL_STORAGE is already granted; otherwise
        // this call ends after showing a prompt and the work resumes in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Android returns true here after the user has denied the permission once without
            // choosing not to be asked again, so an explanation dialog comes before the system
            // prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The option code doubles as the request code, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for. pendingRequestCode is read when the button
                                        // is pressed, not when the dialog is built.
                                        ActivityCompat.requestPermissions(Audio541642.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                    // The negative button and any other button value fall through
                                    // together, and both drop the pending request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {

                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                // Returning here leaves the pending fields set until the dialog's button or cancel
                // callback resolves them.
                return;

            } else {

                // The option code is also the request code, so onRequestPermissionsResult can
                // choose the sound type from requestCode alone.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, option);
                return;
            }
        }

        // Permission is already held, so this maps the menu option code to the matching
        // RingtoneManager type; an unknown code does nothing.
        switch (option) {
            case RINGTONE_CONTEXT_OPTION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_CONTEXT_OPTION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_CONTEXT_OPTION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Reached only on the direct path, once the sound has been requested, so nothing is left
        // pending.
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * First step of the ringtone flow when settings cannot be written; option is the same
     * context-menu option code as in setRingtoneWithPermission. The user is sent to the
     * system screen, and onActivityResult picks the request up again from the pending fields.
     */
    private void requestWriteSettingsPermission(int option, int trackIndex) {

        // The same pending fields are reused so onActivityResult can resume the request after the
        // user returns from the system settings screen.
        pendingRequestCode = option;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package data URI opens the system write-settings screen on
                                // this application's own entry instead of a list of all apps.
                                intent.setData(Uri.parse("package:com.miritix.petertosh"));

                                // REQUEST_WRITE_SETTINGS (50) brings the result to
                                // onActivityResult. That value is separate from the option codes 1
                                // to 3, which travel as permission request codes instead.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                            default:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 are the option codes passed from setRingtoneWithPermission; any other code
        // goes to super. An empty grantResults array, which Android delivers when the prompt is
        // interrupted, counts as not granted.
        switch (requestCode) {

            case RINGTONE_CONTEXT_OPTION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionTrack holds the list index stored by
                    // setRingtoneWithPermission before the prompt was shown.
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_CONTEXT_OPTION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_CONTEXT_OPTION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whether or not permission was granted, so a later result
        // cannot replay it.
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Acts only when both the blinker and the label exist. The label is forced visible because the
     * blinker may have stopped on its invisible phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String time) {
        // The view is looked up on first use; unlike titleView and seekBar, this reference is not
        // cleared in onStop.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText records the title even when the view is not found. It is saved in
     * onSaveInstanceState and compared against the no-track placeholder in several places.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        // onStop and playTrack clear titleView, so the next call here finds the view again in the
        // current layout.
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void refreshPlaybackUi() {

        // The seek bar is looked up on every call because onStop clears it. Callers include
        // onStart, the service connection, the Playing broadcast, the playlist-loaded broadcast
        // and playTrack.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a connected service, or while the service plays another playlist, the
            // controls are reset to an idle state: bar disabled and at zero, both times 0:00,
            // no-track title, no blinking.
            if (audioService == null || !isPlayingThisPlaylist()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {

                // Bar range and position use the service's duration and position directly. For
                // example, a duration of 200 and a position of 50 draw the bar a quarter full.
                seekBar.setMax(audioService.getDuration());

                // The service title replaces the current one only when nothing or the placeholder
                // is shown, so an error message or broadcast text already in the title slot is
                // kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                final int seekPos = audioService.getPosition();
                String currentTimeString;
                // The service reports -1 when no position is known; the bar then restarts at 0 and
                // the label reads 0:00.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    currentTimeString = TimeFormat.format(seekPos);
                } else {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                setCurrentTime(currentTimeString);

                final int duration = audioService.getDuration();
                // An unknown duration (-1) is also shown as 0:00 rather than formatted.
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the poll that reposts itself every 1000 ms for as long as the service
                    // reports that it is playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {

                seekBar.setProgress(0);
            }

            // A new listener is installed on each refresh. Only user drags seek, and only when
            // this playlist is the one playing; the elapsed label follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The final button state comes from the service, whatever state the reset branches
            // above left behind.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Binding to the cache service runs three steps: merging entries from the shared cache file,
     * switching to this screen's own cache file, and then starting CacheSyncTask against the
     * merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder is cast to LocalBinder, which throws ClassCastException if the service
            // returns another binder type; the service instance is read from its serviceReference.
            LocalBinder binder = (LocalBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // CACHE_FILE_NAME_ALT ("audio_cache.dat") is merged in before CACHE_FILE_NAME
            // ("Audio541642_cache.dat") becomes the current file.
            audioCacheService.loadAndMerge(CACHE_FILE_NAME_ALT);
            audioCacheService.setCurrentFile(CACHE_FILE_NAME);

            cacheTask = new CacheSyncTask();
            // owner must be set before execute because doInBackground reads the activity's
            // playlist and services through it on the background thread.
            cacheTask.owner = Audio541642.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {

            LocalBinder binder =
                    (LocalBinder)service;
            // The service instance comes from the binder's serviceReference, and every method
            // below depends on this field being set.
            audioService = (AudioService)binder.serviceReference.get();

            serviceBound = true;

            // The UI can now show the service's real state instead of the idle state that onStart
            // drew before the connection existed.
            refreshPlaybackUi();

            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // Reconciles the two playlists. A service with no tracks receives this screen's
            // playlist. A service already on the same playlist has its instance adopted here and
            // passed to the adapter, so the screen and the service share one current index and one
            // state. A service on another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setShouldPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setShouldPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested through the AutoPlayTrack extra is started here when the list
                // was built before the service connected; the field is reset to -1 so it plays
                // only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the stored preferences, falling back to the playlist and
            // then to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared. bindRequested stays true, so onStart does not bind a
            // second time while onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Marks the row as current, then checks through the adapter that the row holds an item. The
     * playlist is handed to the service and a play intent carries TRACK_INDEX. A first play binds
     * the service, and later plays refresh the UI instead. Without an adapter item, or without a
     * connected service, nothing is sent.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            // The current index changes even when the adapter lookup below finds no item and the
            // method returns early.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setShouldPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.miritix.petertosh.extra.TRACK_INDEX", index);

            startService(intent);

            // The title view is dropped so setTrackTitle looks it up again on its next call.
            titleView = null;

            if (!serviceBound) {
                // Setting bindRequested before bindService keeps onStart from binding again while
                // this request is still connecting.
                bindRequested = true;

                bindService(intent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }

    }

    /**
     * Polls the service for the position once a second. It reposts itself only while the service
     * reports playing and seekBar is non-null, so a pause, a stop or onStop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

        }
    };

    private void updatePlayPauseButtons(boolean playing) {

        // The pause button shows only when playback is running on this screen's playlist;
        // otherwise the play button shows. For example, playing=true while the service plays
        // another playlist still shows the play button.
        boolean isPlayingThis = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Background reconciliation of cache entries for every track in the playlist. It checks cached
     * files on disk, starts queued downloads when the network is up, and copies the service's
     * playing, streaming or paused state onto the current track's entry. doInBackground returns a
     * Boolean that says whether anything changed, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio541642 owner;

        @Override
        protected Object doInBackground(Object[] objects) {

            // This stays false when no entry changes, and also when the playlist or the cache
            // service is missing, so onPostExecute then skips the list refresh.
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Read once per run. The cache flag is the first term of every file check below, so
                // when the cache can't be used a cached file is treated as absent.
                boolean cacheUsable = NetworkState.canUseCache();
                boolean networkAvailable = NetworkState.isAvailable();

                // With a service, the loop also starts queued downloads and syncs playback
                // statuses; without one, it only checks files on disk.
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // AudioItem.empty() gives the matches call an item to compare when another
                    // playlist is playing; isCurrentItem is acted on only together with
                    // playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled before each track, so onStop's cancel ends it
                    // between items.
                    for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.itemAt(i);
                        if (item != null) {
                            String itemId = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (owner.audioCacheService.hasItem(itemId)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemId);
                                // An entry marked to keep whose file is missing, or whose cache
                                // cannot be used, has its flag cleared. An entry with a file still
                                // present is left unchanged and does not count as a change.
                                if (cacheItem.keep) {
                                    boolean fileExists = cacheUsable &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(itemId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = cacheUsable &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(itemId, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemId, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A queued entry starts downloading only while the network is up
                                // and the track is cacheable and not a live stream.
                                if (networkAvailable && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // An entry marked playing or streaming that is not the
                                    // service's current item on this playlist is set back to
                                    // STOPPED.
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setItemStatus(itemId, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs outside the hasItem check, so the current track gets a
                            // STREAMING, PLAYING or PAUSED status even if it had no cache entry
                            // before.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(itemId, CacheItem.Status.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemId, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(itemId, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service, only the on-disk checks run, with the same
                    // rules as above.
                    for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.itemAt(i);
                        if (item != null) {
                            String itemId = item.uri;
                            if (owner.audioCacheService.hasItem(itemId)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemId);
                                if (cacheItem.keep) {
                                    boolean fileExists = cacheUsable &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        // A kept file that still exists is skipped before changed
                                        // is set, so it alone does not trigger a list refresh.
                                        continue;
                                    } else {
                                        owner.audioCacheService.setItemFlag(itemId, false);
                                    }
                                    changed = true;
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = cacheUsable &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(itemId, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemId, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {

            // The result is the Boolean autoboxed by doInBackground.
            Boolean changed = (Boolean)result;

            if (!isCancelled()) {
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Always clears startProgressWhenReady, so a later onCreateOptionsMenu does not restart the
     * spinner.
     */
    private void hideRefreshSpinner() {
        // Without a menu item there is nothing to collapse.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.miritix.petertosh.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.miritix.petertosh.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's answers to the LOAD, EXPAND and SAVE requests sent from this
     * activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.miritix.petertosh.Audio541642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The check runs before the playlist field is replaced, so it compares the service
                // against the old playlist. A service with no playlist also counts as playing the
                // current one.
                boolean playingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The user's stored shuffle and repeat choices are read first and copied onto the
                // loaded playlist, replacing whatever modes it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is read from the manager's static holder, not from the
                // intent; a null result leaves the screen as it was.
                Playlist currentPlaylist = Audio541642_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // savePlaylist makes this instance the manager's current playlist and asks for
                    // a SAVE to the same JSON file.
                    savePlaylist();
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();
                    // After reloading, a pause on this playlist restarts the blinking elapsed
                    // label.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }

            } else if ("com.miritix.petertosh.Audio541642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Nothing could be loaded, so the playlist is built again from resources;
                // expandPlaylist also shows the refresh spinner.
                expandPlaylist();

            } else if ("com.miritix.petertosh.Audio541642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // This handles the same handover as PLAYLIST_LOADED, but skips the save because
                // expandPlaylist already requested SAVE_AFTER_EXPANDING, and it does not refresh
                // the playback UI.
                boolean playingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio541642_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner is hidden even when no expanded playlist was available.
                Audio541642.this.hideRefreshSpinner();

            } else if ("com.miritix.petertosh.Audio541642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.miritix.petertosh.Audio541642.PlaylistManager.broadcast.ERROR".equals(action)) {

                final String status = intent.getStringExtra("com.miritix.petertosh.PlaylistManager.extra.STATUS");

                if (status != null) {

                    // valueOf throws IllegalArgumentException if the extra is not the name of a
                    // PlaylistManagerStatus constant.
                    PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(status);

                    switch (playlistStatus) {

                        // A failed expansion hides the refresh spinner so it does not keep
                        // spinning; every other status is ignored.
                        case ERROR_EXPANDING:
                            Audio541642.this.hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and playback state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // A service without a playlist simply receives the new one at the end.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Both callers assign playlist to newPlaylist before calling, so the service
                // playlist is compared with the new one. When they are equal, the index search is
                // skipped.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing a different playlist keeps it, and the new playlist is
                        // not handed over.
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is searched in the new playlist, first as
                    // an item and then by URI. For example, with the service index at -1 while
                    // item X plays, X found at 5 in the new playlist makes 5 current. If nothing
                    // matches, the index stays -1 and isValidIndex stops it from being applied.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so later screens see
                // the same state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * These three codes have three roles at once: context-menu group ids, runtime-permission
     * request codes, and the cases switched on in setRingtoneWithPermission and
     * onRequestPermissionsResult. Changing one value means changing all three uses together.
     */
    private static final int RINGTONE_CONTEXT_OPTION = 1;
    private static final int NOTIFICATION_CONTEXT_OPTION = 2;
    private static final int ALARM_CONTEXT_OPTION = 3;

    /**
     * Shuffle and repeat are stored in this private file as enum constant names, under the key
     * strings given here; they are read back with valueOf.
     */
    private static final String AUDIO_PREFERENCES = "com.miritix.petertosh.AudioActivity";
    private static final String SHUFFLE_PREFERENCE = "PLAYLIST_MODE";
    private static final String REPEAT_PREFERENCE = "REPEAT_MODE";

    /**
     * Assigned in onCreate, and used without null checks by receivers, playTrack and the button
     * handlers.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound is true only between onServiceConnected and the next disconnect or onStop;
     * bindRequested is true from the bindService call until onStop, and it blocks duplicate binds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set from the result of bindService rather than on connection, so onStop also unbinds a
     * request that has not connected yet.
     */
    private boolean cacheBound;

    private boolean autoPlayPending;
    /**
     * The list position to start automatically, taken from the AutoPlayTrack intent extra; -1
     * means none, and it is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Records a spinner start that could not happen yet because the refresh menu item did not
     * exist; it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Cached views are looked up lazily; onStop clears titleView and seekBar, so those two are
     * found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * After syncing, this may be the same instance the service holds, so changes to its index or
     * modes reach the service as well.
     */
    private Playlist playlist;

    /**
     * These flags decide which context-menu entries are added and whether their selections are
     * acted on; shareAsAction puts share on the toolbar instead of the overflow menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    private static boolean firstRun = true;

    /**
     * Each tick flips the elapsed-time label between visible and invisible. It is started on pause
     * and stopped through stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    private Audio541642.CacheSyncTask cacheTask;

    /**
     * Compared by isNewFailedUrl before a live-stream info lookup, and saved and restored under
     * the key LastBad7Html.
     */
    volatile String lastFailedUrl;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retained;
    /**
     * Chooses between the managed playlist, which is loaded, expanded and saved through the
     * playlist manager, and one built directly from resources; it is restored from saved state.
     */
    private boolean playlistExpandable;

    private static final String CACHE_FILE_NAME = "Audio541642_cache.dat";
    private static final String CACHE_FILE_NAME_ALT = "audio_cache.dat";

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 in both fields means no ringtone request is waiting for a dialog, a permission prompt or
     * the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;

    /**
     * The text last sent to the title view, also compared against the no-track string to decide
     * whether a real title is showing.
     */
    private String statusText;

    /**
     * The track-info dialog contents. showTrackInfo fills them, onPrepareDialog renders them, and
     * they survive recreation through the saved state; showingTrackInfo is true while the dialog
     * is open.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;
    int trackInfoScrollY;

    /**
     * trackInfoView is the dialog layout inflated in onCreateDialog. pendingItem is the item whose
     * info is being fetched, saved as GettingTrackInfo. infoTask is the running lookup, cancelled
     * from the progress dialog or onDestroy.
     */
    private View trackInfoView;
    AudioItem pendingItem;
    InfoTask infoTask;

    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;

    /**
     * One Toast is reused, with its text replaced for each message, rather than a new one made per
     * call.
     */
    private Toast toast = null;

    /**
     * Both tints start as mostly transparent-alpha white (alpha 0xdf, 223 of 255) until applyTheme
     * derives them from the toolbar theme or a supplied tint.
     */
    private int normalTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is null while unregistered; onStart registers only those that are null, and
     * onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheController cacheBinding;
    private AudioCacheService audioCacheService;

    /**
     * -1 until onCreate resolves it; used for the fallback share text.
     */
    int appLabelRes = -1;

    /**
     * Null until the service connects, and set back to null in onDestroy.
     */
    private AudioService audioService;

    /**
     * Created with the activity on the main thread, so posted runnables touch views on that
     * thread.
     */
    final Handler handler = new Handler();

    private int displayRotation = -1;

    private boolean isPhoneAvailable() {
        // A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE, a
        // device without a voice radio, counts as no phone.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {

        int resourceId = 0;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.miritix.petertosh.Audio541642.PlaylistManager.action.SAVE", null,
                                                Audio541642.this,
                                                Audio541642_PlaylistManager.class);

        intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.FILENAME",
                "Audio541642_playlist.json");

        // The playlist reaches the manager through its static holder rather than the intent, so
        // the holder is set before the service starts.
        Audio541642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {

        Intent intent = new Intent("com.miritix.petertosh.Audio541642.PlaylistManager.action.EXPAND", null,
                                                getApplicationContext(),
                                                Audio541642_PlaylistManager.class);

        // An empty playlist skeleton with the same key as the one built in onCreate and the stored
        // modes goes into the manager's holder. The intent carries the resource array ids for
        // files, titles, descriptions and types.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio541642/playlist_0";
        builder.expandType = Playlist.ExpandType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.ownerClass = getClass().getName();
        Audio541642_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio541642_track_files);
        intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio541642_track_titles);
        intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio541642_track_descriptions);
        intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio541642_track_types);

        intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.FILENAME",
                "Audio541642_playlist.json");

        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.miritix.petertosh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts now, or waits through startProgressWhenReady until the menu exists.
        showRefreshSpinner();
    }

    @Override
    public final void onItemClick(int position) {

        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0)
            return;

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. Pending autoplay runs only when the service is stopped, or paused
     * on another playlist.
     */
    private void refreshList() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the context, as the context-menu listener and as the
            // item-click listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio541642));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored after the adapter is set, so the rows it points at
        // exist.
        restoreScrollPosition();

        // Without a connected service, pending autoplay waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist. For example, AutoPlayTrack=2 with the service stopped calls playTrack(2).
            // The field returns to -1 even when the check fails.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                boolean stopped = audioService.isStopped();

                if (stopped || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                if (stopped || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so autoPlayPending is left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Stored preferences come first, with SEQUENTIAL as the default when the key is missing.
        // The playlist, the service and then SEQUENTIAL are used only when no preferences object
        // is returned.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The same order as getShuffleMode, with OFF as the stored and final default.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String mode = sp.getString(SHUFFLE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // constant name, so renaming a constant breaks existing stored values.
            return Playlist.ShuffleMode.valueOf(mode);
        }
        return null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String mode = sp.getString(REPEAT_PREFERENCE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(mode);
        }
        return null;
    }

    private void restoreScrollPosition() {
        // getPreferences uses this activity's own preferences file, separate from the shared
        // AUDIO_PREFERENCES file. listIndex defaults to the top row, 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager == null)
            return;
        // The first fully visible row is saved, or 0 when none is fully visible. The playlist's
        // state name and current index are stored as well, and commit writes synchronously.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION)
            position = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The check used throughout to decide whether the service's state belongs to this screen;
        // it is false whenever either side is null.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needed before onStart registers the local receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio541642_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout;
            // onToolbarSwatchReady looks the control bar up by that id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button routes to onClick, which tells them apart by view id; a button
        // missing from the layout is skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view must exist in the layout; it is used without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getResourceId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info dialog, the spinner and the refresh flags after recreation; the
        // keys must match onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before the service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, this instance chooses how to get the playlist. When it is
        // still loading or expanding for an earlier instance, the result arrives through the
        // receiver registered in onStart, and only the spinner is restored here.
        if (!Audio541642_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio541642_track_types, R.array.Audio541642_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // A pending or visible track-info lookup forces a max age of 0; otherwise saved
                // playlists up to a day old (86,400,000 ms) are requested.
                long maxAge = showingTrackInfo || gettingTrackInfo ?
                        0 :
                        DateUtils.DAY_IN_MILLIS;

                loadPlaylist(maxAge);

            } else {

                // A playlist that cannot be expanded is built straight from the resource arrays
                // and shown without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio541642/playlist_0";
                builder = builder.fromResources(this,
                                        R.array.Audio541642_track_files,
                                        R.array.Audio541642_track_titles,
                                        R.array.Audio541642_track_descriptions,
                                        R.array.Audio541642_track_types);
                builder.expandType = Playlist.ExpandType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {

            // After recreation these flags come from the saved bundle instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio541642_track_types, R.array.Audio541642_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio541642_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.load(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to take the tint from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Managed dialogs, created once per id by showDialog and rebuilt only after removeDialog.
        switch (id) {

            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing by OK or by cancel clears the flag, so the dialog is not
                            // reshown after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_GET_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup, forgets the item and
                        // removes the dialog so the next request builds a fresh one; with no task
                        // running, the cancel does nothing here.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Each of the five sections hides its heading, divider and text when its value is null
            // or empty; the title falls back to the no-title string instead.
            if (showingTrackInfo) {

                if (trackInfoView != null) {

                    TextView textView;
                    View heading, line;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    trackInfoView
                                            .findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posting the scroll lets it run after layout, restoring the
                                // position saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {

            // Starts the lookup for pendingItem. Live streams use LoadTask, assets use
            // AssetInfoTask on a file descriptor, and other tracks use StreamInfoTask; each
            // finishes through the static helpers below.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams fetch their info with LoadTask only when the URL differs from
                // lastFailedUrl; otherwise an empty TrackInfo is shown at once.
                if (item.source.isLive()) {
                    if (isNewFailedUrl(item.uri)) {
                        pendingItem = item;
                        LoadTask.LoadCallback infoCallback = new Audio541642$16(this, item);

                        LoadTask task = new LoadTask(infoCallback);

                        infoTask = task;

                        task.execute(item.uri);

                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    ExpandCallback infoCallback = new Audio541642$17(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                        infoTask = assetInfoTask;
                        try {
                            // Asset paths get the playlist folder as a prefix. For example, folder
                            // music and uri a.mp3 open music/a.mp3, while a null or empty folder
                            // opens a.mp3.
                            String assetFile = item.uri;
                            String folderPrefix = playlist.folder;
                            if (folderPrefix != null && !"".equals(folderPrefix)) {
                                assetFile = folderPrefix + "/" + assetFile;
                            }
                            assetInfoTask.execute(getAssets().openFd(assetFile));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and two
                            // runnables are posted; the second restores the playing title, or the
                            // placeholder when this playlist is not playing.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio541642$19(this));
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isPlayingThisPlaylist()) {
                                            if (audioService != null) {
                                                Audio541642.this.setTrackTitle(audioService.getCurrentTitle());
                                            }
                                        } else {
                                            Audio541642.this.setTrackTitle(getString(R.string.no_track));
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no item to look up, only the title is reset to the placeholder.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio541642.this.setTrackTitle(getString(R.string.no_track));
                        }
                    });
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share becomes an always-visible toolbar action with its own icon, or is removed from the
        // menu.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded, and a spinner deferred
        // earlier starts now. Without it, refreshMenuItem is null and the spinner methods have no
        // item to expand or collapse.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked submenu entries follow the current modes each time the menu opens;
                // any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the ad into the same layout that onCreate used.
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.load(this, layout);
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled and the service reference dropped so no callback
        // reaches this activity through them.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Our playlist and the service's playlist both get the new mode, and switching to SHUFFLE
        // reshuffles them.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null &&
                (servicePlaylist = audioService.getPlaylist()) != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is not shuffled a second time when isIdentical reports it
                // matches our playlist, which was just shuffled above.
                if (playlist == null || !servicePlaylist.isIdentical(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The choice is stored so getShuffleMode returns it on later screens and launches.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_PREFERENCE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // The service gets the mode through its setter, while our playlist gets it as a field.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_PREFERENCE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        int id = item.getItemId();
        switch (id) {

            // This entry only shows a toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                                Audio541642.this,
                                                audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:

                String shareText = "";

                // The share text comes from the service's current track: the listening-to string
                // with the title, plus the URI for streams. Without a service track, the
                // playlist's current item is used, and with neither the app label is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.currentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.currentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getText(this, appLabelRes));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);

                handled = true;
                break;

            case R.id.refresh:

                // The scroll position is saved first so the rebuilt list can return to the same
                // row.
                saveScrollPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.repeat_mode_off:

                // The repeat entries act, and report as handled, only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            default:
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio541642_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shared by every instance of this activity through the static field.
     */
    private static AndromoActivity.ParentReachability reachability = new AndromoActivity.ParentReachability();

    @Override
    protected boolean isParentReachable() {

        return reachability.isReachable(this, "material");
    }

    private static String analyticsEventName() {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu,
                                        int position) {

        // Item ids carry the list position, so onContextItemSelected reads the index back from
        // getItemId. Group ids pick the action: 6 is track info, 1 to 3 are the sound types, and 4
        // is share.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.itemAt(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                    position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a device with a phone, matching the check in
        // setAsRingtone.
        if ((ringtoneEnabled && isPhoneAvailable())) {
            menu.add(RINGTONE_CONTEXT_OPTION, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(NOTIFICATION_CONTEXT_OPTION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(ALARM_CONTEXT_OPTION, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }

        if (item != null) {
            // Cache and playback entries are added by the adapter helper, and their groups are
            // handled in onContextItemSelected.
            PlaylistAdapter.addCacheAndPlaybackEntries(menu, position, playlist, audioService, audioCacheService);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the list position set when the menu was built.
        final int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        switch (item.getGroupId()) {

            case 6:
                AudioItem selectedItem = null;
                if (playlist != null) {
                    selectedItem = playlist.itemAt(index);
                }
                if (selectedItem != null) {
                    // The item is stored before showDialog so onPrepareDialog can start its
                    // lookup.
                    pendingItem = selectedItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
                break;

            case 11: {
                AudioItem cacheableItem = playlist != null ?  playlist.itemAt(index) : null;
                if (cacheableItem == null || !cacheableItem.isCacheable() || cacheableItem.source.isLive()) {
                    break;
                }
                // Each PendingIntent gets a fresh request code from UniqueIds, because
                // PendingIntents whose intents match apart from their extras would otherwise be
                // reused.
                int autoplayIntentId = UniqueIds.next();
                String itemTitle = cacheableItem.title;
                Intent action = new Intent("com.miritix.petertosh.audio.action.PLAY", null, this, AudioService.class);
                action.putExtra("com.miritix.petertosh.extra.TRACK_INDEX", index);
                action.putExtra("com.miritix.petertosh.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    action.putExtra("com.miritix.petertosh.extra.PLAYLIST_ID", playlist.id);
                }
                action.putExtra("com.miritix.petertosh.extra.PLAYLIST_MANAGER_PREFIX", Audio541642_PlaylistManager.getActionPrefix());
                if (itemTitle != null && !itemTitle.isEmpty()) {
                    action.putExtra("com.miritix.petertosh.extra.TITLE", itemTitle);
                }
                // A nested PendingIntent lets the service reload the saved playlist file before
                // playing the index.
                Intent loadIntent = Audio541642_PlaylistManager
                        .createLoadIntent(this, "Audio541642_playlist.json");
                PendingIntent playlistLoadIntent = PendingIntent.getService(this, UniqueIds.next(),
                                                                        loadIntent, 0);
                action.putExtra("com.miritix.petertosh.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                PendingIntent autoPlayIntent = PendingIntent.getService(this, autoplayIntentId, action, 0);
                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // When bound, the cache service is called directly; otherwise a DOWNLOAD intent
                // starts it with autoplay on and the play PendingIntent attached.
                if (audioCacheService != null) {
                    audioCacheService.downloadAudio(cacheableItem.uri, false, true, autoPlayIntent);
                } else {
                    action = new Intent("com.miritix.petertosh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    action.putExtra("com.miritix.petertosh.extra.FROM_URI", cacheableItem.uri);
                    action.putExtra("com.miritix.petertosh.extra.AUTOPLAY", true);
                    action.putExtra("com.miritix.petertosh.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(action);
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 12: {
                AudioItem cacheableItem = playlist != null ?  playlist.itemAt(index) : null;
                if (cacheableItem == null || !cacheableItem.isCacheable() || cacheableItem.source.isLive()) {
                    break;
                }
                // Download only: a DOWNLOAD intent with autoplay off when unbound, or a direct
                // call when bound.
                if (audioCacheService == null) {
                    intent = new Intent("com.miritix.petertosh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.miritix.petertosh.extra.FROM_URI", cacheableItem.uri);
                    intent.putExtra("com.miritix.petertosh.extra.AUTOPLAY", false);
                } else {
                    audioCacheService.download(cacheableItem.uri);
                    break;
                }
                startService(intent);
                break;
            }

            case 13: {
                AudioItem cacheableItem = playlist != null ? playlist.itemAt(index) : null;
                if ( cacheableItem == null ) {
                    break;
                }
                // Cancelling needs a bound cache service; otherwise this does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(cacheableItem.uri);
                }

                break;
            }

            case 14:
            case 15:
                playTrack(index);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null) {
                    // Pause is sent only when the row is the current track of the playlist the
                    // service is playing.
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setShouldPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null) {
                    if (playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setShouldPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:

                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the current track, playback also seeks back to 0. In both branches the
                    // cached item's count is set to 0 when the cache service is bound, and the
                    // list redraws if anything changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setShouldPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemCount(playlist.idAt(index), 0);
                        }
                        changed = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemCount(playlist.idAt(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:
                AudioItem cachedItem = playlist != null ? playlist.itemAt(index) : null;
                if (cachedItem == null) {
                    break;
                }
                // Without a bound cache service, deletion goes through a DELETE intent instead of
                // a direct call.
                if (audioCacheService == null) {
                    intent = new Intent("com.miritix.petertosh.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.miritix.petertosh.extra.FROM_URI", cachedItem.uri);
                } else {
                    audioCacheService.deleteAudio(cachedItem.uri);
                    break;
                }
                startService(intent);
                break;

            case RINGTONE_CONTEXT_OPTION:

                if (!ringtoneEnabled)
                    break;

                // On Android 6.0 and later, write-settings access is obtained first;
                // setRingtoneWithPermission then handles the storage permission.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(RINGTONE_CONTEXT_OPTION, index);
                } else {
                    requestWriteSettingsPermission(RINGTONE_CONTEXT_OPTION, index);
                }
                break;

            case NOTIFICATION_CONTEXT_OPTION:

                if (!notificationEnabled)
                    break;

                if (canWriteSettings()) {
                    setRingtoneWithPermission(NOTIFICATION_CONTEXT_OPTION, index);
                } else {
                    requestWriteSettingsPermission(NOTIFICATION_CONTEXT_OPTION, index);
                }
                break;

            case ALARM_CONTEXT_OPTION:

                if (!alarmEnabled)
                    break;

                if (canWriteSettings()) {
                    setRingtoneWithPermission(ALARM_CONTEXT_OPTION, index);
                } else {
                    requestWriteSettingsPermission(ALARM_CONTEXT_OPTION, index);
                }
                break;

            case 4:

                if (!shareEnabled)
                    break;

                if (playlist != null) {

                    Intent share = null;
                    AudioItem shareItem = playlist.itemAt(index);

                    if (shareItem != null) {
                        String shareText = buildNowPlayingText(shareItem);

                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getText(this, appLabelRes));
                        }

                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the selection as consumed, even when a guard stopped
        // it from acting.
        return true;
    }

    private String buildNowPlayingText(AudioItem item) {

        String shareText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Builds title (artist, album, year) and skips missing parts. For example, title
                // Song, artist A, no album and year 1999 give Song (A, 1999); only album B gives
                // Song (B).
                if (haveArtist || haveAlbum || haveYear) {
                    String result;
                    result = title + " (";
                    if (haveArtist) {
                        result += artist;
                        if (!haveAlbum) {
                            if (haveYear) {
                                result += ", " + year;
                            }
                        } else {
                            result += ", " + album;
                            if (haveYear) {
                                result += ", " + year;
                            }
                        }
                    } else if (!haveAlbum) {
                        if (haveYear) {
                            result += year;
                        }
                    } else {
                        result += album;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    }
                    title = result + ")";
                }

                // Streams append their URI after a space.
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                shareText = title;
            } else {
                // With no title, the URI alone is used.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // The text is always wrapped in the listening-to string, even when it is empty.
        return getString(R.string.listening_to, shareText);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only managed playlists are refreshed on return. An EXPANDED manager status triggers a
        // new expansion, and SAVED triggers a load of the saved file allowing a day's age.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistManagerStatus status = Audio541642_PlaylistManager.getStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // pendingItem is stored only when present, so onCreate reads null otherwise and does not
        // restart a lookup.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured from the live view only while the dialog is
        // showing; onPrepareDialog restores it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // StartProgressWhenActionReady carries startProgressWhenReady; keys here must match those
        // read in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound with a START intent, and bindRequested keeps a second onStart from
        // binding before the first connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.miritix.petertosh.audio.action.START",
                                                null,
                                                this,
                                                AudioService.class);

            intent.putExtra("com.miritix.petertosh.extra.PLAYER_TYPE", 0);

            bindService(intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // cacheBound is set with the request, so onStop also undoes a bind that has not connected yet.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null, and onStop sets it back to null, so each
        // start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.miritix.petertosh.broadcast.STATE_CHANGED");
            localFilter.addAction("com.miritix.petertosh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.miritix.petertosh.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.miritix.petertosh.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.miritix.petertosh.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, localFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.miritix.petertosh.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.miritix.petertosh.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, localFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.miritix.petertosh.Audio541642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.miritix.petertosh.Audio541642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.miritix.petertosh.Audio541642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.miritix.petertosh.Audio541642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.miritix.petertosh.Audio541642.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, localFilter);
            }
        }

        // Until onServiceConnected sets audioService, this draws the idle state; the connection
        // callback then refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Managed playlists are saved on stop unless the manager is already saving or
            // expanding.
            if (!Audio541642_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // The cache task is cancelled with interruption; its loop also stops at the next
            // isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending or dropped by a disconnect is undone too. Unbinding clears
        // bindRequested as well, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Dropping the reference makes the context menu fall back to intents for cache actions
            // until the service binds again.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These two views are looked up again on the next start.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady.
        hideRefreshSpinner();
    }

    /**
     * -1 takes the base tint from the toolbar theme; any other value is used as given. The shuffle
     * and repeat indicators get inactiveTint, everything else normalTint.
     */
    private void applyTheme(int tint) {

        ImageView imageView = null;
        TextView textView = null;

        if (tint == -1) {

            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // A toolbar theme attribute of 0 means none is set, so normalTint keeps its previous
            // value.
            if (toolbarTheme != 0) {
                normalTint = ThemeUtils.getColorFromTheme(ThemeUtils.obtainTheme(this, toolbarTheme));
            }

        } else {

            normalTint = tint;
        }

        // inactiveTint equals normalTint unless the toolbar theme supplies a derived tint.
        inactiveTint = normalTint;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getTintFromTheme(ThemeUtils.obtainTheme(this, toolbarTheme), normalTint);
        }

        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }

    }

    /**
     * OFF is drawn with inactiveTint, ONE_TRACK and ALL_TRACKS with normalTint; only ONE_TRACK uses
     * the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The shared toast is created on first use.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {

        // The lookup state is cleared at once. The dialog swap is posted through the handler so it
        // runs on the main thread even when a task callback calls this.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String infoText;

                    // Missing info, or the TrackInfo.empty() instance compared by identity, shows
                    // only the item title and a blank status block.
                    if (info == null || info == TrackInfo.empty()) {
                        Audio541642.this.trackInfoTitle = item.title;
                        infoText = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty stream description follows the title after a blank line. The
                        // status block lists online state, current and unique listeners, peak and
                        // maximum listeners, and bitrate, one per line.
                        if (info.getDescription().length() > 0) {
                            Audio541642.this.trackInfoTitle = item.title + newline + newline + info.getDescription();
                        } else {
                            Audio541642.this.trackInfoTitle = item.title;
                        }
                        infoText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    Audio541642.this.trackInfoShoutcast = infoText;

                    // Artist, album and year are blanked and the description comes from the item,
                    // so the dialog shows no leftovers from a previous track.
                    Audio541642.this.trackInfoArtist = "";
                    Audio541642.this.trackInfoAlbum = "";
                    Audio541642.this.trackInfoYear = "";
                    Audio541642.this.trackInfoDescription = item.description;
                    Audio541642.this.trackInfoScrollY = 0;

                    Audio541642.this.showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl; null always gives false.
     */
    private boolean isNewFailedUrl(String itemUrl) {
        boolean isNew = false;

        if (itemUrl != null ) {
            if (!itemUrl.equals(lastFailedUrl))
                isNew = true;
        }

        return isNew;
    }

    /**
     * The track-info callbacks Audio541642$16 to $18 finish a lookup through these: showTrackInfo
     * shows a stream's status, dismissProgress ends the lookup (it is neither saved nor cancelled
     * again), updateTrackInfoViews shows the new info from the top, refreshTrackInfo drops the
     * info dialog so showDialog builds it afresh.
     */
    static void showTrackInfo(Audio541642 owner, AudioItem item, TrackInfo info) {
        owner.showTrackInfo(item, info);
    }

    static void dismissProgress(Audio541642 owner) {
        owner.infoTask = null;
        owner.pendingItem = null;
    }

    static void updateTrackInfoViews(Audio541642 owner) {
        owner.trackInfoScrollY = 0;
    }

    static void refreshTrackInfo(Audio541642 owner) {
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Settings.System.canWrite exists from Android 6.0; earlier versions need no special
        // access, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void showConfirmDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {

        // The same listener serves OK and Cancel and tells them apart by which; a back press or
        // outside tap goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tint) {

        // -1 means no toolbar color is available, and the control bar keeps its background; the
        // tint still goes to applyTheme, where -1 means take it from the theme.
        if (toolbarColor != -1) {

            this.toolbarColor = toolbarColor;

            LinearLayout controlBar = findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(tint);
    }

    @Override
    public void onActivityResult(int requestCode,
                                int resultCode,
                                Intent data) {

        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS:

                // Access is checked directly instead of through resultCode. The stored request is
                // resumed only when both pending fields are set, and setRingtoneWithPermission may
                // then show the storage prompt.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingPermissionTrack);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionTrack = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode,
                                resultCode,
                                data);
    }

	@Override
	public void onClick(View view) {

        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {
                // The play button hands this playlist to the service and plays its current index,
                // or index 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.miritix.petertosh.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.miritix.petertosh.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {

            // While the service plays this playlist, it moves to the previous track itself.
            // Otherwise only the local playlist's position moves back and the list redraws.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            // The same split as previous, using the playlist's manual advance when the service is
            // elsewhere.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceSource.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between sequential and shuffle and confirms the change with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }

        }
	}

    /**
     * SEQUENTIAL is drawn with inactiveTint; SHUFFLE keeps the current icon and uses normalTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Managed dialog ids for showDialog and removeDialog; refreshTrackInfo removes
     * DIALOG_TRACK_INFO by this id.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;
}
