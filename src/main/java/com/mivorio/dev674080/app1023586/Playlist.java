package com.mivorio.dev674080.app1023586;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a repeat mode and a shuffle mode. In shuffle
 * mode, next and previous follow a shuffled play order; the list itself keeps its order.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How a built list continues: AUTOMATIC goes on to the next track when one ends. */
    public enum Type { AUTOMATIC }

    /** Why the player moves on: a user's request, or the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETION }

    /**
     * These strings must match the entries of the screens' track type arrays.
     */
    private static final String TYPE_ASSET = "asset";
    private static final String TYPE_URL = "url";
    private static final String TYPE_STREAM = "stream";
    private static final String TYPE_FEED = "feed";

    /** The application's context, for the asset feeds of a builder that was given none. */
    private static Context appContext;

    public String id;
    public String title;
    public String description;
    public String link;
    public String imageUrl;
    public String author;
    /** Asset sub-folder of the tracks; null or "" for none. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public Type type = Type.AUTOMATIC;
    /** The screen that shows this list. */
    public String ownerClassName;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * The value is always a valid item index or -1 (no current track); setCurrentIndex keeps this
     * rule.
     */
    private int currentIndex = -1;
    /** Shuffled play order (item indices); null until shuffled. */
    private int[] shuffleOrder;

    private static void keepContext(Context context) {
        if (context != null) {
            // The application context is kept, not the one given, so the static field never holds
            // a screen.
            appContext = context.getApplicationContext();
        }
    }

    /** True when any entry of the screen's track list is a feed that EXPAND turns into tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        keepContext(context);
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        // The shorter array bounds the scan; a type entry with no matching file is ignored.
        int count = Math.min(types.length, resources.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            if (TYPE_FEED.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist that another thread built is compared with this thread's; the
     * lists are only handed over whole, so there is nothing to wait for.
     */
    public static void beginSync() {
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getLocation(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even though currentIndex is -1 when there is no current
        // track.
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current track; an index outside the list means none (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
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

    /** Same playlist (by id); other may be null. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Same playlist with the same tracks in the same play order. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Sizes are checked first so the index loop cannot run past the other list's items.
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(playlist.items.get(i))) {
                return false;
            }
        }
        // Items must also match in list order. Two lists with the same tracks in a different list
        // order never match, even when their play orders agree.
        return hasSameOrder(playlist);
    }

    /** True when both lists play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // In shuffle mode, playOrder may draw a new order for either list, so a comparison can
        // change that list's shuffle.
        int[] order = playOrder();
        int[] otherOrder = other.playOrder();
        for (int i = 0; i < order.length; i++) {
            if (!items.get(order[i]).matches(other.items.get(otherOrder[i]))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order: the current track first, the others after it in random order. */
    public void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        int[] order = new int[items.size()];
        int position = 0;
        // Example: with 4 items and current 2, order is [2, then 0, 1 and 3 in random order]. With
        // no current track, all indices are shuffled.
        if (isValidIndex(currentIndex)) {
            order[position++] = currentIndex;
        }
        for (int index : rest) {
            order[position++] = index;
        }
        shuffleOrder = order;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The order goes stale when items change size or when a loaded order has another
            // length.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private int playPosition(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        // With no current track this gives -1, so next goes to order[0] and previous goes to the
        // first or last position.
        return -1;
    }

    /**
     * Moves to the track that comes next in play order. At the end of a track, ONE_TRACK stays on
     * it; past the last track, ALL_TRACKS starts over and the other modes stop.
     *
     * @return false when there is no track to go on with
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // At the end of a track, ONE_TRACK returns true without moving, so the same track plays
        // again. A manual skip still moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        int position = playPosition(order) + 1;
        // Example: 3 tracks, current at position 2. Position 3 is past the end: ALL_TRACKS goes to
        // order[0]; the other modes return false and keep the current track.
        if (position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * Moves to the track before the current one in play order; before the first, ALL_TRACKS goes to
     * the last track and the other modes stay on the first.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        int position = playPosition(order) - 1;
        if (position < 0) {
            // Example: current at position 0 gives -1. ALL_TRACKS goes to order[2] of 3; the other
            // modes stay on order[0].
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.length - 1 : 0;
        }
        currentIndex = order[position];
        return true;
    }

    private static AudioItem.SourceType sourceOf(String type) {
        if (TYPE_STREAM.equals(type)) {
            return AudioItem.SourceType.STREAM;
        }
        if (TYPE_URL.equals(type)) {
            return AudioItem.SourceType.URL;
        }
        // A null or unknown type is played as an asset.
        return AudioItem.SourceType.ASSET;
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays: files, titles, descriptions
     * and types ("asset", "url", "stream" or "feed"). A screen builds it directly, with its path
     * and modes; a playlist manager builds it with the id and title of the list it expands, and
     * then every feed entry becomes the episodes of that RSS feed.
     */
    public static class PlaylistBuilder {
        public String path;
        public Type type = Type.AUTOMATIC;
        public String ownerClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String link;
        public String imageUrl;
        public String author;

        /**
         * id is null for a screen's builder; build then uses path as both id and folder.
         */
        private final String id;
        private final String title;
        private final List<String[]> entries = new ArrayList<>();
        /**
         * These flags are volatile because other threads read the status, and may cancel, while
         * build runs.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            keepContext(context);
            id = null;
            title = null;
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // The files array sets the count. Missing titles and descriptions become "", a
                // missing type becomes "asset", and extra entries in the other arrays are ignored.
                entries.add(new String[] {files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", i < types.length ? types[i] : TYPE_ASSET});
            }
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started yet. */
        public boolean isPending() {
            return !started;
        }

        /** Building now. */
        public boolean isRunning() {
            return started && !finished;
        }

        /**
         * Builds the playlist, reading each feed entry's feed. Returns null when cancelled or when
         * a feed cannot be read.
         */
        public Playlist build() {
            started = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id != null ? id : path;
                playlist.title = title;
                // The folder equals the id, so asset feeds open relative to it.
                playlist.folder = id != null ? id : path;
                playlist.type = type;
                playlist.ownerClassName = ownerClassName;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                for (String[] entry : entries) {
                    // A cancel between entries returns null, never a partial list.
                    if (cancelled) {
                        return null;
                    }
                    if (TYPE_FEED.equals(entry[3])) {
                        // One unreadable feed fails the whole build.
                        if (!readFeed(entry[0], playlist)) {
                            return null;
                        }
                    } else {
                        playlist.items.add(new AudioItem(entry[1], entry[2], entry[0], sourceOf(entry[3])));
                    }
                }
                // Values taken from a feed's channel win; the builder's fields only fill what is
                // still null.
                if (playlist.description == null) {
                    playlist.description = description;
                }
                if (playlist.link == null) {
                    playlist.link = link;
                }
                if (playlist.imageUrl == null) {
                    playlist.imageUrl = imageUrl;
                }
                if (playlist.author == null) {
                    playlist.author = author;
                }
                // A cancel during the last entry still yields null.
                return cancelled ? null : playlist;
            } finally {
                // finished is set on every exit, including exceptions, so isRunning turns false.
                finished = true;
            }
        }

        /** A feed by http(s) URL, or an asset relative to the playlist folder. */
        private static InputStream openFeed(String location, String folder) throws IOException {
            if (location.startsWith("http://") || location.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
                // Connect and read each time out after 15000 ms.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any status but 200 fails the feed, including other 2xx codes. The second
                // getResponseCode returns the already-read status.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
                }
                return connection.getInputStream();
            }
            // Asset feeds need a context kept by an earlier call; a builder made from an id and a
            // title keeps none itself.
            if (appContext == null) {
                throw new IOException("no context to open asset " + location);
            }
            // Example: folder "shows" and location "feed.xml" open the asset "shows/feed.xml".
            return appContext.getAssets().open(TextUtils.isEmpty(folder) ? location : folder + "/" + location);
        }

        /**
         * Adds one track per {@code <item>} enclosure of an RSS 2.0 feed, and takes the channel's
         * description, link, image and author for the playlist. False when the document is not RSS.
         */
        private boolean readFeed(String location, Playlist playlist) {
            try (InputStream in = openFeed(location, playlist.folder)) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, prefixed names such as itunes:image arrive as
                // written, and attribute lookups with a null namespace match plain attribute
                // names.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // This is the stack of open element names; the parent is the second-to-last entry.
                List<String> path = new ArrayList<>();
                String itemTitle = null;
                String itemDescription = null;
                String enclosure = null;
                boolean isFeed = false;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    // Cancelling is checked at every parser event, so a long feed stops promptly.
                    if (cancelled) {
                        return false;
                    }
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        path.add(name);
                        String parent = path.size() > 1 ? path.get(path.size() - 2) : "";
                        if ("channel".equals(name) && "rss".equals(parent)) {
                            isFeed = true;
                        } else if ("item".equals(name)) {
                            // A new item clears the previous item's values so they never carry
                            // over.
                            itemTitle = itemDescription = enclosure = null;
                        } else if ("enclosure".equals(name) && "item".equals(parent)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(name) && "channel".equals(parent)
                                && playlist.imageUrl == null) {
                            // The first itunes:image wins, but a later image/url text replaces it.
                            playlist.imageUrl = parser.getAttributeValue(null, "href");
                        }
                    } else if (event == XmlPullParser.TEXT && path.size() >= 2) {
                        String name = path.get(path.size() - 1);
                        String parent = path.get(path.size() - 2);
                        String text = parser.getText().trim();
                        if ("item".equals(parent)) {
                            if ("title".equals(name)) {
                                itemTitle = text;
                            } else if ("description".equals(name)) {
                                itemDescription = text;
                            }
                        } else if ("channel".equals(parent)) {
                            if ("description".equals(name)) {
                                // The channel's description and link replace earlier ones, so
                                // across several feeds the last one read wins; the first author
                                // found wins.
                                playlist.description = text;
                            } else if ("link".equals(name)) {
                                playlist.link = text;
                            } else if (("itunes:author".equals(name) || "managingEditor".equals(name))
                                    && playlist.author == null) {
                                playlist.author = text;
                            }
                        } else if ("image".equals(parent) && "url".equals(name)) {
                            playlist.imageUrl = text;
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        // Only items with a non-empty enclosure URL become tracks; their title and
                        // description may be null.
                        if ("item".equals(parser.getName()) && !TextUtils.isEmpty(enclosure)) {
                            playlist.items.add(new AudioItem(itemTitle, itemDescription, enclosure,
                                    AudioItem.SourceType.URL));
                        }
                        // Every end tag pops the name its start tag pushed, which keeps the stack
                        // balanced.
                        path.remove(path.size() - 1);
                    }
                    event = parser.next();
                }
                // Tracks and channel data read from a non-RSS document stay in the playlist, but
                // build then returns null.
                return isFeed;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time of the save, and loads it back.
     */
    public static class PlaylistLoader {
        public enum LoaderCancelMode { NONE, CANCEL }

        /** Set from another thread to stop a running load at its next track. */
        public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
        /** When the loaded or saved file was written (ms). */
        public long timestamp;

        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean finished;
        private boolean cancelled;
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** The file was read but did not hold a playlist. */
        public boolean hasFailed() {
            return failed;
        }

        public Playlist getPlaylist(Context context) {
            keepContext(context);
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            keepContext(context);
            started = true;
            try {
                JSONObject json = new JSONObject();
                // The timestamp is set before the write, so it changes even when the write fails.
                timestamp = System.currentTimeMillis();
                // JSONObject.put with a null value leaves the key out; optString with a null
                // default in load turns it back into null.
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("link", playlist.link);
                json.put("imageUrl", playlist.imageUrl);
                json.put("author", playlist.author);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // This may be -1 when there is no current track.
                json.put("currentIndex", playlist.currentIndex);
                if (playlist.shuffleOrder != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.shuffleOrder) {
                        order.put(index);
                    }
                    json.put("shuffleOrder", order);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("genre", item.genre);
                    track.put("uri", item.uri);
                    track.put("source", item.source.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finished = true;
            }
        }

        /** Reads a saved playlist; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            keepContext(context);
            started = true;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (FileInputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, count);
                    }
                }
                // UTF-8 matches the encoding save uses.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.link = json.optString("link", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // A missing key or an unknown enum name ends up in the catch below and marks the
                // load failed.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel between tracks leaves the playlist and timestamp as they were
                    // before the load.
                    if (cancelMode == LoaderCancelMode.CANCEL) {
                        cancelled = true;
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.getString("uri"), AudioItem.SourceType.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    item.genre = track.optString("genre", null);
                    loaded.items.add(item);
                }
                // The saved order is taken as it is; playOrder draws a new one if its length
                // differs from the track count.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder[i] = order.getInt(i);
                    }
                }
                // This comes after the tracks are in, so the index is checked against the loaded
                // list; an out-of-range index becomes -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("timestamp");
                // The playlist is replaced only after the whole file has been read.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                finished = true;
            }
        }
    }
}
