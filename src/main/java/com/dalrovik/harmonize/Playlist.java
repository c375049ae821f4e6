package com.dalrovik.harmonize;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

// A list of tracks with the current track, the shuffle and repeat modes and the play state.
public class Playlist {
    private static final String TAG = "Playlist";
    // The file Audio537662 saves its playlist to, in the app's files.
    static final String SAVED_PLAYLIST_FILE = "Audio537662_playlist.json";
    private static final Random random = new Random();

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum AdvanceReason { MANUAL, COMPLETED }
    public enum PlaylistType { AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String folder;                                   // asset folder of the tracks: the playlist name
    public PlaylistBuilder.PlaylistSource source;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int position = -1;                               // current track, -1 for none
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();  // track indexes in shuffled play order
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private Playlist() {
    }

    // A shuffled playlist of the given tracks; the asset folder is its name.
    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.items = new ArrayList<>(items);
        shuffle();
    }

    // Makes the playlist that storage read. The context and flags are not needed for that.
    public Playlist(Storage storage, Context context, byte flags) {
        Playlist read = storage != null ? storage.playlist : null;
        if (read != null) {
            id = read.id;
            name = read.name;
            title = read.title;
            author = read.author;
            description = read.description;
            artwork = read.artwork;
            folder = read.folder;
            source = read.source;
            type = read.type;
            shuffleMode = read.shuffleMode;
            repeatMode = read.repeatMode;
            position = read.position;
            items = new ArrayList<>(read.items);
            shuffleOrder = new ArrayList<>(read.shuffleOrder);
            state = read.state;
        }
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    // Null when the index is out of range.
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return position;
    }

    // An index out of range leaves no current track.
    public void setCurrentIndex(int index) {
        position = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == position;
    }

    // The same playlist, told by its id.
    public boolean matches(Playlist other) {
        return other != null && EqualityUtil.areEqual(id, other.id);
    }

