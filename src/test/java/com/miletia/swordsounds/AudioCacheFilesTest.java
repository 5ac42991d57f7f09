/*
 * Robolectric tests for how the audio cache service reads, writes, switches and merges cache files
 * in the app's private file storage. Each test binds the service through the ServiceHost rule and
 * records the broadcasts it expects. It then drives the service by direct calls or by start
 * intents, and checks both the broadcasts and the files on disk. The writeCache and readCache
 * helpers round-trip an AudioCacheMap through the same directory that openFileOutput writes and
 * getFileStreamPath resolves, so files written here are the ones the service loads by name.
 */
package com.miletia.swordsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private static final String FILENAME = AudioCacheService.AUDIO_CACHE_EXTRA_FILENAME;

    @Rule
    public final ServiceHost host = new ServiceHost();

    /**
     * Marks every key downloaded, with path /cache/<key> and DOWNLOADED status, so after loading,
     * isItemCached and getItemPath can be checked against these fixed values.
     */
    private void writeCache(String fileName, String... keys) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String key : keys) {
            map.setPath(key, "/cache/" + key);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
        }
        try (OutputStream out = host.app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    /**
     * Reads into a fresh map rather than the service's, so assertions see only what actually
     * reached the file.
     */
    private AudioCacheMap readCache(String fileName) throws IOException, JSONException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = new FileInputStream(host.app.getFileStreamPath(fileName))) {
            map.read(in);
        }
        return map;
    }

    /**
     * Builds an explicit intent for an action in the service's action namespace, for example
     * SAVE_CACHE becomes com.miletia.swordsounds.AudioCache.action.SAVE_CACHE.
     */
    private Intent action(String name) {
        return new Intent("com.miletia.swordsounds.AudioCache.action." + name).setClass(host.app, AudioCacheService.class);
    }

    @Test
    public void saveCacheWritesTheItemsAndSkipsACleanCacheWhenAsked() throws Exception {
        AudioCacheService service = host.bindAudioCache();
        List<Intent> saved = host.record(AudioCacheService.AUDIO_CACHE_SAVED);
        service.setItemStatus("a", CacheItem.Status.DOWNLOADED);
        service.setItemDownloaded("a", true);
        // Item b has ERROR status and was never downloaded, yet the save below still writes it
        // with that status.
        service.setItemStatus("b", CacheItem.Status.ERROR);

        // The save broadcasts AUDIO_CACHE_SAVED carrying the file name it wrote.
        host.start(action("SAVE_CACHE").putExtra(FILENAME, "saved.json"));
        assertEquals("saved.json", saved.get(0).getStringExtra(FILENAME));
        AudioCacheMap map = readCache("saved.json");
        assertTrue(map.contains("a"));
        assertEquals(CacheItem.Status.ERROR, map.getItem("b").status);

        // Deleting the file first lets the next assertion prove that the only-if-changed save
        // wrote nothing, since the cache has not changed since the first save.
        host.app.getFileStreamPath("saved.json").delete();
        host.start(action("SAVE_CACHE").putExtra(FILENAME, "saved.json")
                .putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED, true));
        assertFalse(host.app.getFileStreamPath("saved.json").exists());

        // Pauses briefly before changing the cache, so the new item's change falls after the
        // previous save in time and the only-if-changed save has something newer to write.
        Thread.sleep(2);
        service.setItemStatus("c", CacheItem.Status.QUEUED);
        host.start(action("SAVE_CACHE").putExtra(FILENAME, "saved.json")
                .putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED, true));
        assertTrue(readCache("saved.json").has("c"));
        // Two broadcasts, not three: the skipped save sent no SAVED.
        assertEquals(2, saved.size());
    }

    @Test
    public void switchingAndLoadingMakeTheFileTheCurrentCache() throws Exception {
        AudioCacheService service = host.bindAudioCache();
        List<Intent> results = host.record(AudioCacheService.AUDIO_CACHE_LOADED, AudioCacheService.AUDIO_CACHE_ERROR);
        writeCache("load.json", "a", "b");

        // Passing true reads the named file; the LOADED broadcast arrives once host.run drains
        // pending work.
        service.switchCache("load.json", true);
        host.run();
        assertEquals(AudioCacheService.AUDIO_CACHE_LOADED, results.get(0).getAction());
        assertEquals("load.json", results.get(0).getStringExtra(FILENAME));
        assertTrue(service.isItemCached("a"));
        assertEquals("/cache/b", service.getItemPath("b"));

        service.setItemStatus("c", CacheItem.Status.QUEUED);
        // LOAD_CACHE without a file name reloads the current file into the same map, which keeps
        // c, an item the file lacks, alongside a and b from disk.
        host.start(action("LOAD_CACHE"));
        assertEquals(AudioCacheService.AUDIO_CACHE_LOADED, results.get(1).getAction());
        assertTrue(service.isItemCached("a"));
        assertTrue(service.hasItem("c"));
        // Identity check: the service's map is the very object registered for load.json.
        assertTrue(service.cache == AudioCacheService.getCache("load.json"));

        // A missing file ends in one ERROR broadcast and nothing else, hence three results in all.
        service.switchCache("missing.json", true);
        host.run();
        assertEquals(AudioCacheService.AUDIO_CACHE_ERROR, results.get(2).getAction());
        assertEquals(3, results.size());
    }

    @Test
    public void mergeAndDeleteJoinsAnotherFileToTheCurrentCache() throws Exception {
        AudioCacheService service = host.bindAudioCache();
        List<Intent> loaded = host.record(AudioCacheService.AUDIO_CACHE_LOADED);
        // Registering a map and switching with false makes main.json current without reading any
        // file.
        AudioCacheService.registerCache("main.json", new AudioCacheMap(10, null));
        service.switchCache("main.json", false);
        service.setItemStatus("c", CacheItem.Status.QUEUED);
        writeCache("merge.json", "a", "b");

        // The loader is started directly with MERGE_AND_DELETE; the expected outcome is that
        // merge.json's items are added to the current cache, the file is removed, no map is kept
        // under its name, and main.json stays current.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(FILENAME, "merge.json")
                .putExtra("com.miletia.swordsounds.extra.MERGE_AND_DELETE", true));

        assertEquals("merge.json", loaded.get(0).getStringExtra(FILENAME));
        assertTrue(service.isItemCached("a"));
        assertTrue(service.isItemCached("b"));
        assertTrue(service.hasItem("c"));
        assertFalse(host.app.getFileStreamPath("merge.json").exists());
        assertNull(AudioCacheService.getCache("merge.json"));
        assertTrue(service.cache == AudioCacheService.getCache("main.json"));
    }

    @Test
    public void aDownloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        host.bindAudioCache();
        List<Intent> downloaded = host.record(AudioCacheService.AUDIO_CACHE_DOWNLOADED);
        writeCache("other.json", "b");
        // The pending intent wraps an autoplay action; when it is sent, it shows up below as an
        // app broadcast with that action.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        // Sends a finished-download broadcast for a cache file other than the current one; the
        // default category matters because an intent matches a filter only if the filter lists all
        // of the intent's categories.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.miletia.swordsounds.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheServiceTest.FROM_URI, "a")
                        .putExtra(AudioCacheServiceTest.TO_PATH, "/cache/a.mp3")
                        .putExtra("com.miletia.swordsounds.extra.AUDIO_CACHE_FILENAME", "other.json")
                        .putExtra("com.miletia.swordsounds.extra.AUTOPLAY", true)
                        .putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT, autoplay));
        host.run();

        // The file on disk, not the current cache, must now hold a with its path and DOWNLOADED
        // status, while b from before is kept.
        AudioCacheMap map = readCache("other.json");
        assertTrue(map.contains("a"));
        assertEquals("/cache/a.mp3", map.getPath("a"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("a").status);
        assertTrue(map.contains("b"));
        assertEquals("a", downloaded.get(0).getStringExtra(AudioCacheServiceTest.FROM_URI));
        assertEquals("/cache/a.mp3", downloaded.get(0).getStringExtra(AudioCacheServiceTest.TO_PATH));
        // Robolectric records broadcasts sent through the application, so the first one being
        // autoplay shows the pending intent was sent.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }
}
