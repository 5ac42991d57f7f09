/*
 * Robolectric tests for the download path of the audio cache service, run against a real local
 * HTTP server. Each test fills the served map with paths and bodies, starts DOWNLOAD intents or
 * queues addresses. It then checks the downloaded bytes, item statuses, recorded broadcasts and
 * the download notification. The server starts before and stops after every test on a free port,
 * and base holds its address so item keys are full URLs.
 */
package com.miletia.swordsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String FROM_URI = AudioCacheServiceTest.FROM_URI;
    private static final String TO_PATH = AudioCacheServiceTest.TO_PATH;
    private static final String ERROR_MESSAGE = "com.miletia.swordsounds.extra.ERROR_MESSAGE";

    @Rule
    public final ServiceHost host = new ServiceHost();
    /**
     * A concurrent map because the server's handler reads it on server threads while tests change
     * entries between downloads.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 leaves the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = served.get(path);
            // Paths ending in .html are served as text/html and everything else as audio/mpeg, so
            // a test can make a download fail on content type alone.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Unknown paths answer 404; a length of -1 tells the server there is no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // Closing the response body completes the exchange, even for a 404.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Zero delay: the server stops without waiting for open exchanges.
        server.stop(0);
    }

    private Intent download(String uri) {
        return new Intent("com.miletia.swordsounds.AudioCache.action.DOWNLOAD")
                .setClass(host.app, AudioCacheService.class)
                .putExtra(FROM_URI, uri);
    }

    /**
     * Returns the notification currently posted under the download notification id, or null when
     * none is showing.
     */
    private Notification shownNotification() {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(R.id.audio_download_notification);
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void downloadsFilesIntoTheCacheAndSavesItAfterTheLast() throws IOException {
        AudioCacheService service = host.bindAudioCache();
        // A fresh current cache file, so the final SAVED broadcast can be checked for its name.
        AudioCacheService.registerCache("downloads.json", new AudioCacheMap(10, null));
        service.switchCache("downloads.json", false);
        List<Intent> results = host.record(AudioCacheService.AUDIO_CACHE_DOWNLOADING, AudioCacheService.AUDIO_CACHE_DOWNLOADED,
                AudioCacheService.AUDIO_CACHE_SAVED);
        final List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.miletia.swordsounds.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Snapshots the notification on each progress broadcast, so the last snapshot shows the
        // state at the end of the last download.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shownNotification());
            }
        }, progress);
        // 20000 zero bytes make the clash body far larger than parry's five bytes, so its progress
        // values are easy to tell apart.
        served.put("/clash.mp3", new byte[20000]);
        served.put("/parry.mp3", "parry".getBytes(StandardCharsets.UTF_8));
        String clash = base + "/clash.mp3";
        String parry = base + "/parry.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        // parry is queued first, so it downloads before clash: in the expected order, index 3 is
        // clash's DOWNLOADED and index 4 is the single SAVED after the last download.
        assertTrue(service.queueDownload(parry));
        host.start(download(clash).putExtra("com.miletia.swordsounds.extra.AUTOPLAY", true)
                .putExtra(AudioCacheService.AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT, autoplay));

        assertArrayEquals(served.get("/clash.mp3"), read(service.getItemPath(clash)));
        assertArrayEquals(served.get("/parry.mp3"), read(service.getItemPath(parry)));
        assertTrue(service.isItemCached(clash));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(parry).status);
        String[] expected = {AudioCacheService.AUDIO_CACHE_DOWNLOADING, AudioCacheService.AUDIO_CACHE_DOWNLOADED,
                AudioCacheService.AUDIO_CACHE_DOWNLOADING, AudioCacheService.AUDIO_CACHE_DOWNLOADED, AudioCacheService.AUDIO_CACHE_SAVED};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], results.get(i).getAction());
        }
        assertEquals(clash, results.get(3).getStringExtra(FROM_URI));
        assertEquals(service.getItemPath(clash), results.get(3).getStringExtra(TO_PATH));
        assertEquals("downloads.json", results.get(4).getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILENAME));
        // The final progress notification shows 20000 of 20000 bytes, with the item's file name as
        // its text.
        Notification last = shown.get(shown.size() - 1);
        assertEquals(20000, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(20000, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(service.getItemFileName(clash), last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The autoplay pending intent is sent once the clash download that asked for it finishes.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aCachedFileIsFetchedAgainOnlyWithOverwrite() throws IOException {
        AudioCacheService service = host.bindAudioCache();
        List<Intent> inCache = host.record(AudioCacheService.AUDIO_CACHE_ALREADY_IN_CACHE);
        served.put("/clash.mp3", "first".getBytes(StandardCharsets.UTF_8));
        String clash = base + "/clash.mp3";
        // The first download caches the body "first"; the served body then changes to "second".
        host.start(download(clash));
        served.put("/clash.mp3", "second".getBytes(StandardCharsets.UTF_8));

        host.start(download(clash));
        // Without overwrite, the second request only reports ALREADY_IN_CACHE with the cached
        // path, leaving the old bytes and no notification.
        assertEquals(service.getItemPath(clash), inCache.get(0).getStringExtra(TO_PATH));
        assertEquals("first", new String(read(service.getItemPath(clash)), StandardCharsets.UTF_8));
        assertNull(shownNotification());
        // An empty address is refused, and still no notification is showing.
        assertFalse(service.queueDownload(""));
        assertNull(shownNotification());

        // OVERWRITE fetches again and replaces the file, with no further ALREADY_IN_CACHE
        // broadcast.
        host.start(download(clash).putExtra("com.miletia.swordsounds.extra.OVERWRITE", true));
        assertEquals("second", new String(read(service.getItemPath(clash)), StandardCharsets.UTF_8));
        assertEquals(1, inCache.size());
    }

    @Test
    public void aMissingFileOrAPageIsAnError() {
        AudioCacheService service = host.bindAudioCache();
        List<Intent> errors = host.record(AudioCacheService.AUDIO_CACHE_ERROR);
        // page.html is served with status 200 but a text/html type, while missing.mp3 is not
        // served at all.
        served.put("/page.html", "<html></html>".getBytes(StandardCharsets.UTF_8));
        String missing = base + "/missing.mp3";
        String page = base + "/page.html";

        host.start(download(missing));
        host.start(download(page));

        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(service.isItemCached(page));
        // A rejected page leaves no file at the item's path.
        assertFalse(new File(service.getItemPath(page)).exists());
        assertTrue(errors.get(0).getStringExtra(ERROR_MESSAGE).contains("404"));
        assertEquals(missing, errors.get(0).getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILE));
        assertTrue(errors.get(1).getStringExtra(ERROR_MESSAGE).contains("text/html"));

        // A download that fails after another cache file became current still ends, so the
        // address can be fetched again
        String late = base + "/late.mp3";
        // late.mp3 is not served yet, so this queued download gets a 404 when host.run executes
        // it.
        assertTrue(service.queueDownload(late));
        AudioCacheService.registerCache("other.json", new AudioCacheMap(10, null));
        service.switchCache("other.json", false);
        host.run();
        // The error names late even though other.json became current in the meantime, and no
        // notification is left showing.
        assertEquals(late, errors.get(2).getStringExtra(AudioCacheService.AUDIO_CACHE_EXTRA_FILE));
        assertNull(shownNotification());
        // Once the address is served, a fresh DOWNLOAD succeeds and caches it in the cache that is
        // now current.
        served.put("/late.mp3", "late".getBytes(StandardCharsets.UTF_8));
        host.start(download(late));
        assertTrue(service.isItemCached(late));
    }
}
