/*
 * Keeps the index in a LinkedHashMap whose insertion order decides which item is oldest. Every
 * read and write of it goes through the map's monitor, while merge, setCached and
 * setCountAndStatus release that monitor before calling put or a listener, so file deletion and
 * callbacks run unlocked. The static directory is shared by all maps, and toJson and fromJson
 * write and read the same four fields per key.
 */
package com.miritix.petertosh;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: CacheItems keyed by the track URI, the directory their files are
 * downloaded into, and the JSON form the index files are kept in. At most size items are kept;
 * adding one more drops the oldest, deleting its file. Safe to use from several threads.
 */
class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** Stands for "no map"; AudioCacheService replaces it with a fresh one. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where cached files go; AudioCacheService sets it from its Context when it starts. */
    static volatile String directory = "";

    volatile AudioCacheController.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int size;
    /**
     * Insertion order: putting an existing key again keeps its place, so the first-inserted item
     * is the one evicted.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    String getDirectory() {
        return directory;
    }

    /** Adds the items of other that this map does not have; this map's own items win. */
    void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        // Other's items are copied under other's lock, then added under this map's lock one at a
        // time, so the two locks are never held together.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
            synchronized (this) {
                if (items.containsKey(entry.getKey())) continue;
            }
            put(entry.getKey(), entry.getValue());
        }
    }

    synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.keep;
    }

    void setCached(String key, boolean cached) {
        if (key == null) return;
        synchronized (this) {
            CacheItem item = items.get(key);
            // An existing item only has its flag changed; a missing key gets a new item, added
            // through put so the size limit still applies.
            if (item != null) {
                item.keep = cached;
                return;
            }
        }
        CacheItem item = new CacheItem();
        item.keep = cached;
        put(key, item);
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    void setStatus(String key, CacheItem.Status status) {
        setCountAndStatus(key, -1, status);
    }

    /** A negative count leaves the count as it is. */
    void setCountAndStatus(String key, int count, CacheItem.Status status) {
        if (key == null) return;
        boolean added = false;
        CacheItem item;
        synchronized (this) {
            item = items.get(key);
            if (item == null) {
                // A missing key gets a new item with this status, inserted through put after the
                // lock is released, so the insert can evict the oldest item.
                item = new CacheItem();
                added = true;
            }
            item.status = status;
            if (count >= 0) item.count = count;
        }
        if (added) put(key, item);
        AudioCacheController.StatusListener listener = statusListener;
        // The listener is read once into a local and called outside the lock, even when the status
        // did not change.
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setCount(String key, int count) {
        CacheItem item = key != null ? items.get(key) : null;
        // An unknown key is ignored here, unlike setCountAndStatus, which creates the item.
        if (item != null) item.count = count;
    }

    /** A copy of the item, or an empty one when there is none. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** A name for the URI's file: the hash of the URI, then the extension of its last segment. */
    String createFileName(String key) {
        // Example: for a key ending in /song.mp3?x=1, the query is cut, the last segment is
        // song.mp3 and the extension is .mp3. The name is then the hex hash of the whole key,
        // query included, plus .mp3. Characters other than letters, digits and dots are removed
        // from the extension, and a segment without a dot gives no extension.
        String name = key;
        int end = name.indexOf('?');
        if (end >= 0) name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        return Integer.toHexString(key.hashCode()) + extension;
    }

    synchronized void setFileName(String key, String fileName) {
        CacheItem item = key != null ? items.get(key) : null;
        // Does nothing for an unknown key, so the item must exist first; AudioCacheUpdater calls
        // setStatus before this.
        if (item != null) item.fileName = fileName;
    }

    /**
     * The path of the key's file. The screens pass the item's file name instead of its key, so a
     * name that is no key is taken as a file in the cache directory.
     */
    synchronized String getFilePath(String key) {
        if (key == null || key.length() == 0) return "";
        CacheItem item = items.get(key);
        if (item == null) {
            // With no item, a key without '/' is taken as a bare file name, so abc.mp3 resolves
            // inside directory; a key containing '/' gives an empty path.
            return key.indexOf('/') < 0 ? new File(directory, key).getAbsolutePath() : "";
        }
        // An item not yet given a file name has no path.
        if (item.fileName == null || item.fileName.length() == 0) return "";
        return new File(directory, item.fileName).getAbsolutePath();
    }

    /** Where the key's file is written while it downloads (see DownloadUtils). */
    String getTempPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path + DownloadUtils.TEMP_SUFFIX : "";
    }

    private void put(String key, CacheItem item) {
        String droppedKey = null;
        CacheItem dropped = null;
        synchronized (this) {
            items.put(key, item);
            // One entry is dropped per put, which is enough because each put adds at most one; a
            // size of 0 or less never evicts. With size 2 and keys A and B, adding C drops A.
            if (items.size() > size && size > 0) {
                Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = oldest.next();
                droppedKey = entry.getKey();
                dropped = entry.getValue();
                oldest.remove();
            }
        }
        // Only kept items have their file deleted, and this happens outside the lock. A missing
        // file counts as deleted, and the listener hears the result.
        if (dropped != null && dropped.keep && dropped.fileName.length() > 0) {
            File file = new File(directory, dropped.fileName);
            boolean deleted = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(droppedKey, file.getAbsolutePath(), deleted);
            }
        }
    }

    /**
     * Status is written by enum name, so fromJson can read it back with valueOf.
     */
    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("status", item.status.name());
            object.put("fileName", item.fileName);
            object.put("keep", item.keep);
            object.put("count", item.count);
            json.put(entry.getKey(), object);
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text, int size) throws JSONException {
        JSONObject json = new JSONObject(text);
        AudioCacheMap map = new AudioCacheMap(size, null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject object = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // Missing fields take defaults. An unrecognised status name makes valueOf throw
            // IllegalArgumentException, and a value that is not an object makes getJSONObject
            // throw JSONException.
            item.status = CacheItem.Status.valueOf(object.optString("status", "NONE"));
            item.fileName = object.optString("fileName", "");
            item.keep = object.optBoolean("keep", false);
            item.count = object.optInt("count", 0);
            // Loading goes through put, so past size entries the oldest are evicted; because the
            // loaded map has no delete listener, their kept files are deleted without notice.
            map.put(key, item);
        }
        return map;
    }
}