    // Makes a new random play order of all the tracks.
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    // Moves to the track before the current one in play order, wrapping to the last. False when
    // the playlist is empty.
    public boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        int step = playStep();
        position = trackAt(step <= 0 ? count - 1 : step - 1);
        return true;
    }

    // Moves to the track after the current one in play order. A track that completed repeats with
    // ONE_TRACK, and after the last one playing goes on from the first only with ALL_TRACKS; a
    // MANUAL move always wraps. False when no track follows.
    public boolean next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
            return true;
        }
        int step = playStep() + 1;
        if (step >= count) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = 0;
        }
        position = trackAt(step);
        return true;
    }

    // Where the current track is in play order, -1 for none.
    private int playStep() {
        if (!isValidIndex(position)) {
            return -1;
        }
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().indexOf(position) : position;
    }

    private int trackAt(int step) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().get(step) : step;
    }

    // The shuffle order, made anew when it is not an order of exactly these tracks.
    private List<Integer> playOrder() {
        int count = size();
        boolean fits = shuffleOrder != null && shuffleOrder.size() == count;
        boolean[] seen = new boolean[count];
        for (int i = 0; fits && i < count; i++) {
            Integer track = shuffleOrder.get(i);
            fits = track != null && track >= 0 && track < count && !seen[track];
            if (fits) {
                seen[track] = true;
            }
        }
        if (!fits) {
            shuffle();
        }
        return shuffleOrder;
    }

    // There's a saved playlist of the screen in the app's files.
    public static boolean hasSavedPlaylist(Context context) {
        return context.getFileStreamPath(SAVED_PLAYLIST_FILE).exists();
    }

    public static void logPlaylists() {
        Playlist current = Audio537662_PlaylistManager.getCurrentPlaylist();
        Log.d(TAG, current == null ? "No current playlist" : "Current playlist " + current.id + ": " + current.size() + " tracks, track " + current.position);
    }

    // The track at index i of the four parallel resource arrays; missing entries are null.
    private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        return new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i));
    }

    private static String entry(String[] values, int i) {
        return values != null && i < values.length ? values[i] : null;
    }

    // Builds the screen's playlist from the resource arrays at once.
    public static class PlaylistBuilder {
        public enum PlaylistSource { RESOURCES }

        public String name;
        public PlaylistSource source;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; files != null && i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
        }

        // The id and the asset folder are the name.
        public Playlist build() {
            Playlist playlist = new Playlist(name, name, items);
            playlist.source = source;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    // Fills a playlist from the resource arrays for Audio537662_PlaylistManager's EXPAND; another
    // thread may cancel it.
    public static class Builder {
        public enum State { IDLE, RUNNING, DONE, FAILED, CANCELLED }

        public final String id;
        public final String name;
        public String title;
        public String author;
        public String description;
        public String artwork;
        public volatile State state = State.IDLE;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        // Without track files the build fails.
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            if (files == null) {
                state = State.FAILED;
                return this;
            }
            state = State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        // Null once cancelled or failed.
        public Playlist build() {
            if (isCancelled() || state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.source = PlaylistBuilder.PlaylistSource.RESOURCES;
            if (isCancelled()) {
                return null;
            }
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    // Writes a playlist to, and reads one from, a JSON file in the app's files. Setting state to
    // CANCELLED stops a read.
    public static class Storage {
        public enum State { IDLE, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        public long timestamp;                              // when the file was written
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // FileNotFoundException when there's no such file, IOException when it can't be read or
        // is not a playlist. A cancelled read returns with nothing read.
        public void read(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            Reader reader = null;
            try {
                reader = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8);
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8192];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                JSONObject json = new JSONObject(text.toString());
                long written = json.getLong("timestamp");
                Playlist result = fromJson(json);
                if (isCancelled()) {
                    return;
                }
                timestamp = written;
                playlist = result;
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + fileName, e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        // Writes the playlist with the time now as its timestamp. A save is not cancelled: a part
        // written file would be lost.
        public void write(DataOutputStream output) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to write");
            }
            timestamp = System.currentTimeMillis();
            try {
                output.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Can't write the playlist", e);
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", orNull(playlist.id));
            json.put("name", orNull(playlist.name));
            json.put("title", orNull(playlist.title));
            json.put("author", orNull(playlist.author));
            json.put("description", orNull(playlist.description));
            json.put("artwork", orNull(playlist.artwork));
            json.put("folder", orNull(playlist.folder));
            json.put("source", orNull(playlist.source));
            json.put("type", orNull(playlist.type));
            json.put("shuffleMode", orNull(playlist.shuffleMode));
            json.put("repeatMode", orNull(playlist.repeatMode));
            json.put("position", playlist.position);
            json.put("state", orNull(playlist.state));
            json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder != null ? playlist.shuffleOrder : new ArrayList<Integer>()));
            JSONArray tracks = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject track = new JSONObject();
                track.put("uri", orNull(item.uri));
                track.put("title", orNull(item.title));
                track.put("description", orNull(item.description));
                track.put("artist", orNull(item.artist));
                track.put("album", orNull(item.album));
                track.put("year", orNull(item.year));
                track.put("type", orNull(item.type));
                track.put("liveStream", item.streamInfo != null && item.streamInfo.isLiveStream());
                tracks.put(track);
            }
            json.put("items", tracks);
            return json;
        }

        // Throws JSONException when the tracks are missing, and IllegalArgumentException for an
        // unknown mode or state.
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.title = string(json, "title");
            playlist.author = string(json, "author");
            playlist.description = string(json, "description");
            playlist.artwork = string(json, "artwork");
            playlist.folder = string(json, "folder");
            playlist.source = json.isNull("source") ? null : PlaylistBuilder.PlaylistSource.valueOf(json.getString("source"));
            playlist.type = json.isNull("type") ? null : PlaylistType.valueOf(json.getString("type"));
            playlist.shuffleMode = json.isNull("shuffleMode") ? ShuffleMode.SEQUENTIAL : ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = json.isNull("repeatMode") ? RepeatMode.OFF : RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.state = json.isNull("state") ? AudioService.PlaybackState.Stopped : AudioService.PlaybackState.valueOf(json.getString("state"));
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"), string(track, "description"), string(track, "type"));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                item.streamInfo = new StreamInfo(track.optBoolean("liveStream", item.streamInfo.isLiveStream()));
                playlist.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            for (int i = 0; order != null && i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
            playlist.setCurrentIndex(json.optInt("position", -1));
            return playlist;
        }

        private static Object orNull(Object value) {
            if (value instanceof Enum) {
                return ((Enum<?>) value).name();
            }
            return value != null ? value : JSONObject.NULL;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
