/*
 * Tests for PlaylistManager, run through the ServiceHost rule. Each test registers for the local
 * broadcasts it expects, then sets up a current playlist or a saved file. It starts explicit
 * action intents and lets the host run the service until nothing is pending. The test then checks
 * the order and extras of the broadcasts, the current playlist, the files written and the status
 * the manager persists. Expanding and saving should end in SAVED and a load in FRESH. Failed loads
 * and saves should end in their named error statuses, and each stored status name should map to
 * the three status checks.
 */
package com.miletia.swordsounds;

import static com.miletia.swordsounds.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The rule gives each test a fresh host and destroys every service it created once the test
     * ends.
     */
    @Rule
    public final ServiceHost host = new ServiceHost();

    /**
     * Builds a one-track playlist with id "blades". The four parallel one-element arrays follow
     * the same order as the four resource ids passed by expand().
     */
    private static Playlist playlist(String title) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("blades", "http://localhost/blades/");
        expander.title = title;
        expander.author = "Smith";
        return expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"effect"}).build();
    }

    /**
     * setClass makes the intent explicit; ServiceHost routes each start by its component class
     * name, so an intent without a component could not be delivered.
     */
    private Intent action(String name) {
        return new Intent(getActionPrefix() + "action." + name)
                .setClass(host.app, PlaylistManager.class);
    }

    /**
     * Only the resource ids of the four string arrays are sent; the service reads the arrays
     * itself.
     */
    private Intent expand() {
        return action("EXPAND")
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    private PlaylistStatus status() {
        return getStatus(host.app);
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() {
        // Receivers are registered before the start so no broadcast is missed; entries arrive in
        // delivery order.
        List<Intent> results = host.record(BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED);
        setCurrentPlaylist(playlist("Blades"));

        // The filename and save flag make the service save right after expanding, which is why the
        // SAVED broadcast is expected second.
        host.start(expand().putExtra(EXTRA_FILENAME, "expanded.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        assertEquals(BROADCAST_PLAYLIST_EXPANDED, results.get(0).getAction());
        assertEquals("blades", results.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(BROADCAST_PLAYLIST_SAVED, results.get(1).getAction());
        Playlist current = getCurrentPlaylist();
        // An identity check: the manager's current playlist must be the very object AudioService
        // plays from.
        assertTrue(current == AudioService.playlist);
        // The title comes from the playlist set before expanding, while the tracks are compared
        // with the resource arrays at index 1.
        assertEquals("Blades", current.title);
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        assertEquals(files.length, current.tracks.size());
        assertEquals(files[1], current.tracks.get(1).file);
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_titles)[1], current.tracks.get(1).title);
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void loadReadsASavedPlaylist() throws IOException {
        List<Intent> loaded = host.record(BROADCAST_PLAYLIST_LOADED);
        // The file is written to app storage under the same name that createLoadIntent is later
        // given.
        new Playlist.PlaylistLoader(playlist("Saved blades")).save(host.app, "saved.json");
        // The current playlist is cleared, so only the load can set it.
        setCurrentPlaylist(null);

        host.start(createLoadIntent(host.app, "saved.json"));

        assertEquals("blades", loaded.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist current = getCurrentPlaylist();
        assertEquals("Saved blades", current.title);
        assertEquals("Smith", current.author);
        assertEquals("a.mp3", current.tracks.get(0).file);
        assertEquals("effect", current.tracks.get(0).type);
        assertTrue(current == AudioService.playlist);
        // A plain load leaves FRESH, whereas expand-and-save and save both leave SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws IOException {
        List<Intent> saved = host.record(BROADCAST_PLAYLIST_SAVED);
        setCurrentPlaylist(playlist("To save"));

        host.start(action("SAVE").putExtra(EXTRA_FILENAME, "current.json"));

        assertEquals("current.json", saved.get(0).getStringExtra(EXTRA_FILENAME));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "current.json");
        // Round trip: the loader reads the file back and the Playlist constructor rebuilds the
        // title from it.
        assertEquals("To save", new Playlist(loader, host.app).title);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void failuresEndInTheirStatus() throws Exception {
        List<Intent> results = host.record(BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_ERROR);
        new Playlist.PlaylistLoader(playlist("Old")).save(host.app, "old.json");
        // The 5 ms wait makes the file older than the 1 ms maximum age given in the next load,
        // which must therefore be refused as STALE.
        Thread.sleep(5);

        host.start(createLoadIntent(host.app, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        host.start(createLoadIntent(host.app, "missing.json"));
        host.start(createLoadIntent(host.app, ""));
        // SAVE without a filename is the failing save. Each start runs to idle before the next
        // one, so the broadcasts come in this same order.
        host.start(action("SAVE"));

        String[][] expected = {{BROADCAST_PLAYLIST_NOT_LOADED, "STALE"}, {BROADCAST_PLAYLIST_NOT_LOADED, "NOT_FOUND"},
                {BROADCAST_ERROR, "ERROR_LOADING"}, {BROADCAST_ERROR, "ERROR_SAVING"}};
        // The size check also proves that no other recorded broadcast was sent.
        assertEquals(expected.length, results.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], results.get(i).getAction());
            assertEquals(expected[i][1], results.get(i).getStringExtra(EXTRA_STATUS));
        }
    }

    @Test
    public void cancelEndsAQueuedLoad() throws IOException {
        List<Intent> results = host.record(BROADCAST_PLAYLIST_LOADED, BROADCAST_ERROR);
        new Playlist.PlaylistLoader(playlist("Blades")).save(host.app, "cancelled.json");

        // The load is only recorded here. host.start then delivers it and the cancel before the
        // worker looper runs, so the cancel reaches the service while the load still waits.
        host.app.startService(createLoadIntent(host.app, "cancelled.json"));
        host.start(action("CANCEL"));

        // Exactly one broadcast means the queued load never sent LOADED.
        assertEquals(1, results.size());
        assertEquals(BROADCAST_ERROR, results.get(0).getAction());
        assertEquals("CANCELLED_LOADING", results.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void theStatusChecksReadTheSavedStatus() {
        // Status names are written straight into the manager's preferences under the key STATUS,
        // bypassing the service.
        String[] saved = {"LOADING", "SAVING", "EXPANDING", "FRESH"};
        // Columns are isLoading, isSaving and isExpanding; an EXPANDING status counts as all
        // three, FRESH as none.
        boolean[][] expected = {{true, false, false}, {false, true, false}, {true, true, true}, {false, false, false}};
        for (int i = 0; i < saved.length; i++) {
            // commit writes synchronously, so the getStatus call that follows reads the new value.
            host.app.getSharedPreferences("com.miletia.swordsounds.Audioplayer_1586164545_677747021f.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", saved[i]).commit();
            assertEquals(PlaylistStatus.valueOf(saved[i]), status());
            assertEquals(expected[i][0], isLoading(host.app));
            assertEquals(expected[i][1], isSaving(host.app));
            assertEquals(expected[i][2], isExpanding(host.app));
        }
    }
}
