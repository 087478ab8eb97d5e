package com.cysalio.saad.lamjarred.arabicsong;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks. Indices are positions in the list everywhere (rows, extras, menu
 * item ids); shuffling changes only the order in which the tracks are played.
 *
 * A playlist is built straight from a screen's resource arrays (Builder.fromResources), or, when
 * an entry of those arrays is itself a playlist file (.m3u), expanded by a playlist
 * manager (PlaylistExpander), which reads that file and puts its tracks in its place. The
 * managers keep it in a JSON file in the app's files dir (PlaylistLoader).
 */
public class Playlist {

    ////////////////////////////////////////////////////////////
    //
    // Enums
    //
    ////////////////////////////////////////////////////////////

    public enum PlaylistLoadMode {
        AUTOMATIC
    }

    /**
     * Stored by name in the screens' preferences; the names never change.
     */
    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Stored by name in the screens' preferences; the names never change.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why next() is called: MANUAL when the user asks for the next track (it moves on even
     * under ONE_TRACK), TRACK_ENDED when the playing track has finished (under ONE_TRACK the
     * same track is played again).
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }


    ////////////////////////////////////////////////////////////
    //
    // Fields
    //
    ////////////////////////////////////////////////////////////

    // The application context, for the assets read while expanding; every class here that is
    // given a context keeps it.
    private static volatile Context appContext;

    public String id;
    public String name;
    public String ownerClassName;
    public PlaylistLoadMode loadMode;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * A new or loaded playlist starts Stopped. This field is not written to the JSON file.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    // Folder of the app's assets that asset urls are relative to ("" for the assets' root)
    public String assetFolder;
    // When the list was built or expanded (not when it was saved)
    public long timestamp;

    /**
     * This list is owned by the playlist and never changes size, so order stays a permutation of
     * its positions.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid list position; setCurrentIndex keeps it so.
     */
    private int currentIndex;
    // Play order under SHUFFLE: order[k] is the list position played k-th
    private int[] order;


    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        this.assetFolder = folderOf(id);
        this.timestamp = System.currentTimeMillis();
        // An empty list has no current track.
        this.currentIndex = items.isEmpty() ? -1 : 0;
        // Starts as the identity order {0, 1, 2, ...}, so SHUFFLE before any shuffle() plays in
        // list order.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }


    ////////////////////////////////////////////////////////////
    //
    // Static methods
    //
    ////////////////////////////////////////////////////////////

    /**
     * True when an entry of the screen's track arrays is a playlist file, which has to be
     * expanded (by a playlist manager) before its tracks are known.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // This keeps the application context for a later expansion that reads assets. Only the
        // file names decide the result.
        remember(context);
        for (String file : context.getResources().getStringArray(trackFilesResId)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen hands its list to the playback service; nothing needs preparing.
     */
    public static boolean prepare() {
        return true;
    }

    static boolean isPlaylistFile(String file) {
        if (file == null) {
            return false;
        }
        String path = file.toLowerCase(Locale.US);
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        return path.endsWith(".m3u");
    }

    // The asset folder is the first segment of the playlist id, e.g. "Audio464917" for
    // "Audio464917/playlist_892063_245788_464917".
    static String folderOf(String id) {
        // slash > 0: an id without "/" or starting with "/" has no folder.
        int slash = (id != null) ? id.indexOf('/') : -1;
        return (slash > 0) ? id.substring(0, slash) : "";
    }

    private static void remember(Context context) {
        if (context != null) {
            // Only the application context is kept, so the static field never holds on to an
            // Activity.
            appContext = context.getApplicationContext();
        }
    }

    /**
     * The four arrays are parallel. A shorter titles, descriptions or types array throws
     * ArrayIndexOutOfBoundsException, and an unknown type name throws IllegalArgumentException
     * from valueOf.
     */
    private static List<AudioItem> createItems(String[] files, String[] titles,
            String[] descriptions, String[] trackTypes) {
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            list.add(new AudioItem(files[i], titles[i], descriptions[i],
                    AudioItem.TrackType.valueOf(trackTypes[i])));
        }
        return list;
    }


    ////////////////////////////////////////////////////////////
    //
    // Items and current index
    //
    ////////////////////////////////////////////////////////////

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * The item at a list position, or null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /**
     * The position of the current track, or -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index clears the current track rather than throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, not even while there is no current track.
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        if (url != null) {
            for (int i = 0; i < items.size(); i++) {
                // The first match wins when a URL appears twice.
                if (url.equals(items.get(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }


    ////////////////////////////////////////////////////////////
    //
    // Comparisons
    //
    ////////////////////////////////////////////////////////////

    /**
     * The same playlist (same id), possibly another instance of it.
     */
    public boolean matches(Playlist other) {
        // Playlists without an id never match, not even each other.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * This very instance.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * True when both lists play the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        // Tracks are compared in play order, so the same tracks shuffled differently do not match.
        for (int position = 0; position < size(); position++) {
            if (!AudioItem.areSame(items.get(indexAt(position)),
                                   other.items.get(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }


    ////////////////////////////////////////////////////////////
    //
    // Navigation
    //
    ////////////////////////////////////////////////////////////

    /**
     * Makes a new random play order. The current track comes first, so playing goes on from it
     * through all the others. The list order (getItem) does not change.
     */
    public void shuffle() {
        // Fisher–Yates: every play order is equally likely.
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            // j runs from 0 to i inclusive; excluding i would bias the order.
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        if (isValidIndex(currentIndex)) {
            // The current track is swapped to the front. With order {2,0,1} and current 1,
            // position is 2 and order becomes {1,0,2}.
            int position = positionInOrder(currentIndex);
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Moves to the next track in play order (list order under SEQUENTIAL, the shuffled order
     * under SHUFFLE). After the last track ALL_TRACKS wraps to the first; otherwise the index
     * stays. A finished track (TRACK_ENDED) under ONE_TRACK stays on the same track.
     *
     * @return true when there is a track to play at the (new) current index
     */
    public boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // With no current track, playing starts at the first track in play order.
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        // ONE_TRACK holds only for a finished track; a manual next still moves on.
        if ((reason != AdvanceReason.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // At the end without ALL_TRACKS, the index stays on the last track and false is
                // returned.
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first track ALL_TRACKS wraps to the
     * last, otherwise the index stays.
     *
     * @return true when the index moved
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (currentIndex == -1) {
            // With no current track, previous starts from the last track in play order.
            currentIndex = indexAt(count - 1);
            return true;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    // List position of the track played at a position of the play order
    private int indexAt(int position) {
        // Under SEQUENTIAL order is ignored, so switching the mode never needs order rebuilt.
        return (playlistMode == PlaylistMode.SHUFFLE) ? order[position] : position;
    }

    // Position in the play order of the track at a list position
    private int positionOf(int index) {
        return (playlistMode == PlaylistMode.SHUFFLE) ? positionInOrder(index) : index;
    }

    private int positionInOrder(int index) {
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        // -1 only when index is not in order, which a permutation of all positions rules out for a
        // valid index.
        return -1;
    }


    ////////////////////////////////////////////////////////////
    //
    // Builder
    //
    ////////////////////////////////////////////////////////////

    /**
     * Builds a playlist from a screen's resource arrays, or, without them, the empty seed that a
     * playlist manager expands.
     */
    public static class Builder {
        public String id;
        public String ownerClassName;
        public PlaylistLoadMode loadMode;
        public PlaylistMode playlistMode;
        public RepeatMode repeatMode;

        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            remember(context);
        }

        /**
         * Adds one track for each entry of the four parallel arrays, as they are (playlist files
         * are not read).
         */
        public Builder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            items.addAll(createItems(resources.getStringArray(filesResId),
                                     resources.getStringArray(titlesResId),
                                     resources.getStringArray(descriptionsResId),
                                     resources.getStringArray(trackTypesResId)));
            return this;
        }

        public Playlist build() {
            // The builder's list is copied, so later fromResources calls do not change a built
            // playlist. The name stays null.
            Playlist playlist = new Playlist(id, null, new ArrayList<>(items));
            // Null modes keep the field defaults, SEQUENTIAL and OFF.
            playlist.setup(ownerClassName, loadMode, playlistMode, repeatMode);
            return playlist;
        }
    }

    private void setup(String ownerClassName, PlaylistLoadMode loadMode,
            PlaylistMode playlistMode, RepeatMode repeatMode) {
        this.ownerClassName = ownerClassName;
        this.loadMode = loadMode;
        if (playlistMode != null) {
            this.playlistMode = playlistMode;
        }
        if (repeatMode != null) {
            this.repeatMode = repeatMode;
        }
        // Since currentIndex is 0 here (or -1 when empty), shuffling keeps the first list track
        // playing first.
        if (this.playlistMode == PlaylistMode.SHUFFLE) {
            shuffle();
        }
    }


    ////////////////////////////////////////////////////////////
    //
    // Expander
    //
    ////////////////////////////////////////////////////////////

    /**
     * Turns a screen's track arrays into a playlist on a playlist manager's worker thread. An
     * entry that is a playlist file is read (an ASSET entry from the app's assets in the
     * playlist's asset folder, any other over HTTP) and its tracks take its place; the other
     * entries pass through. cancel() may be called from another thread while expand() runs.
     */
    public static class PlaylistExpander {
        public final String id;
        public final String name;

        // Copied onto the expanded playlist
        public PlaylistLoadMode loadMode;
        public PlaylistMode playlistMode;
        public RepeatMode repeatMode;
        public String ownerClassName;

        /**
         * true until expand() starts. isPending() also turns false once cancelled.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile Playlist playlist;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // running is set before pending is cleared, so another thread never sees a started
            // expander as neither pending nor running.
            running = true;
            pending = false;
            try {
                String folder = folderOf(id);
                List<AudioItem> expanded = new ArrayList<>();
                for (int i = 0; i < files.length; i++) {
                    // A cancel is checked before each entry. An entry's playlist file stops at its
                    // next line inside parse().
                    if (cancelled) {
                        return this;
                    }
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (isPlaylistFile(files[i])) {
                        expanded.addAll(readPlaylistFile(files[i], titles[i], descriptions[i],
                                                         type, folder));
                    } else {
                        expanded.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // A cancelled expansion publishes no playlist, even when every entry was read.
                if (!cancelled) {
                    Playlist result = new Playlist(id, name, expanded);
                    result.setup(ownerClassName, loadMode, playlistMode, repeatMode);
                    playlist = result;
                }
            } catch (IOException e) {
                // One unreadable playlist file fails the whole expansion: playlist stays null and
                // getPlaylist() returns null.
                e.printStackTrace();
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * The expanded playlist, or null when expanding failed or was cancelled.
         */
        public Playlist getPlaylist() {
            // A cancel after a successful expansion still hides its result.
            return cancelled ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        private List<AudioItem> readPlaylistFile(String file, String title, String description,
                AudioItem.TrackType type, String folder) throws IOException {
            List<String[]> entries;
            if (type == AudioItem.TrackType.ASSET) {
                // With folder "Audio1" and file "lists/a.m3u", the asset opened is
                // "Audio1/lists/a.m3u". With folder "", the file name is used as is.
                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + file : file;
                // appContext stays null until remember() has been called with a non-null context.
                InputStream in = appContext.getAssets().open(path);
                try {
                    entries = parse(in);
                } finally {
                    in.close();
                }
            } else {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                try {
                    InputStream in = connection.getInputStream();
                    try {
                        entries = parse(in);
                    } finally {
                        in.close();
                    }
                } finally {
                    connection.disconnect();
                }
            }

            List<AudioItem> tracks = new ArrayList<>();
            for (String[] entry : entries) {
                String location = entry[0];
                String url;
                AudioItem.TrackType trackType = type;
                // An entry containing "://" is an absolute address and is used unchanged.
                if (location.contains("://")) {
                    // A web address inside an asset playlist is a file on a web server
                    url = location;
                    if (type == AudioItem.TrackType.ASSET) {
                        trackType = AudioItem.TrackType.REMOTE_FILE;
                    }
                } else if (type == AudioItem.TrackType.ASSET) {
                    // Relative to the playlist file's own folder among the assets
                    url = file.substring(0, file.lastIndexOf('/') + 1) + location;
                } else {
                    url = new URL(new URL(file), location).toString();
                }
                // An #EXTINF title wins; otherwise every track takes the entry's title. All of
                // them share its description.
                tracks.add(new AudioItem(url, (entry[1] != null) ? entry[1] : title, description,
                                         trackType));
            }
            return tracks;
        }

        // Reads the entries of an .m3u file as {location, title or null}
        private List<String[]> parse(InputStream in) throws IOException {
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            List<String[]> entries = new ArrayList<>();
            String title = null;
            String line;
            // Lines are trimmed below, so indented lines count too. A cancel returns the entries
            // read so far, which expand() then discards.
            while (((line = reader.readLine()) != null) && !cancelled) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // #EXTINF:seconds,title
                    int comma = line.indexOf(',');
                    // "#EXTINF:215,Artist - Song" gives "Artist - Song". Without a comma there is
                    // no title.
                    title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                } else if ((line.length() > 0) && !line.startsWith("#")) {
                    entries.add(new String[] {line, title});
                    // An #EXTINF title applies only to the next location line.
                    title = null;
                }
            }
            return entries;
        }
    }


    ////////////////////////////////////////////////////////////
    //
    // Loader
    //
    ////////////////////////////////////////////////////////////

    /**
     * Reads (load, then createPlaylist) or writes (save) a playlist file in the app's files dir
     * on a playlist manager's worker thread. Another thread cancels a load by setting state to
     * CANCELLED; a save always runs to its end.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile because another thread sets CANCELLED while load runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        // When the playlist was built or expanded
        public long timestamp;

        private Playlist playlist;

        /**
         * Used for load(); playlist stays null until a load succeeds.
         */
        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            // The loader's timestamp always mirrors the playlist's own.
            this.timestamp = playlist.timestamp;
        }

        /**
         * Reads a playlist file.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist file
         */
        public void load(Context context, String filename) throws IOException {
            remember(context);
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                // A missing file throws FileNotFoundException, which is an IOException, and the
                // state becomes FAILED.
                Reader reader = new InputStreamReader(context.openFileInput(filename),
                                                      StandardCharsets.UTF_8);
                try {
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) > 0) {
                        // A cancelled load returns normally with state CANCELLED and no playlist;
                        // the finally still closes the reader.
                        if (state == LoaderState.CANCELLED) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                playlist = fromJson(new JSONObject(text.toString()));
                timestamp = playlist.timestamp;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            // DONE unless a cancel arrived in the meantime.
            setState(LoaderState.DONE);
        }

        /**
         * The playlist read by load, or null when nothing was read.
         */
        public Playlist createPlaylist(Context context) {
            remember(context);
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            remember(context);
            // Set unconditionally, so a save goes ahead even after a cancel.
            state = LoaderState.RUNNING;
            try {
                // The JSON is built before the file is opened, so a JSONException leaves any
                // existing file untouched.
                byte[] bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Cannot write playlist file: " + filename, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            setState(LoaderState.DONE);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        // A cancel that came in meanwhile is kept
        private void setState(LoaderState newState) {
            // CANCELLED is final: no later DONE or FAILED overwrites it.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            // org.json's put() with a null value removes the key, so null fields are left out.
            // string() reads them back as null.
            json.put("name", playlist.name);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("assetFolder", playlist.assetFolder);
            json.put("loadMode", (playlist.loadMode != null) ? playlist.loadMode.name() : null);
            json.put("playlistMode", playlist.playlistMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // currentIndex and order are saved, so a shuffled list resumes in the same order;
            // fromJson never reshuffles.
            json.put("currentIndex", playlist.currentIndex);
            json.put("timestamp", playlist.timestamp);
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("url", item.url);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("type", (item.type != null) ? item.type.name() : null);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray itemsJson = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                String type = string(itemJson, "type");
                AudioItem item = new AudioItem(string(itemJson, "url"), string(itemJson, "title"),
                        string(itemJson, "description"),
                        (type != null) ? AudioItem.TrackType.valueOf(type) : null);
                item.artist = string(itemJson, "artist");
                item.album = string(itemJson, "album");
                item.year = string(itemJson, "year");
                items.add(item);
            }

            // The constructor derives assetFolder, the timestamp and an identity order. All three
            // are replaced below by the saved values.
            Playlist playlist = new Playlist(string(json, "id"), string(json, "name"), items);
            playlist.ownerClassName = string(json, "ownerClassName");
            playlist.assetFolder = string(json, "assetFolder");
            String loadMode = string(json, "loadMode");
            playlist.loadMode = (loadMode != null) ? PlaylistLoadMode.valueOf(loadMode) : null;
            playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.timestamp = json.getLong("timestamp");
            JSONArray order = json.getJSONArray("order");
            // A saved order of another length would break indexAt, so the file is rejected.
            if (order.length() != items.size()) {
                throw new JSONException("Play order does not fit the items");
            }
            for (int i = 0; i < order.length(); i++) {
                playlist.order[i] = order.getInt(i);
            }
            // A saved index outside the list becomes -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull() is true for a missing key as well as for JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
