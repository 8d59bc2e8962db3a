/*
 * A screen builds the adapter with its listeners, playlist and row layout. While it is attached to
 * a RecyclerView, it listens on the local broadcast manager for cache status changes and index
 * loads, records each reported status by track uri, and redraws every row. Binding joins the
 * current row's playback label with a downloading or cached label into one status line. The static
 * menu builder reads the live AudioService and AudioCacheService state rather than the adapter's
 * map.
 */
package com.miritix.petertosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The rows of a playlist screen: each shows its track's title and its play and cache state. A tap
 * goes to the ItemClickListener, a long press opens the row's context menu through the
 * ContextMenuListener. Downloads in progress follow the AudioCacheService broadcasts; a row shows
 * as cached while the cache index holds its file, and is drawn again when an index is loaded.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the position at the time of the tap, which can be RecyclerView.NO_POSITION (-1)
     * while a data change is not yet laid out.
     */
    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Must contain views with the ids row_title and row_status, which RowHolder looks up.
     */
    private final int rowLayoutRes;
    /**
     * May be null; then the list has no rows and getItem returns null.
     */
    private Playlist playlist;
    /** The last cache status AudioCacheService reported per track uri. */
    private final Map<String, CacheItem.Status> cacheStates = new HashMap<>();

    /**
     * Registered only while attached. A status change carries the uri and a status name, which
     * must be a CacheItem.Status constant or valueOf throws. A broadcast missing either extra only
     * causes a redraw. Entries are never removed, so a uri keeps its last reported status.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra("com.miritix.petertosh.extra.FILE");
            String status = intent.getStringExtra("com.miritix.petertosh.extra.STATUS");
            if (uri != null && status != null) {
                cacheStates.put(uri, CacheItem.Status.valueOf(status));
            }
            // Every row is redrawn because the map is keyed by uri, not by position, and because a
            // loaded index changes which files getCachedFilePath finds.
            notifyDataSetChanged();
        }
    };

    PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                    Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Swaps in a new or reloaded playlist and redraws all rows; cacheStates is kept, since it is
     * keyed by uri.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        IntentFilter filter = new IntentFilter("com.miritix.petertosh.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.miritix.petertosh.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Paired with the unregister in onDetachedFromRecyclerView, so the receiver lives only as
        // long as the list.
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // the layout params.
        View row = LayoutInflater.from(parent.getContext()).inflate(rowLayoutRes, parent, false);
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item shows an empty title rather than leaving the old text of a recycled row.
        holder.title.setText(item != null ? item.title : "");

        StringBuilder state = new StringBuilder();
        // Only the current row gets a playback label, and only when Playing or Paused; other
        // states add none.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                state.append(context.getString(R.string.playlist_row_playing));
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                state.append(context.getString(R.string.playlist_row_paused));
            }
        }
        CacheItem.Status cacheState = item != null ? cacheStates.get(item.uri) : null;
        // A queued or running download takes precedence over the cached label, so a row never
        // shows both. For example, the current, playing, cached row reads the playing label, a
        // middle dot, then the cached label.
        if (cacheState == CacheItem.Status.QUEUED || cacheState == CacheItem.Status.DOWNLOADING) {
            append(state, context.getString(R.string.playlist_row_downloading));
        } else if (item != null && AudioCacheService.getCachedFilePath(item.uri) != null) {
            append(state, context.getString(R.string.playlist_row_cached));
        }
        holder.state.setText(state);
        // GONE when both labels are absent, so the row collapses to its title.
        holder.state.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
        // Set on every bind, so a recycled view loses the mark of the row it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Adds a row's cache and playback entries to its context menu, groups 11 to 19 with the row
     * position as item id, each where the screens' onContextItemSelected acts on it.
     */
    static void addCacheAndPlaybackEntries(ContextMenu menu, int position, Playlist playlist,
                                           AudioService audioService, AudioCacheService audioCacheService) {
        AudioItem item = playlist.itemAt(position);
        // A row counts as current only if the running service plays this same playlist; a matching
        // index in another playlist does not count.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        // Without the cache service the item counts as empty, neither kept nor downloading, so the
        // download entries may appear.
        CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
        boolean downloading = cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING;
        // Example: a cacheable, non-live track that is neither kept nor downloading, while nothing
        // plays, gets groups 11, 12 and 15; once downloaded and kept, it gets 14 and 19.
        if (item.isCacheable() && !item.source.isLive() && !cacheItem.keep && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (!playing) {
            // 15 plays from the network, 14 from the asset or the cached file.
            boolean streamed = item.source.isLive() || (item.isCacheable() && !cacheItem.keep);
            menu.add(streamed ? 15 : 14, position, 0, R.string.audio_context_menu_play);
        } else {
            // Pause replaces play, so the two are never offered together.
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            // Stop and restart are offered only for a track that is playing or paused.
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (cacheItem.keep) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    private static void append(StringBuilder text, String part) {
        // The separator goes only between parts, never before the first.
        if (text.length() > 0) {
            text.append(" \u00b7 ");
        }
        text.append(part);
    }

    /**
     * Listens on the whole row view; the listeners are set once when the holder is created and
     * stay across rebinding.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            state = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // The position is read at tap time, not at bind time, so it follows inserts and
                // moves.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
