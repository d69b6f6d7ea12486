/*
 * Keeps the cache record in insertion-to-access order and deletes a cached file whenever its entry
 * is evicted past the capacity. Entries are created on demand by the setters through obtain. They
 * are read back by the path and status getters, and status changes are pushed to statusCallback.
 * load and save turn the whole map into a JSON array of objects (uri, fileName, isCached, state,
 * size) and back, checking a CancelToken between entries. The static directory must be set by init
 * before any file is deleted or a path is built. Reads also take the lock, because a lookup
 * reorders an access-ordered map.
 */
package com.ixlerel.dev14664.app746455;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's record: source uri to {@link CacheItem}, least recently used first. When it holds
 * more entries than its capacity, the eldest entry is dropped and its file deleted. A map is
 * persisted as JSON in the app's files folder (openFileInput/openFileOutput) under a file name;
 * the cached audio files themselves live in {@link #getDirectory()}. Used from the main thread and
 * from the loader, saver and updater threads, so every access holds the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean isSuccess);
    }

    /** Stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Folder of the cached files; set by {@link #init(Context)}. */
    static File directory;

    /**
     * Called on every setStatus, outside the lock. It is read once into a local before use.
     */
    public CacheStatusListener.StatusCallback statusCallback;
    public DeleteListener deleteListener;

    /**
     * Zero or less means unbounded; EMPTY uses 0, so it never evicts.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // accessOrder true makes get and put move an entry to the end, so the eldest entry is the
        // least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each put that adds a key, so at most one entry is dropped per put.
                // For example, with capacity 2, adding a third uri makes size 3 > 2, and the least
                // recently used entry goes.
                if (AudioCacheMap.this.capacity <= 0 || size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // Runs inside put, so the file deletion and the listener call happen while the
                // caller holds this map's lock.
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    static void init(Context context) {
        // Until this runs, directory is null and getDirectory returns "".
        directory = new File(context.getFilesDir(), "audio_cache");
    }

    private void evict(String fromUri, CacheItem item) {
        // An empty file name means nothing was downloaded, so there is no file to delete.
        if (item.fileName.length() > 0) {
            File file = new File(directory, item.fileName);
            if (file.exists()) {
                boolean isSuccess = file.delete();
                // The listener hears only about files that existed, with whether the delete
                // succeeded.
                if (deleteListener != null) {
                    deleteListener.onDeleted(fromUri, file.getAbsolutePath(), isSuccess);
                }
            }
        }
    }

    /** The stored item, created on first use. */
    private CacheItem obtain(String fromUri) {
        // Callers hold the lock. The put may evict another entry once the map is over capacity.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** Copies the other map's items into this one; the other map's item wins over one of the same uri. */
    public void mergeFrom(AudioCacheMap other) {
        // A null map or a merge into itself does nothing.
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its own lock, and that lock is released before
        // this one is taken, so two maps never hold both locks at once.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // The CacheItem objects are shared, not copied, so later changes through either
                // map show in both. Each put can evict, so merging more items than the capacity
                // keeps only the last ones.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean isCached(String fromUri) {
        // This get counts as a use and moves the entry to the most recent end.
        CacheItem item = items.get(fromUri);
        return item != null && item.isCached;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** The stored item itself, or an empty one when the uri has no entry. */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The empty item is not stored, so changes made to it do not reach the map.
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory() {
        return directory != null ? directory.getAbsolutePath() : "";
    }

    /** The full path of the uri's cached file, or "" when it has no file name. */
    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        // The path is built from getDirectory(), so the file name stays relative to the cache
        // folder.
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    public String getTempPath(String fromUri) {
        String path = getFilePath(fromUri);
        // For example, ".../audio_cache/x.mp3" gives ".../audio_cache/x.mp3.tmp"; a uri with no
        // file name gives "".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /** A file name no other download uses, with the extension of the uri. */
    public String newFileName(String fromUri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        return UUID.randomUUID().toString()
                + (extension != null && extension.length() > 0 ? "." + extension : "");
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        // Null is stored as "", so evict and getFilePath can call length() without a null check.
        obtain(fromUri).fileName = fileName != null ? fileName : "";
    }

    public synchronized void setAvailable(String fromUri, boolean isAvailable) {
        obtain(fromUri).isCached = isAvailable;
    }

    public synchronized void setSize(String fromUri, int size) {
        obtain(fromUri).size = size;
    }

    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown uri reports NONE without creating an entry.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String fromUri, CacheItem.CacheState state) {
        // The lock covers only the write; the callback runs after it is released, so listener code
        // never runs while holding this map's lock.
        synchronized (this) {
            obtain(fromUri).state = state;
        }
        CacheStatusListener.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(fromUri, state);
        }
    }

    /**
     * Size and state are set under separate lock holds, so a reader in between can see the new
     * size with the old state.
     */
    public void setSizeAndStatus(String fromUri, int size, CacheItem.CacheState state) {
        setSize(fromUri, size);
        setStatus(fromUri, state);
    }

    /**
     * Reads the named file into this map. Throws FileNotFoundException when there is no such file;
     * returns early, leaving the map part-filled, once the token is cancelled.
     */
    public void load(Context context, String filename, CancelToken token) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file; AudioCacheLoader relies
        // on this to reply FILE_NOT_FOUND.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        try {
            // The file is decoded as UTF-8, the same encoding save writes.
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                // Checked before each entry; entries read before the cancel stay in the map.
                if (token != null && token.isCancelled()) {
                    return;
                }
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = json.optString("fileName", "");
                item.isCached = json.optBoolean("isCached");
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // reported below as an IOException.
                item.state = CacheItem.CacheState.valueOf(json.optString("state", "NONE"));
                item.size = json.optInt("size");
                synchronized (this) {
                    // getString throws when "uri" is missing, unlike the opt reads. Each put can
                    // evict, so a file with more entries than the capacity drops its earliest
                    // entries and deletes their files.
                    items.put(json.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Both parse failures become an IOException naming the file, which the loader reports
            // as ERROR.
            throw new IOException(filename + ": " + e.getMessage(), e);
        }
    }

    /** Writes this map to the named file; a cancelled save leaves the file as it was. */
    public void save(Context context, String filename, CancelToken token) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The whole array is built under one lock hold, so it is a consistent snapshot.
            // Iterating entrySet does not reorder the map.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (token != null && token.isCancelled()) {
                        // Returns before the file is opened, so a cancelled save leaves the old
                        // file untouched.
                        return;
                    }
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("fileName", item.fileName)
                            .put("isCached", item.isCached)
                            .put("state", item.state.name())
                            .put("size", item.size));
                }
            }
        } catch (JSONException e) {
            throw new IOException(filename + ": " + e.getMessage(), e);
        }
        // MODE_PRIVATE truncates the file, and it is opened only after the whole array is built.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
