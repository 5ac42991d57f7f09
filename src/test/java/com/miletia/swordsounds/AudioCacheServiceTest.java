/*
 * Robolectric tests for the audio cache service's per-item operations: setting status and
 * progress, queuing downloads into the cache directory, deleting an item's file, and evicting the
 * least recently used item when a size-limited map overflows. Each test binds the service through
 * the ServiceHost rule and records chosen broadcasts. It calls host.run where broadcasts are
 * expected only after pending work is drained. The FROM_URI and TO_PATH extra names are shared
 * with the other cache tests.
 */
package com.miletia.swordsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String FROM_URI = "com.miletia.swordsounds.extra.FROM_URI";
    static final String TO_PATH = "com.miletia.swordsounds.extra.TO_PATH";

    @Rule
    public final ServiceHost host = new ServiceHost();

    /**
     * Creates the directory tree if needed; the assertion fails the test if the file already
     * existed, since createNewFile then returns false.
     */
    static File newFile(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void itemCallsChangeTheCacheAndBroadcastEachStatusChange() {
        AudioCacheService service = host.bindAudioCache();
        List<Intent> changes = host.record(AudioCacheService.AUDIO_CACHE_STATUS_CHANGE);
        String key = "http://localhost/sounds/clash.mp3";

        service.setItemStatus(key, CacheItem.Status.QUEUED);
        // Setting progress alone adds no status-change broadcast: below, the second recorded
        // change is DOWNLOADED, not another entry for this step.
        service.setItemProgress(key, 40);
        assertTrue(service.hasItem(key));
        assertFalse(service.isItemCached(key));
        service.setItemStatusAndProgress(key, 100, CacheItem.Status.DOWNLOADED);
        service.setItemDownloaded(key, true);
        assertTrue(service.isItemCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        assertEquals(100, service.getItem(key).progress);
        assertFalse(service.hasItem("http://localhost/other.mp3"));
        // An unknown key yields an item with an empty key rather than null, while hasItem stays
        // false.
        assertEquals("", service.getItem("http://localhost/other.mp3").key);

        // A queued download names the item's file in the cache directory, keeping the extension
        String directory = new File(host.app.getCacheDir(), "audio").getPath();
        assertEquals(directory, service.getAudioCacheDirectory());
        assertTrue(service.queueDownload("http://localhost/sounds/parry.ogg"));
        assertTrue(service.queueDownload("http://localhost/other/parry.ogg"));
        String path = service.getItemPath("http://localhost/sounds/parry.ogg");
        assertEquals(directory, new File(path).getParent());
        assertTrue(path.endsWith(".ogg"));
        assertEquals(new File(path).getName(), service.getItemFileName("http://localhost/sounds/parry.ogg"));
        // Two addresses with the same file name still get distinct paths in the one directory.
        assertNotEquals(path, service.getItemPath("http://localhost/other/parry.ogg"));

        host.run();
        assertEquals("QUEUED", changes.get(0).getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_STATUS));
        assertEquals(key, changes.get(0).getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILE));
        assertEquals("DOWNLOADED", changes.get(1).getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_STATUS));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws IOException {
        AudioCacheService service = host.bindAudioCache();
        List<Intent> deleted = host.record(AudioCacheService.AUDIO_CACHE_DELETED);
        String key = "http://localhost/sounds/clash.mp3";
        // The file must really exist under the audio cache directory so its deletion can be
        // observed.
        File file = newFile(new File(service.getAudioCacheDirectory()), "clash.mp3");
        service.cache.setPath(key, file.getPath());
        service.setItemDownloaded(key, true);
        service.setItemStatus(key, CacheItem.Status.DOWNLOADED);

        host.start(new Intent("com.miletia.swordsounds.AudioCache.action.DELETE")
                .setClass(host.app, AudioCacheService.class)
                .putExtra(FROM_URI, key));

        assertFalse(file.exists());
        assertFalse(service.isItemCached(key));
        // Deletion resets the item to READY instead of removing it from the map.
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
        assertEquals(1, deleted.size());
        assertEquals(key, deleted.get(0).getStringExtra(FROM_URI));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(TO_PATH));
        // Deleting a key the cache never held reports false.
        assertFalse(service.deleteItem("http://localhost/unknown.mp3"));
    }

    @Test
    public void theMapDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws IOException {
        AudioCacheService service = host.bindAudioCache();
        List<Intent> results = host.record(AudioCacheService.AUDIO_CACHE_DELETED, AudioCacheService.AUDIO_CACHE_ERROR);
        // A map created with 2 holds two items here, so a third insertion evicts one.
        AudioCacheService.registerCache("small.json", new AudioCacheMap(2, null));
        service.switchCache("small.json", false);
        File dir = new File(service.getAudioCacheDirectory());
        File file = newFile(dir, "a.mp3");
        // The path given to b is a non-empty directory, and File.delete fails on a non-empty
        // directory, so evicting b takes the error path.
        File undeletable = new File(dir, "full");
        newFile(undeletable, "inside");

        service.cache.setPath("a", file.getPath());
        service.cache.setPath("b", undeletable.getPath());
        // Reading a makes it more recent than b, so the order is b, then a; inserting c then
        // evicts b.
        service.getItem("a");
        service.setItemStatus("c", CacheItem.Status.QUEUED);
        host.run();

        assertFalse(service.hasItem("b"));
        assertTrue(service.hasItem("a"));
        // b is gone from the map even though its file stayed; the failure is reported as ERROR
        // with the unable_to_delete_file message naming the path.
        assertEquals(AudioCacheService.AUDIO_CACHE_ERROR, results.get(0).getAction());
        assertEquals(host.app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                results.get(0).getStringExtra("com.miletia.swordsounds.extra.ERROR_MESSAGE"));

        // With a and c left and a now the older, adding d evicts a, whose plain file deletes and
        // is reported as DELETED with its key and path.
        service.setItemStatus("d", CacheItem.Status.QUEUED);
        host.run();
        assertFalse(file.exists());
        assertEquals(AudioCacheService.AUDIO_CACHE_DELETED, results.get(1).getAction());
        assertEquals("a", results.get(1).getStringExtra(FROM_URI));
        assertEquals(file.getPath(), results.get(1).getStringExtra(TO_PATH));
    }
}
