package com.miletia.swordsounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes one as a JSON file among the app's
 * private files; PlaylistExpander builds one with the tracks of the app's arrays.
 */
public class Playlist {

    /**
     * A single track exactly as stored in the JSON, with the same four fields.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String baseUri;
    public final String title;
    public final String author;
    public final String description;
    public final String imageUrl;
    public final List<Track> tracks;

    /**
     * Keeps the given list as is; the expander passes in a copy of its own list.
     */
    private Playlist(String id, String baseUri, String title, String author, String description, String imageUrl,
                     List<Track> tracks) {
        this.id = id;
        this.baseUri = baseUri;
        this.title = title;
        this.author = author;
        this.description = description;
        this.imageUrl = imageUrl;
        this.tracks = tracks;
    }

    /**
     * The playlist that the loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Requires loader.json, which load sets, so a loader must have loaded before this is
        // called. Fields missing from the JSON take the optString default rather than throwing.
        this(loader.json.optString("id"), loader.json.optString("baseUri"), loader.json.optString("title"),
                loader.json.optString("author"), loader.json.optString("description"),
                loader.json.optString("imageUrl"), new ArrayList<Track>());
        JSONArray array = loader.json.optJSONArray("tracks");
        // A missing tracks array gives an empty track list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"),
                    track.optString("type")));
        }
    }

    /**
     * Writes the same keys the public constructor reads, so a saved file loads back to an equal
     * playlist.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(new JSONObject()
                    .put("file", track.file)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("type", track.type));
        }
        return new JSONObject()
                .put("id", id)
                .put("baseUri", baseUri)
                .put("title", title)
                .put("author", author)
                .put("description", description)
                .put("imageUrl", imageUrl)
                .put("tracks", array);
    }

    /**
     * Reads a playlist from, or writes one to, the app's private file of the given name, with the
     * time it was saved at.
     */
    public static class PlaylistLoader {
        /**
         * Only load and save move the state forward; CANCELLED is set from outside.
         */
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED }

        /**
         * Volatile because PlaylistManager sets CANCELLED from the main thread while load or save
         * runs on the worker thread.
         */
        public volatile State state = State.IDLE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null for a loader built to load; save needs a non-null playlist.
         */
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file into memory, parses it and requires a numeric timestamp field. A
         * parse failure or a missing timestamp is rethrown as IOException, while a missing file
         * surfaces as FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Reached only after the stream has closed without error. A cancel that arrived
            // meanwhile is kept, because end does not overwrite CANCELLED.
            end(State.LOADED);
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            // Taken before writing and stored in the file, so a later load compares its age
            // against this moment.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // MODE_PRIVATE replaces any existing file of that name.
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            end(State.SAVED);
        }

        /** A cancel that came while the loader worked is kept. */
        private void end(State done) {
            if (state != State.CANCELLED) {
                state = done;
            }
        }

        /**
         * True only for a cancel; a finished LOADED or SAVED loader returns false.
         */
        public boolean isFinished() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Builds a playlist of the given id and base URI with the tracks added to it.
     */
    public static class PlaylistExpander {
        /**
         * Moves only forward: RUNNING, then STOPPING on cancel, then STOPPED in build.
         */
        public enum State { RUNNING, STOPPING, STOPPED }

        /**
         * Volatile because cancel is called from the main thread while tracks are added on the
         * worker thread.
         */
        public volatile State state = State.RUNNING;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        private final String id;
        private final String baseUri;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String baseUri) {
            this.id = id;
            this.baseUri = baseUri;
        }

        /**
         * Index i is read from all four arrays, so each array needs at least files.length entries.
         * Adding stops at the first check after a cancel. Returns this so build can be chained.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The playlist, or null where a cancel has stopped the expander. */
        public Playlist build() {
            // Only build moves a stopped expander to STOPPED, so isFinished turns true once build
            // has run after a cancel.
            if (state != State.RUNNING) {
                state = State.STOPPED;
                return null;
            }
            // Copies the tracks so that later addTracks calls do not change a playlist already
            // built.
            return new Playlist(id, baseUri, title, author, description, imageUrl, new ArrayList<>(tracks));
        }

        public void cancel() {
            // Has no effect once the expander is STOPPING or STOPPED, so a stopped expander can
            // never run again.
            if (state == State.RUNNING) {
                state = State.STOPPING;
            }
        }

        public boolean isFinished() {
            return state == State.STOPPED;
        }
    }
}
