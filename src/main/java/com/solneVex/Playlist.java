/*
 * Keeps an ordered track list with a current index, and moves that index by play order and repeat
 * mode; it also builds and persists such lists. advance and previous both go through step, which
 * asks playSequence for the current order and draws a shuffle only when one is needed.
 * PlaylistBuilder collects items from string resources or arrays, expanding feed entries by
 * fetching and parsing RSS on a worker thread; build then copies its settings and items into a new
 * Playlist. PlaylistLoader writes a Playlist to a JSON file in app storage and reads it back, and
 * another thread can set its volatile state to CANCELLED to stop a load between reads.
 */
package com.solneVex;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. The items keep their order; a shuffled play
 * order is a separate sequence of indices that advance and previous follow.
 */
public class Playlist {
    /**
     * step does not act on ONE_TRACK; only ALL_TRACKS makes it wrap at either end.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The owning page's class name. */
    public String id;
    /** The label; the same value as folder. */
    public String name;
    /** Asset folder of the ASSET items. */
    public String folder;
    public String title;
    public String description;
    public String category;
    public String author;
    public String link;
    public String imageUrl;
    public String version;
    public int flags;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; getCurrentItem then returns null because getItem rejects the
     * index.
     */
    private int currentIndex = -1;
    /** Indices in shuffled play order, starting at the item current when shuffled. */
    private List<Integer> shuffleOrder;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never reported as current, even when the current index is also -1.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Moves to the next track in play order. At the end it wraps to the first only with
     * ALL_TRACKS; otherwise it stays on the last (repeating one track is the player's job).
     */
    public void advance(AdvanceReason reason) {
        step(1);
    }

    /** Moves to the previous track in play order; wraps to the last only with ALL_TRACKS. */
    public void previous() {
        step(-1);
    }

    /**
     * Finds the current index's position in the play sequence and moves it by direction, +1 or -1.
     * With 4 items in SEQUENTIAL order and current 3, advancing gives position 4, past the end:
     * with OFF or ONE_TRACK the index stays 3, and with ALL_TRACKS it becomes 0. Previous from 0
     * with ALL_TRACKS gives position -1 and so index 3.
     */
    private void step(int direction) {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> order = playSequence();
        int position = order.indexOf(currentIndex);
        // A current index that is -1 or not in the sequence jumps to the sequence's first entry,
        // whatever the direction.
        if (position == -1) {
            currentIndex = order.get(0);
            return;
        }
        position += direction;
        if (position < 0 || position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            position = position < 0 ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
    }

    private List<Integer> playSequence() {
        if (playOrder == PlayOrder.SHUFFLE) {
            // The stored shuffle is reused while its length matches the item count; a different
            // count draws a new one around the current item.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential order is rebuilt on every call as 0..size-1, so it always matches the current
        // item count.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** Draws a new shuffled play order; the current item stays current and comes first. */
    public void shuffle() {
        // The current index is left out and the rest are shuffled, then it is put back at the
        // front, so step finds it at position 0 and the next advance goes to a random other track.
        // With no valid current index, every index is shuffled.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * A null uri matches nothing and gives -1; otherwise the first item whose uri equals it wins.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist: same id and name. */
    public boolean matches(Playlist other) {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /**
     * Only identity counts here; matches and sameTracks compare by content.
     */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** The same instance, or the same tracks in the same order. */
    public boolean sameTracks(Playlist other) {
        if (other == this) {
            return true;
        }
        // Tracks are compared by uri only, position by position; titles and other fields are
        // ignored.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!equal(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when a track type of the arrays needs network expansion (a feed). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            // The types array drives the loop and files is read at the same index, so the two
            // arrays must be aligned and files must be at least as long; a feed type with an empty
            // file entry does not count.
            if (TrackType.parse(types[i]).needsExpansion() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called before identity checks; identity is read from id and name each time, so nothing is cached. */
    public static void resetIdentity() {
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist from the index-aligned files, titles, descriptions and types arrays.
     * addTracks expands feeds over the network and must run on a worker thread.
     */
    public static class PlaylistBuilder {
        public String folder;
        public String id;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String description;
        public String category;
        public String author;
        public String link;
        public String imageUrl;
        public String version;
        public int flags;

        /**
         * PENDING until addTracks starts, RUNNING during it, and DONE afterwards, whether it
         * finished, failed or was cancelled.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because addTracks runs on a worker thread while isRunning, isPending and cancel
         * are called from other threads.
         */
        private volatile int state = PENDING;
        private volatile boolean cancelled;
        /**
         * The fetch in progress, published so that cancel on another thread can disconnect it and
         * make a blocking read throw.
         */
        private volatile HttpURLConnection connection;
        /**
         * Set by a failed feed read; it stops the loop and makes build return null, so a partial
         * list is never built.
         */
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.folder = name;
        }

        /** Adds the arrays' entries as they are, without fetching anything. */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileArray = resources.getStringArray(files);
            String[] titleArray = resources.getStringArray(titles);
            String[] descriptionArray = resources.getStringArray(descriptions);
            String[] typeArray = resources.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(fileArray[i], titleArray[i], descriptionArray[i], TrackType.parse(typeArray[i])));
            }
            return this;
        }

        /** Adds the entries, replacing each feed by its episodes; stops on cancel or on a failed fetch. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = RUNNING;
            // Entries keep the array order, and a feed's episodes take the feed entry's place in
            // that order.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                TrackType type = TrackType.parse(types[i]);
                if (type.needsExpansion()) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // An exception after cancel usually comes from the disconnect that cancel
                        // forced, so it is not printed; failed is set either way, and build
                        // returns null because cancelled is set.
                        if (!cancelled) {
                            e.printStackTrace();
                        }
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            state = DONE;
            return this;
        }

        /** Reads the RSS items' title, description and enclosure url as FILE items. */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before connecting, since openConnection does not connect and
            // getResponseCode does; cancelled is checked afterwards, so a cancel that came just
            // before the publish is still seen. Connect and read each time out after 15 seconds.
            connection = c;
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            try {
                if (cancelled) {
                    return;
                }
                // Any status other than 200 fails the whole expansion.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                InputStream in = c.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem item = null;
                String tag = null;
                // The cancel flag is checked at each parser event, so a cancel stops parsing at
                // the next event even if the disconnect has not yet raised an error.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        // tag remembers the element whose text follows; title and description text
                        // is taken only inside an item, so the channel's own title and description
                        // are skipped.
                        tag = parser.getName();
                        if ("item".equals(tag)) {
                            item = new AudioItem(null, null, null, TrackType.FILE);
                        } else if (item != null && "enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT && item != null) {
                        if ("title".equals(tag)) {
                            item.title = parser.getText().trim();
                        } else if ("description".equals(tag)) {
                            item.description = parser.getText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        // Clearing tag on every end tag keeps text that follows a nested element
                        // from being read as the enclosing title or description.
                        tag = null;
                        if ("item".equals(parser.getName())) {
                            // Episodes without an enclosure url are dropped, because the uri is
                            // what gets played.
                            if (item.uri != null) {
                                items.add(item);
                            }
                            item = null;
                        }
                    }
                }
            } finally {
                c.disconnect();
                connection = null;
            }
        }

        /** The playlist, or null when cancelled or a feed could not be read. */
        public Playlist build() {
            // Checked first, so a cancelled or failed expansion yields no playlist even when some
            // items were collected.
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            // The folder doubles as the playlist name, and the same value is written to both
            // fields.
            playlist.name = folder;
            playlist.folder = folder;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.version = version;
            playlist.flags = flags;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            // The items are copied into the new playlist's own list, so later additions to the
            // builder do not reach it.
            playlist.items.addAll(items);
            return playlist;
        }

        /** Stops an expansion: the loop checks the flag and a running fetch is disconnected. */
        public void cancel() {
            // The flag is set before disconnecting, so the loops in addTracks and readFeed see it
            // when the disconnect makes the read throw.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        /**
         * A cancelled builder is not pending, even if addTracks never ran.
         */
        public boolean isPending() {
            return state == PENDING && !cancelled;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. lastModified is the time
     * the file was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile so another thread can set CANCELLED; load checks it between reads and again
         * after them.
         */
        public volatile LoadState state = LoadState.IDLE;
        public long lastModified;

        /**
         * Set by the constructor for save, or replaced by a successful load; createPlaylist
         * returns it as is, which is null before either.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it is not a playlist. */
        public void load(Context context, String file) throws IOException {
            state = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Reads the whole file into memory in 8 KiB chunks and stops early once state
                // becomes CANCELLED.
                while ((n = in.read(buffer)) != -1 && state != LoadState.CANCELLED) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled load leaves the previous playlist and lastModified untouched, and state
            // stays CANCELLED.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                // string() turns both a missing key and a JSON null into null, so optional fields
                // may be absent; flags, repeatMode, playOrder, items and saved are required, and a
                // missing one throws JSONException.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                p.id = string(json, "id");
                p.name = string(json, "name");
                p.folder = string(json, "folder");
                p.title = string(json, "title");
                p.description = string(json, "description");
                p.category = string(json, "category");
                p.author = string(json, "author");
                p.link = string(json, "link");
                p.imageUrl = string(json, "imageUrl");
                p.version = string(json, "version");
                p.flags = json.getInt("flags");
                // valueOf throws IllegalArgumentException for a name that is not in the enum; that
                // is caught below and reported as not a playlist, like malformed JSON.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                        o.isNull("trackType") ? null : TrackType.valueOf(o.getString("trackType")));
                    item.album = string(o, "album");
                    item.artist = string(o, "artist");
                    item.copyright = string(o, "copyright");
                    item.year = string(o, "year");
                    item.station = string(o, "station");
                    p.items.add(item);
                }
                lastModified = json.getLong("saved");
                // The playlist field is replaced only after every item has parsed, so a failed
                // parse keeps the earlier playlist.
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + file, e);
            }
            // A cancel that arrives during parsing is kept rather than overwritten with DONE.
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        /** The playlist read by load. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the whole playlist with the current time as its saved stamp. */
        public void save(Context context, String file) throws IOException {
            // The JSON text is built in full before the file is opened, because openFileOutput
            // with MODE_PRIVATE truncates the file; a JSONException therefore leaves the existing
            // file intact.
            state = LoadState.SAVING;
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("saved", System.currentTimeMillis());
                // org.json's put drops the key when the value is null, so null fields are left out
                // and load reads them back as null through string().
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("link", playlist.link);
                json.put("imageUrl", playlist.imageUrl);
                json.put("version", playlist.version);
                json.put("flags", playlist.flags);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playOrder", playlist.playOrder.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("copyright", item.copyright);
                    o.put("year", item.year);
                    o.put("station", item.station);
                    // A null track type is left out as well, and load maps the missing key back to
                    // null.
                    o.put("trackType", item.trackType == null ? null : item.trackType.name());
                    array.put(o);
                }
                json.put("items", array);
                text = json.toString();
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoadState.DONE;
        }

        /**
         * isNull is true for a missing key as well as for an explicit JSON null.
         */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
