package com.galmebex.eungeung.newmp3.music.hhgj;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The ordered tracks of one screen, with the cursor on the current track and the play order that
 * previous/next follow under the repeat and shuffle modes.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the player moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** Where the tracks come from: AUTOMATIC lists are made from the screen's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    private static Random random;

    /** The path given to the builder, e.g. "Audio475704/playlist_906139_702461_475704". */
    public String id;
    public String name;
    /** Asset sub-folder of the bundled tracks (the first part of the path), may be null. */
    public String folder;
    /** Class name of the screen that owns the list. */
    public String ownerClassName;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    // What the list knows about itself; a podcast feed fills these from its channel.
    public String description;
    public String url;
    public String author;
    public String coverArt;
    public String genre;
    public String type;
    public String category;
    public String group;
    public int position;
    /** Epoch ms when the list was first built, and when it was last built or expanded. */
    public long created;
    public long updated;

    /** The arrays the list was built from, before any feed was expanded. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    private final List<AudioItem> items;
    private int[] order;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when a screen's arrays name a track that stands for a list (a podcast feed): such a
     * screen gets its playlist from its manager, which expands the list and saves it.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (!TextUtils.isEmpty(files[i]) && AudioItem.TrackType.valueOf(types[i].trim()).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Makes sure the shared defaults (the shuffle's random source) are in place. */
    public static synchronized void ensureDefaults() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The track's cache key (its uri), or null for an invalid index. */
    public String getItemKey(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no track current. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when absent. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order and returns it. A completed track is played again
     * under ONE_TRACK; past the last track the order starts again under ALL_TRACKS, otherwise the
     * cursor stays and null is returned.
     */
    public AudioItem next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return null;
        }
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return getCurrentItem();
        }
        int step = orderPosition(currentIndex) + 1;
        if (step >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            step = 0;
        }
        currentIndex = indexAtStep(step);
        return getCurrentItem();
    }

    /**
     * Moves to the previous track of the play order and returns it. Before the first track the
     * order wraps to its end under ALL_TRACKS, otherwise the cursor stays and null is returned.
     */
    public AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        int step = orderPosition(currentIndex) - 1;
        if (step < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            step = items.size() - 1;
        }
        currentIndex = indexAtStep(step);
        return getCurrentItem();
    }

    /** Draws a new random play order that starts with the current track. */
    public void shuffle() {
        ensureDefaults();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        int first = orderPosition(currentIndex);
        if (first > 0) {
            order[first] = order[0];
            order[0] = currentIndex;
        }
    }

    /** Same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        return other != null && sameTracks(other) && Arrays.equals(order, other.order);
    }

    /** The same logical list (the same id); null-safe. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same list with the same tracks in the same places. */
    public boolean contentEquals(Object other) {
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && sameTracks((Playlist) other);
    }

    private boolean sameTracks(Playlist other) {
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /** The position of index in the play order; -1 for none. */
    private int orderPosition(int index) {
        if (index == -1) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAtStep(int step) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[step] : step;
    }

    /** The folder part of a path "folder/name", or null. */
    private static String folderOf(String path) {
        int slash = (path == null ? -1 : path.lastIndexOf('/'));
        return slash > 0 ? path.substring(0, slash) : null;
    }

    /** The name part of a path "folder/name". */
    private static String nameOf(String path) {
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Builds a playlist from a screen's four string arrays (files, titles, descriptions, types).
     * A track whose type stands for a list, a podcast feed, is fetched and replaced by its
     * episodes. build() runs on one thread and cancel() may be called from another.
     */
    public static class PlaylistBuilder {
        private static final int TIMEOUT_MS = 15000;

        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        public String description;
        public String url;
        public String author;
        public String coverArt;
        public String genre;
        public String type;
        public String category;
        public String group;
        public int position;
        public long created;
        public long updated;

        /** The arrays gathered so far; addTracks appends to them. */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private String id;
        private String name;
        private volatile boolean running;
        private volatile boolean expanding;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        /** For a list that is known by its id and name (a manager expanding a skeleton). */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Appends the tracks of the arrays; a file already gathered is not added twice. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            List<String> allFiles = toList(this.files);
            List<String> allTitles = toList(this.titles);
            List<String> allDescriptions = toList(this.descriptions);
            List<String> allTypes = toList(this.trackTypes);
            for (int i = 0; files != null && i < files.length; i++) {
                if (!allFiles.contains(files[i])) {
                    allFiles.add(files[i]);
                    allTitles.add(at(titles, i));
                    allDescriptions.add(at(descriptions, i));
                    allTypes.add(at(types, i));
                }
            }
            this.files = allFiles.toArray(new String[0]);
            this.titles = allTitles.toArray(new String[0]);
            this.descriptions = allDescriptions.toArray(new String[0]);
            this.trackTypes = allTypes.toArray(new String[0]);
            return this;
        }

        /**
         * Returns the playlist, or null when a feed could not be fetched or read, or when the
         * build was cancelled.
         */
        public Playlist build() {
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (cancelled) {
                        return null;
                    }
                    if (TextUtils.isEmpty(files[i])) {
                        continue;
                    }
                    AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(trackTypes[i].trim());
                    if (trackType.isExpandable()) {
                        expanding = true;
                        try {
                            expandFeed(files[i], items);
                        } finally {
                            expanding = false;
                        }
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], trackType));
                    }
                }
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(items);
                playlist.id = (id != null ? id : path);
                playlist.name = (name != null ? name : nameOf(path));
                playlist.folder = folderOf(playlist.id);
                playlist.ownerClassName = ownerClassName;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.description = description;
                playlist.url = url;
                playlist.author = author;
                playlist.coverArt = coverArt;
                playlist.genre = genre;
                playlist.type = type;
                playlist.category = category;
                playlist.group = group;
                playlist.position = position;
                playlist.updated = System.currentTimeMillis();
                playlist.created = (created != 0 ? created : playlist.updated);
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
            }
        }

        /**
         * Fetches an RSS feed and adds its episodes (enclosure url, title, description); the
         * channel fills the list's own fields that are still empty.
         */
        private void expandFeed(String feedUrl, List<AudioItem> items)
                throws IOException, XmlPullParserException {
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(feedUrl).openConnection();
            feedConnection.setConnectTimeout(TIMEOUT_MS);
            feedConnection.setReadTimeout(TIMEOUT_MS);
            connection = feedConnection;
            try {
                if (cancelled) {
                    return;
                }
                int code = feedConnection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + feedUrl + " answered " + code);
                }
                try (InputStream in = feedConnection.getInputStream()) {
                    parseFeed(in, feedUrl, items);
                }
            } catch (IOException e) {
                if (!cancelled) {
                    throw e;
                }
            } finally {
                connection = null;
                feedConnection.disconnect();
            }
        }

        private void parseFeed(InputStream in, String feedUrl, List<AudioItem> items)
                throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String title = null;
            String itemDescription = null;
            String enclosure = null;
            boolean inItem = false;
            if (url == null) {
                url = feedUrl;
            }
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        inItem = true;
                        title = itemDescription = enclosure = null;
                    } else if ("enclosure".equals(tag) && inItem) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag) && inItem) {
                        title = parser.nextText().trim();
                    } else if ("description".equals(tag)) {
                        String text = parser.nextText().trim();
                        if (inItem) {
                            itemDescription = text;
                        } else if (description == null) {
                            description = text;
                        }
                    } else if (!inItem && "itunes:author".equals(tag) && author == null) {
                        author = parser.nextText().trim();
                    } else if (!inItem && "itunes:image".equals(tag) && coverArt == null) {
                        coverArt = parser.getAttributeValue(null, "href");
                    } else if (!inItem && "category".equals(tag) && genre == null) {
                        genre = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    if (!TextUtils.isEmpty(enclosure)) {
                        items.add(new AudioItem(title, itemDescription, enclosure, AudioItem.TrackType.REMOTE_FILE));
                    }
                }
            }
        }

        /** True while build() runs. */
        public boolean isRunning() {
            return running;
        }

        /** True while build() fetches a feed. */
        public boolean isExpanding() {
            return expanding;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops a build running on another thread; a feed download is broken off. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection feedConnection = connection;
            if (feedConnection != null) {
                feedConnection.disconnect();
            }
        }

        private static List<String> toList(String[] array) {
            return array == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(array));
        }

        private static String at(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files folder, with the time it was saved, and
     * loads it back. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Epoch ms when the loaded file was saved. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        /** For loading. */
        public PlaylistLoader() {
        }

        /** For saving the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time; FileNotFoundException when it is absent. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.LOADING) {
                state = LoaderState.DONE;
            }
        }

        /** The playlist of the loaded file. */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "title"), string(track, "description"),
                            string(track, "uri"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.album = string(track, "album");
                    item.artist = string(track, "artist");
                    item.year = string(track, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = string(json, "id");
                loaded.name = string(json, "name");
                loaded.folder = string(json, "folder");
                loaded.ownerClassName = string(json, "ownerClassName");
                loaded.source = (json.isNull("source") ? null : PlaylistSource.valueOf(json.getString("source")));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.description = string(json, "description");
                loaded.url = string(json, "url");
                loaded.author = string(json, "author");
                loaded.coverArt = string(json, "coverArt");
                loaded.genre = string(json, "genre");
                loaded.type = string(json, "type");
                loaded.category = string(json, "category");
                loaded.group = string(json, "group");
                loaded.position = json.optInt("position");
                loaded.created = json.optLong("created");
                loaded.updated = json.optLong("updated");
                loaded.files = strings(json, "files");
                loaded.titles = strings(json, "titles");
                loaded.descriptions = strings(json, "descriptions");
                loaded.trackTypes = strings(json, "trackTypes");
                JSONArray order = json.getJSONArray("order");
                if (order.length() == items.size()) {
                    for (int i = 0; i < order.length(); i++) {
                        loaded.order[i] = order.getInt(i);
                    }
                }
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist", e);
            }
        }

        /**
         * Writes the playlist with the time now; the file is replaced only once it is complete.
         * A cancel before the end leaves the old file and throws InterruptedIOException.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            File file = new File(context.getFilesDir(), filename);
            File temporary = new File(context.getFilesDir(), filename + ".tmp");
            try {
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    out.write(data);
                }
                if (state == LoaderState.CANCELLED) {
                    throw new InterruptedIOException("Saving " + filename + " was cancelled");
                }
                if (!temporary.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException("Cannot write " + file, e);
            } finally {
                temporary.delete();
                if (state == LoaderState.SAVING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /** Loading or saving. */
        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        /** Not started yet. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("source", playlist.source == null ? null : playlist.source.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            json.put("description", playlist.description);
            json.put("url", playlist.url);
            json.put("author", playlist.author);
            json.put("coverArt", playlist.coverArt);
            json.put("genre", playlist.genre);
            json.put("type", playlist.type);
            json.put("category", playlist.category);
            json.put("group", playlist.group);
            json.put("position", playlist.position);
            json.put("created", playlist.created);
            json.put("updated", playlist.updated);
            putStrings(json, "files", playlist.files);
            putStrings(json, "titles", playlist.titles);
            putStrings(json, "descriptions", playlist.descriptions);
            putStrings(json, "trackTypes", playlist.trackTypes);
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("uri", item.uri);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static void putStrings(JSONObject json, String key, String[] values) throws JSONException {
            if (values != null) {
                json.put(key, new JSONArray(Arrays.asList(values)));
            }
        }

        private static String[] strings(JSONObject json, String key) throws JSONException {
            JSONArray array = json.optJSONArray(key);
            if (array == null) {
                return null;
            }
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        }

        /** A string member, null when absent. */
        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
