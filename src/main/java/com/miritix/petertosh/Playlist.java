/*
 * Keeps the items of a playlist together with a play order that shuffle rewrites, a current index,
 * and the repeat and shuffle modes that previous and advance consult to pick the next index.
 * PlaylistBuilder turns parallel track arrays into items, and it fetches and parses M3U or PLS
 * text for remote entries. Another thread can cancel it by disconnecting its live connection.
 * PlaylistFileStore writes the list's fields and items as one JSON object and reads them back,
 * restoring the current index only when it is still in range.
 */
package com.miritix.petertosh;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * A screen's list of tracks with its current track, play order and modes. Built by
 * {@link PlaylistBuilder} from the track arrays (expanding remote M3U/PLS lists) and kept in the
 * app's files dir by {@link PlaylistFileStore}.
 */
class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * How the playlist came from its track arrays; AUTOMATIC: built or expanded without the user.
     */
    enum ExpandType { NONE, AUTOMATIC }

    /**
     * Why the playlist moves to its next track: the user asked (MANUAL) or a track ended
     * (AUTOMATIC).
     */
    enum AdvanceSource { MANUAL, AUTOMATIC }

    /**
     * Shared by every playlist and created lazily by ensureInitialized, which shuffle calls first.
     */
    private static Random random;

    String id;
    String name;
    /**
     * The assets folder of the asset tracks.
     */
    String folder = "audio";
    String ownerClass;
    ExpandType expandType = ExpandType.NONE;
    String metadata;
    String header;
    String options;
    String extras;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * A private copy of the constructor's list that is only read afterwards, so order always has
     * one slot per item.
     */
    private final List<AudioItem> items;
    /**
     * Play order: positions of items, the identity until shuffle() runs.
     */
    private int[] order;
    /**
     * Set by the first shuffle. Until then, SHUFFLE mode shuffles on demand when it needs a play
     * position.
     */
    private boolean shuffled;
    /**
     * -1 means no current track, and setCurrentIndex keeps the value either -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // The list is copied, so later changes to the caller's list do not reach the playlist.
        this.items = new ArrayList<>(items);
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; ++i) {
            order[i] = i;
        }
    }

    /**
     * Sets up what shuffling needs.
     */
    static synchronized void ensureInitialized() {
        // Synchronized so that two threads shuffling at once still create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether an entry of the track arrays is a remote playlist that the manager must fetch.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array, so a type with no matching file is ignored.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    /**
     * itemAt and setCurrentIndex rely on this range check, and on an empty list every index fails
     * it.
     */
    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String idAt(int index) {
        AudioItem item = itemAt(index);
        // The URI serves as the item's id.
        return item != null ? item.uri : null;
    }

    int currentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any out-of-range value becomes -1 instead of being stored. fromJson relies on this to
        // drop a saved index that no longer fits the items.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    AudioItem currentItem() {
        // Null when there is no current track.
        return itemAt(currentIndex);
    }

    int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // Returns the first match, so when items repeat, the earlier position wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // An exact, case-sensitive comparison of URIs.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list (same id), whatever its tracks.
     */
    boolean isSamePlaylist(Playlist other) {
        if (other == null) {
            return false;
        }
        // Two lists without an id count as the same only when they are one object.
        return other == this || (id != null && id.equals(other.id));
    }

    /**
     * The same list with the same tracks.
     */
    boolean isEqualTo(Playlist other) {
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            // Items are compared pairwise by position, so the same tracks in another order are not
            // equal.
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same tracks in the same play order.
     */
    boolean isIdentical(Playlist other) {
        // Play orders are compared too, so the same list shuffled differently is not identical.
        return other == this || (isEqualTo(other) && Arrays.equals(order, other.order));
    }

    /**
     * A new random play order; the current track comes first.
     */
    void shuffle() {
        ensureInitialized();
        // Builds a list of all positions, shuffles it, then moves the current index to the front.
        // With 4 items, current index 2 and a shuffle of 3,2,0,1, the order becomes 2,3,0,1.
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            positions.add(i);
        }
        Collections.shuffle(positions, random);
        if (currentIndex >= 0) {
            // Integer.valueOf makes this remove the value rather than the element at that
            // position.
            positions.remove(Integer.valueOf(currentIndex));
            positions.add(0, currentIndex);
        }
        // order keeps its length, because positions holds exactly one entry per item.
        for (int i = 0; i < order.length; ++i) {
            order[i] = positions.get(i);
        }
        shuffled = true;
    }

    /**
     * Position of the current track in the play order, -1 for none.
     */
    private int playPosition() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Switching to SHUFFLE without calling shuffle still yields a shuffled order on the
            // first move.
            if (!shuffled) {
                shuffle();
            }
            for (int i = 0; i < order.length; ++i) {
                if (order[i] == currentIndex) {
                    return i;
                }
            }
            // Reached only when currentIndex is -1, because order holds every valid index.
            return -1;
        }
        // In SEQUENTIAL mode the play position is the index itself, -1 included.
        return currentIndex;
    }

    private int itemAtPlayPosition(int position) {
        // order is consulted only in SHUFFLE mode, so an old shuffle has no effect while the list
        // plays in sequence.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the previous track of the play order; from the first one to the last only when
     * repeating all tracks.
     */
    void previous() {
        // An empty list has no track to move to, so the index is left as it is.
        if (items.isEmpty()) {
            return;
        }
        // With 3 items in sequence and the first one current, position 0 wraps to index 2 under
        // ALL_TRACKS and otherwise leaves the index unchanged.
        int position = playPosition();
        if (position > 0) {
            currentIndex = itemAtPlayPosition(position - 1);
        } else if (position < 0) {
            // With no current track, previous starts at the first track of the play order.
            currentIndex = itemAtPlayPosition(0);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = itemAtPlayPosition(items.size() - 1);
        }
    }

    /**
     * Moves to the next track of the play order. A track that ended stays current when repeating
     * one track; after the last track a track that ended stops the list (false) unless all tracks
     * repeat, while the user's next starts it again.
     */
    boolean advance(AdvanceSource source) {
        // An empty list never advances and reports false.
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition();
        // With no current track, advance starts at the first track of the play order, whatever the
        // modes.
        if (position < 0) {
            currentIndex = itemAtPlayPosition(0);
            return true;
        }
        // Checked before the end test, so a repeated single track plays again even when it is the
        // last one, while a manual next still moves on.
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (position + 1 < items.size()) {
            currentIndex = itemAtPlayPosition(position + 1);
            return true;
        }
        // At the end, with 3 items and index 2 current, a manual next or ALL_TRACKS goes to play
        // position 0. Otherwise the list stops and the index stays at 2.
        if (source == AdvanceSource.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = itemAtPlayPosition(0);
            return true;
        }
        return false;
    }

    /**
     * Gathers tracks from the track arrays and builds the playlist; entries of type "playlist" are
     * fetched over HTTP and their M3U or PLS entries become tracks. build() may run on a worker
     * thread while cancel() is called from another.
     */
    static class PlaylistBuilder {

        String key;
        String name;
        ExpandType expandType = ExpandType.NONE;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        String metadata;
        String header;
        String options;
        String extras;

        /**
         * Each entry is {file, title, description, type}, in the order build reads by index.
         */
        private final List<String[]> tracks = new ArrayList<>();
        /**
         * The volatile flags and connection are written on one thread and read on another, so each
         * read sees the latest value.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean built;
        /**
         * The connection of the fetch in progress, or null between fetches, and cancel disconnects
         * it while a fetch is under way.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves key and name null, which gives a playlist with no id unless they are set before
         * build.
         */
        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String name) {
            this.key = id;
            this.name = name;
        }

        PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes),
                    resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes),
                    resources.getStringArray(typesRes));
        }

        /**
         * Parallel arrays; a missing title, description or type is taken as empty.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; ++i) {
                // The files array sets the count. With 3 files and 2 titles, the third title is
                // "", and any titles beyond the third are ignored.
                tracks.add(new String[]{files[i], at(titles, i), at(descriptions, i), at(types, i)});
            }
            return this;
        }

        private static String at(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        /**
         * The playlist, or null when cancelled or when a remote list cannot be fetched or holds
         * no track.
         */
        Playlist build() {
            // running and built let other threads see, through isRunning and isPending, that this
            // build has started or ended. The finally block clears running on every return and on
            // every exception.
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (String[] track : tracks) {
                    // Checked before each track, so a cancel stops the build at the next entry.
                    if (cancelled) {
                        return null;
                    }
                    // The type string in the fourth slot picks the source.
                    AudioItem.Source source = AudioItem.Source.fromType(track[3]);
                    if (source == AudioItem.Source.PLAYLIST) {
                        try {
                            items.addAll(expand(track[0], track[1], track[2]));
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                    } else {
                        items.add(new AudioItem(track[0], track[1], track[2], source));
                    }
                }
                // A cancel during the last fetch can leave a partial item list, which is discarded
                // here.
                if (cancelled) {
                    return null;
                }
                // The playlist takes the builder's key as its id.
                Playlist playlist = new Playlist(key, name, items);
                playlist.expandType = expandType;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.ownerClass = ownerClass;
                playlist.metadata = metadata;
                playlist.header = header;
                playlist.options = options;
                playlist.extras = extras;
                return playlist;
            } finally {
                // Set even after a cancel or a failure, so isPending stays false for this builder
                // from then on.
                built = true;
                running = false;
            }
        }

        void cancel() {
            cancelled = true;
            // The field is read into a local once, because expand may set it to null between the
            // test and the call.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        /**
         * Tracks added and not built yet.
         */
        boolean isPending() {
            // False once build has started or finished, and also when no track was added.
            return !built && !running && !tracks.isEmpty();
        }

        private List<AudioItem> expand(String url, String title, String description) throws IOException {
            HttpURLConnection current = (HttpURLConnection) new URL(url).openConnection();
            // Published before reading starts, so that cancel can disconnect this connection.
            connection = current;
            List<String> lines = new ArrayList<>();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(current.getInputStream(), Charset.forName("UTF-8")));
                try {
                    String line;
                    // Stops reading as soon as a cancel is seen, and the lines read so far are
                    // still parsed.
                    while ((line = reader.readLine()) != null && !cancelled) {
                        lines.add(line.trim());
                    }
                } finally {
                    reader.close();
                }
            } finally {
                // Cleared before the disconnect, so a later cancel finds no connection.
                connection = null;
                current.disconnect();
            }
            // Parsed after the connection is closed, from the trimmed lines.
            List<AudioItem> entries = parseList(new URL(url), lines, title, description);
            // An empty result after a cancel is returned rather than thrown, and build then
            // returns null at its cancel check.
            if (entries.isEmpty() && !cancelled) {
                throw new IOException("No tracks in " + url);
            }
            return entries;
        }

        /**
         * PLS when the list starts with "[playlist]" (FileN / TitleN keys), else M3U (locations,
         * with titles from #EXTINF lines). Relative locations are resolved against the list's URL.
         */
        static List<AudioItem> parseList(URL base, List<String> lines, String title, String description)
                throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            int first = 0;
            // Leading blank lines are skipped only to find the "[playlist]" marker; expand has
            // already trimmed the lines.
            while (first < lines.size() && lines.get(first).isEmpty()) {
                ++first;
            }
            if (first < lines.size() && lines.get(first).equalsIgnoreCase("[playlist]")) {
                // Numbered maps are used because PLS keys may come in any order and with gaps.
                TreeMap<Integer, String> files = new TreeMap<>();
                TreeMap<Integer, String> titles = new TreeMap<>();
                for (String line : lines) {
                    // In PLS mode every line containing '=' is read, and keys are matched
                    // case-insensitively, so "File1" and "file1" are the same key.
                    int equals = line.indexOf('=');
                    if (equals < 0) {
                        continue;
                    }
                    String name = line.substring(0, equals).trim().toLowerCase();
                    String value = line.substring(equals + 1).trim();
                    // Only names of the form file<digits> or title<digits> count: "File2=x.mp3"
                    // gives entry 2, while "FileCount=3" is skipped.
                    if (name.startsWith("file") && isNumber(name.substring(4))) {
                        files.put(Integer.parseInt(name.substring(4)), value);
                    } else if (name.startsWith("title") && isNumber(name.substring(5))) {
                        titles.put(Integer.parseInt(name.substring(5)), value);
                    }
                }
                // TreeMap keys come out in numeric order, so File10 follows File2. A title with no
                // matching file is dropped, and a file without a title passes "" so that it falls
                // back to the list's own title.
                for (Integer number : files.keySet()) {
                    String entryTitle = titles.get(number);
                    entries.add(entry(base, files.get(number), entryTitle != null ? entryTitle : "", title, description));
                }
            } else {
                String entryTitle = "";
                for (String line : lines) {
                    // An #EXTINF title applies only to the next location line. "#EXTINF:-1,Song"
                    // followed by "a.mp3" names a.mp3 "Song", and the title is then reset.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // A line without a comma gives an empty title, which later falls back to
                        // the list's title.
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : "";
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        entries.add(entry(base, line, entryTitle, title, description));
                        entryTitle = "";
                    }
                }
            }
            return entries;
        }

        private static boolean isNumber(String text) {
            // A bare "file" or "title" key has nothing after it and is rejected here.
            if (text.isEmpty()) {
                return false;
            }
            for (int i = 0; i < text.length(); ++i) {
                if (!Character.isDigit(text.charAt(i))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A location whose last path segment has no file extension is taken as a live stream.
         */
        private static AudioItem entry(URL base, String location, String entryTitle, String title, String description)
                throws IOException {
            // Relative locations resolve against the list's URL, so "b.mp3" in a list at
            // /lists/a.m3u becomes /lists/b.mp3 on the same host.
            URL url = new URL(base, location);
            String path = url.getPath();
            String segment = path.substring(path.lastIndexOf('/') + 1);
            // A dot at position 0 does not count, so "track.mp3" is a FILE, while "live" or
            // ".hidden" is a STREAM.
            AudioItem.Source source = segment.indexOf('.') > 0 ? AudioItem.Source.FILE : AudioItem.Source.STREAM;
            // An empty entry title falls back to the title of the track-array entry that named the
            // list.
            return new AudioItem(url.toString(), entryTitle.isEmpty() ? title : entryTitle, description, source);
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir and loads it back with the time it was
     * saved (savedAt, epoch ms). cancelState may be set from another thread.
     */
    static class PlaylistFileStore {

        enum CancelState { NONE, CANCELLED }

        private enum State { IDLE, LOADING, SAVING, DONE, FAILED }

        /**
         * When it is CANCELLED, load stops reading and save writes nothing, and either call then
         * returns with state IDLE and no exception.
         */
        volatile CancelState cancelState = CancelState.NONE;
        /**
         * save sets it to the current time before writing, and load reads it back from the file.
         */
        long savedAt;

        /**
         * Moves from IDLE to LOADING or SAVING, then to DONE or FAILED, or back to IDLE on a
         * cancel.
         */
        private volatile State state = State.IDLE;
        private Playlist playlist;

        PlaylistFileStore() {
        }

        PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        /**
         * The playlist read by load, or the one given to save.
         */
        Playlist buildPlaylist(Context context) {
            // Returns null until a load succeeds when the store was built without a playlist, and
            // the Context is not used.
            return playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when it cannot be
         * read or parsed.
         */
        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancel check between reads stops the copy early, and the partial bytes
                    // are then dropped below.
                    while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    state = State.IDLE;
                    return;
                }
                // The whole file is decoded as UTF-8, the charset that save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A file without savedAt or items fails here or in fromJson with a JSONException,
                // which is rethrown as IOException.
                savedAt = json.getLong("savedAt");
                playlist = fromJson(json);
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                if (isCancelled()) {
                    state = State.IDLE;
                    return;
                }
                // The time is taken before writing, so savedAt holds it even when the write then
                // fails.
                savedAt = System.currentTimeMillis();
                byte[] text = toJson(playlist, savedAt).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("savedAt", savedAt);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("ownerClass", playlist.ownerClass);
            json.put("expandType", playlist.expandType.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            // currentIndex is saved as it is, -1 included, and fromJson restores it through
            // setCurrentIndex.
            json.put("currentIndex", playlist.currentIndex);
            json.put("metadata", playlist.metadata);
            json.put("header", playlist.header);
            json.put("options", playlist.options);
            json.put("extras", playlist.extras);
            // Items are written in list order, which fromJson keeps.
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                // The source is saved by its enum name, which fromJson reads back with valueOf.
                entry.put("source", item.source.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i) {
                JSONObject entry = array.getJSONObject(i);
                // uri and source are required, so a missing one throws JSONException, while title
                // and description default to "".
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
                        entry.optString("description"), AudioItem.Source.valueOf(entry.getString("source")));
                // An artist, album or year saved as null comes back as "", because put leaves out
                // null values and optString returns "" for a missing key.
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                items.add(item);
            }
            // id and name use a null default, so one that was saved as null comes back null rather
            // than "".
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
            // A missing folder keeps the constructor's default, "audio".
            playlist.folder = json.optString("folder", playlist.folder);
            playlist.ownerClass = json.optString("ownerClass", null);
            // Missing mode keys fall back to the values these fields start with.
            playlist.expandType = ExpandType.valueOf(json.optString("expandType", ExpandType.NONE.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // A missing key gives -1, and an index beyond the restored items also ends up as -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            playlist.metadata = json.optString("metadata", null);
            playlist.header = json.optString("header", null);
            playlist.options = json.optString("options", null);
            playlist.extras = json.optString("extras", null);
            return playlist;
        }
    }
}
