/*
 * PlaylistBuilder gathers AudioItems from a screen's parallel string arrays, fetching and
 * expanding remote m3u or pls lists, and build makes the Playlist, shuffling it when SHUFFLE is
 * set. A Playlist keeps its own copy of the items, an order array that starts as a permutation of
 * their indexes, and currentIndex. next and previous step through positions of that order and turn
 * them back into indexes. PlaylistFile saves a Playlist as JSON with its order and current index,
 * and rebuilds it on reading. The builder and the file each keep a volatile state, so another
 * thread can cancel them while they run.
 */
package com.ixlerel.dev14664.app746455;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one audio screen, with the screen's play modes and the track that is current.
 * {@link #id} is the class name of the screen the playlist belongs to. Indexes are positions in the
 * list as built; in SHUFFLE mode next and previous follow a shuffled order of those indexes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where the tracks come from: AUTOMATIC = the screen's string-array resources. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the current track changes: the user asked, the track ended, or it failed to play. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED, ERROR }

    private static final String TAG = "Playlist";

    /**
     * Counts every constructor call in the process, so playlists read from files count as well as
     * those made by builders.
     */
    private static final AtomicInteger builtCount = new AtomicInteger();

    public String id;
    public String title;
    /** The asset folder of the playlist's asset tracks. */
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /** The shuffled order: order[n] is the index played n-th in SHUFFLE mode. */
    private int[] order;
    /**
     * -1 means there is no current track; next then starts at the first position of the play
     * order, and previous at the last.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, String folder, PlaylistSource source,
             ShuffleMode shuffleMode, RepeatMode repeatMode, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.source = source;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        // The items are copied, so later changes to the caller's list leave the playlist alone;
        // order starts as the identity 0..n-1.
        this.items = new ArrayList<>(items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        builtCount.incrementAndGet();
    }

    /** The number of playlists built (by builders or from files) in this process. */
    public static int getMetrics() {
        return builtCount.get();
    }

    /**
     * Whether the screen's tracks must be expanded by the playlist manager: true when an entry is
     * a remote playlist (track type PLAYLIST at an http or https URI).
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        // Only positions that both arrays have are checked, so extra entries in the longer array
        // are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]) == TrackType.PLAYLIST && isWebUri(files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isWebUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public int size() {
        return items.size();
    }

    /** The same playlist: the same id (the same screen). False for null. */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same tracks in the same order, on the same current track. False for null. */
    public boolean contentEquals(Playlist other) {
        // The current index is compared too, but the shuffle order and the modes are not;
        // hasSameShuffle compares the order.
        if (other == null || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same shuffled order. */
    public boolean hasSameShuffle(Playlist other) {
        // Compares the order arrays even when either playlist plays sequentially.
        return other != null && Arrays.equals(order, other.order);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is not checked. An out-of-range value makes getCurrentItem return null, and next
     * then starts from the first position.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /** The item at the index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new shuffled order. */
    public void shuffle() {
        // Each position from the end swaps with a random one at or before it, so order stays a
        // permutation of the indexes. currentIndex is kept, so the current track stays current at
        // its new position.
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * The position must lie in 0..size-1; in SEQUENTIAL mode the position and the index are the
     * same.
     */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** The position of an index in the play order; -1 for none. */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(index) ? index : -1;
        }
        // A linear search of the order; an index not found, -1 included, gives -1.
        for (int n = 0; n < order.length; n++) {
            if (order[n] == index) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order and tells whether there is one. A track that ended
     * under ONE_TRACK stays current. Past the last track the list starts again under ALL_TRACKS or
     * when the user asked; otherwise there is no next track and the index stays.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A track that fails under ONE_TRACK comes with ERROR and moves on, so it is not replayed.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // Example: in SHUFFLE with order [2,0,1] and current index 0, the position is 1, so the
        // next position is 2 and the next index 1. With no valid current index the position is -1,
        // and the list starts at position 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Example with three tracks, repeat OFF, at the last position: TRACK_ENDED or ERROR
            // returns false and the index stays; MANUAL wraps to position 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track of the play order; before the first comes the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat modes play no part here. From no current track (-1) the position becomes -2 and
        // wraps to the last.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Builds a playlist from the four parallel string arrays of a screen. Entries of track type
     * PLAYLIST at an http(s) URI are expanded: the m3u or pls file is fetched and each of its
     * entries becomes a track. The expansion runs on a worker thread and can be cancelled.
     */
    public static class PlaylistBuilder {

        /**
         * addTracks moves only from PENDING to RUNNING to FINISHED; cancel sets CANCELLED from any
         * state, and addTracks never overwrites it.
         */
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Matches pls lines such as File3=... or Title3=..., in any case: group 1 is the key,
         * group 2 the entry number and group 3 the value.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");
        /**
         * Tested on the end of the resolved URI: one ending in .mp3 is a FILE, while one with a
         * query after the extension, or with no extension, becomes a LIVE_STREAM.
         */
        private static final Pattern AUDIO_FILE =
                Pattern.compile("(?i).*\\.(mp3|m4a|aac|ogg|oga|opus|wav|flac|mp4)$");

        public String id;
        public String title;
        /** The asset folder; it becomes the playlist's folder. */
        public String assetPath;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so that a cancel from another thread is seen by the loops that poll
         * isCancelled.
         */
        private volatile State state = State.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** A builder titled with the app's name. */
        public PlaylistBuilder(Context context) {
            // The id is left null here.
            this(null, String.valueOf(
                    context.getApplicationInfo().loadLabel(context.getPackageManager())));
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * The arrays are parallel: titles, descriptions and types need at least as many entries as
         * files, or an ArrayIndexOutOfBoundsException ends the call.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // Only the first call moves the state; a later call finds FINISHED and leaves it.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Cancellation is checked between entries; tracks added before it stay in the builder.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                TrackType type = TrackType.parse(trackTypes[i]);
                // Only PLAYLIST entries at http or https are fetched; every other entry, a
                // PLAYLIST at a local path included, becomes one item as given.
                if (type == TrackType.PLAYLIST && isWebUri(files[i])) {
                    try {
                        addRemotePlaylist(files[i], titles[i], descriptions[i]);
                    } catch (IOException e) {
                        // A remote list that cannot be read is logged and skipped, and the
                        // screen's remaining entries are still added.
                        Log.w(TAG, "Remote playlist " + files[i] + " not read", e);
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            return this;
        }

        /** Adds the entries of the m3u or pls file at the URL, resolved against it. */
        private void addRemotePlaylist(String url, String title, String description)
                throws IOException {
            // The fetch blocks the calling thread, for at most the timeouts below at each step.
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // Connecting and each read give up after 15 s with an IOException, which drops this
            // list.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String[]> entries = new ArrayList<>();
            // Keyed by entry number, so pls entries come out in numeric order, File2 before
            // File10, whatever their order in the file.
            TreeMap<Integer, String[]> plsEntries = new TreeMap<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    Matcher pls = PLS_LINE.matcher(line);
                    // An #EXTINF line such as "#EXTINF:123,Artist - Song" hands the text after the
                    // first comma to the next URI line only.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (pls.matches()) {
                        int number = Integer.parseInt(pls.group(2));
                        String[] entry = plsEntries.get(number);
                        if (entry == null) {
                            entry = new String[2];
                            plsEntries.put(number, entry);
                        }
                        // Slot 0 holds the file and slot 1 the title.
                        entry["file".equalsIgnoreCase(pls.group(1)) ? 0 : 1] = pls.group(3).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")
                            && !line.contains("=")) {
                        entries.add(new String[]{line, entryTitle});
                        entryTitle = null;
                    }
                }
            } finally {
                // try-with-resources closes the reader before this finally runs, so the connection
                // is dropped last.
                connection.disconnect();
            }
            // A cancelled read adds none of the list's entries.
            if (isCancelled()) {
                return;
            }
            // m3u entries come first in file order, then pls entries by number.
            entries.addAll(plsEntries.values());
            for (String[] entry : entries) {
                // A pls Title with no File line gives no track.
                if (entry[0] == null) {
                    continue;
                }
                // Relative entries resolve against the list's URL: "b.mp3" in a list at /dir/x.m3u
                // becomes /dir/b.mp3 on the same host. An entry that cannot be resolved throws
                // MalformedURLException, which ends the list with its earlier entries already
                // added.
                String uri = new URL(base, entry[0]).toString();
                TrackType type = AUDIO_FILE.matcher(uri).matches()
                        ? TrackType.FILE : TrackType.LIVE_STREAM;
                // An entry without its own title takes the title of the screen entry that named
                // the list; the description is always the screen entry's.
                String entryTitle = TextUtils.isEmpty(entry[1]) ? title : entry[1];
                items.add(new AudioItem(uri, entryTitle, description, type));
            }
        }

        public Playlist build() {
            // The Playlist copies the items, so build can be called again; under SHUFFLE each
            // build draws its own order.
            Playlist playlist = new Playlist(id, title, assetPath, source, shuffleMode,
                    repeatMode, items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * A playlist saved as JSON in an app-private file, with the time it was written. A read can be
     * cancelled from another thread by setting {@link #state} to CANCELLED.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that setting CANCELLED on another thread stops a read in progress.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;

        /**
         * Set by the writing constructor or by a successful read, and null otherwise.
         */
        private Playlist playlist;

        /** For reading. */
        public PlaylistFile() {
        }

        /** For writing the playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistFileState.FAILED;
        }

        /**
         * Only a RUNNING state is ended, so a CANCELLED set during the work is not overwritten
         * with FINISHED or FAILED.
         */
        private void finish(PlaylistFileState end) {
            if (state == PlaylistFileState.RUNNING) {
                state = end;
            }
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none and IOException when it
         * cannot be read or parsed; a cancelled read returns early, leaving the state CANCELLED.
         */
        public void read(Context context, String filename) throws IOException {
            // Cancelled before it starts: nothing is read and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            // RUNNING replaces any earlier end state, so one PlaylistFile can be read again.
            state = PlaylistFileState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Checked after each chunk arrives; on cancel the reader is still closed and
                    // the playlist is left unset.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                JSONObject json = new JSONObject(text.toString());
                // A file without timestamp, items or order throws JSONException, which is passed
                // on as an IOException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (IOException e) {
                finish(PlaylistFileState.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                finish(PlaylistFileState.FAILED);
                throw new IOException("Playlist file " + filename + " is not valid", e);
            }
            finish(PlaylistFileState.FINISHED);
        }

        /** The playlist read by {@link #read}. */
        public Playlist toPlaylist(Context context) {
            // context is not used. The result is null until a read succeeds, unless the object was
            // made for writing.
            return playlist;
        }

        /** Writes the playlist with the current time. */
        public void write(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                // The time is taken just before writing and kept in the field as well as in the
                // JSON.
                timestamp = System.currentTimeMillis();
                writer.write(toJson(playlist, timestamp).toString());
            } catch (IOException e) {
                finish(PlaylistFileState.FAILED);
                throw e;
            } catch (JSONException e) {
                finish(PlaylistFileState.FAILED);
                throw new IOException("Playlist " + playlist.id + " not written", e);
            }
            finish(PlaylistFileState.FINISHED);
        }

        /**
         * putOpt leaves out null values, and fromJson reads such keys back as null. The order is
         * saved so that a restored shuffle plays the same sequence.
         */
        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("trackType", item.trackType.name())
                        .putOpt("artist", item.artist)
                        .putOpt("album", item.album)
                        .putOpt("year", item.year)
                        .putOpt("genre", item.genre));
            }
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .putOpt("id", playlist.id)
                    .putOpt("title", playlist.title)
                    .putOpt("folder", playlist.folder)
                    .putOpt("source", playlist.source != null ? playlist.source.name() : null)
                    .putOpt("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null)
                    .putOpt("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null)
                    .put("currentIndex", playlist.currentIndex)
                    .put("order", order)
                    .put("items", items);
        }

        /**
         * Rebuilds through the constructor, which counts toward getMetrics; each item needs a uri,
         * and its other fields are optional.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
                        o.optString("description"), TrackType.parse(o.optString("trackType")));
                // optString with a null fallback keeps a missing tag null rather than "".
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                item.genre = o.optString("genre", null);
                items.add(item);
            }
            String source = json.optString("source", null);
            String shuffleMode = json.optString("shuffleMode", null);
            String repeatMode = json.optString("repeatMode", null);
            Playlist playlist = new Playlist(json.optString("id", null),
                    json.optString("title", null), json.optString("folder", null),
                    source != null ? PlaylistSource.valueOf(source) : null,
                    shuffleMode != null ? ShuffleMode.valueOf(shuffleMode) : null,
                    repeatMode != null ? RepeatMode.valueOf(repeatMode) : null, items);
            JSONArray order = json.getJSONArray("order");
            // A saved order is used only when its length matches the items; otherwise the playlist
            // keeps the identity order from the constructor.
            if (order.length() == playlist.order.length) {
                for (int n = 0; n < order.length(); n++) {
                    playlist.order[n] = order.getInt(n);
                }
            }
            // A file without currentIndex gives -1, meaning no current track.
            playlist.currentIndex = json.optInt("currentIndex", -1);
            return playlist;
        }
    }
}
