/*
 * Runs AudioCacheService and its helper services in-process against a loopback HTTP server whose
 * handler serves three paths and records each request's Accept and Range headers. Each test sends
 * an intent through send(), which runs every service that gets started in turn until broadcasts
 * have arrived and nothing more is pending. The test then checks the broadcasts, the server's
 * header logs, the files on disk and the service's cache entries. The fields are per test
 * instance, and the byte arrays are refilled in setUp.
 */
package com.ixlerel.dev14664.app746455;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache jobs, run through their intents and local broadcasts against a loopback HTTP
 * server. Robolectric records the services the app starts; {@link #runStartedServices()} plays
 * the system's part and runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PKG = "com.ixlerel.dev14664.app746455.";
    /**
     * The track is filled with a repeating pattern, so a wrong range offset or a missing part
     * shows up in the byte comparison.
     */
    private static final byte[] TRACK = new byte[100_000];
    /**
     * The slow track is sent in two parts with a pause between them, which gives the cancel test a
     * download that is still running.
     */
    private static final byte[] SLOW = new byte[256 * 1024];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Each list gets one entry per request, in order, holding null when the header was absent.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    private final List<String> rangeHeaders = new ArrayList<>();
    /**
     * The handler counts stalled down once the first 65,536 bytes have been flushed, then waits on
     * release for at most 10 seconds.
     */
    private final CountDownLatch stalled = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Broadcasts are kept in arrival order, so last() can pick the latest one of an action.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Starts of services this test does not run, such as the autoplay start of AudioService, are
     * only recorded.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private ServiceController<AudioCacheService> cacheController;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            String range = exchange.getRequestHeaders().getFirst("Range");
            rangeHeaders.add(range);
            OutputStream out = exchange.getResponseBody();
            if (path.equals("/portal.mp3")) {
                // The portal path answers 200 with an HTML page under an .mp3 name, so only the
                // content type can reject it.
                byte[] page = "<html>Sign in first</html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                out.write(page);
            } else if (path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SLOW.length);
                out.write(SLOW, 0, 65536);
                out.flush();
                stalled.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(SLOW, 65536, SLOW.length - 65536);
            } else {
                // "bytes=40000-" loses every non-digit and gives 40000; without a Range header the
                // whole track is sent.
                int from = range != null ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                if (from > 0) {
                    exchange.getResponseHeaders().set("Content-Range",
                            "bytes " + from + "-" + (TRACK.length - 1) + "/" + TRACK.length);
                }
                // 206 with Content-Length 60,000 for "bytes=40000-", otherwise 200 with all
                // 100,000 bytes.
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, TRACK.length - from);
                out.write(TRACK, from, TRACK.length - from);
            }
            // Closing the response body ends the exchange.
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "STATUS_CHANGE", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(PKG + "AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PKG + "FileDownloader.broadcast." + action);
        }
        for (String action : new String[] {"SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(PKG + "AudioCacheUpdater.broadcast." + action);
        }
        // An intent that carries categories only matches a filter listing all of them, so adding
        // CATEGORY_DEFAULT lets those broadcasts through as well as ones without categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is only created, not started; intents reach it through onStartCommand.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        // The server is released first, so a handler still waiting in the slow path can finish
        // before the server stops.
        release.countDown();
        server.stop(0);
    }

    private Intent cacheIntent(String action) {
        return new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** Delivers an intent to AudioCacheService, then runs what it starts until all is quiet. */
    private void send(Intent intent) {
        // The intent is handed to the service directly, with start id 1, instead of going through
        // startService.
        cacheController.get().onStartCommand(intent, 0, 1);
        runStartedServices();
    }

    private void runStartedServices() {
        // Each round idles the main looper so posted work and local broadcasts run, then takes the
        // next recorded start. With nothing queued, it returns after round 20 once any broadcast
        // has arrived, and otherwise sleeps 20 ms so the server and other threads can move on, for
        // at most 200 rounds.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                if (round > 20 && !received.isEmpty()) {
                    return;
                }
                sleep();
                continue;
            }
            String name = next.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // handleIntent runs onHandleIntent synchronously on the test thread, so the
                // download has finished when it returns.
                Robolectric.buildIntentService(FileDownloader.class, next).create().handleIntent();
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildIntentService(AudioCacheUpdater.class, next).create().handleIntent();
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, next).create().handleIntent();
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, next).create().handleIntent();
            } else if (name.equals(AudioCacheService.class.getName())) {
                // A restart of the cache service goes to the same instance, so its entries are
                // kept.
                cacheController.get().onStartCommand(next, 0, 1);
            } else {
                otherStarts.add(next);
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private Intent last(String action) {
        // The last match wins, so repeated broadcasts such as STATUS_CHANGE give the latest; the
        // result is null when none arrived.
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    private boolean got(String action) {
        return last(action) != null;
    }

    private Intent download(String uri) {
        Intent intent = cacheIntent("DOWNLOAD");
        intent.putExtra(PKG + "extra.FROM_URI", uri);
        intent.putExtra(PKG + "extra.AUTOPLAY", true);
        Intent play = new Intent(PKG + "audio.action.PLAY").setClassName(app, PKG + "AudioService");
        // Once the cache service sends this PendingIntent, its service start is recorded and lands
        // in otherStarts, which is how the autoplay is checked.
        intent.putExtra(PKG + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0));
        return intent;
    }

    @Test
    public void downloadFillsTheCacheAutoplaysAndIsThenAlreadyCached() throws Exception {
        String uri = base + "/track.mp3";
        send(download(uri));

        Intent downloaded = last(PKG + "AudioCache.broadcast.DOWNLOADED");
        assertNotNull(downloaded);
        assertEquals(uri, downloaded.getStringExtra(PKG + "extra.FROM_URI"));
        File file = new File(downloaded.getStringExtra(PKG + "extra.TO_PATH"));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(got(PKG + "AudioCache.broadcast.DOWNLOADING"));
        // The first request carries the service's Accept value for audio.
        assertEquals("audio/*", acceptHeaders.get(0));
        AudioCacheService service = cacheController.get();
        CacheItem item = service.getItem(uri);
        assertTrue(item.isCached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(file.getName(), item.fileName);
        assertEquals(file.getParent(), service.getCacheDirectory());
        assertEquals(PKG + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertEquals("DOWNLOADED",
                last(PKG + "AudioCache.broadcast.STATUS_CHANGE").getStringExtra(PKG + "extra.STATUS"));

        received.clear();
        send(download(uri));
        Intent already = last(PKG + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertNotNull(already);
        assertEquals(file.getAbsolutePath(), already.getStringExtra(PKG + "extra.TO_PATH"));
        assertFalse(got(PKG + "AudioCache.broadcast.DOWNLOADED"));
        // The second download made no request, since the header log still has one entry.
        assertEquals(1, acceptHeaders.size());
        assertEquals(CacheItem.CacheState.READY, item.state);
        // nothing is downloading, so the service has left the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRefusedContentTypeEndsInError() {
        String uri = base + "/portal.mp3";
        // The server answers 200 with text/html, which must end in ERROR with no file, no cache
        // entry and no autoplay start.
        send(download(uri));

        assertNotNull(last(PKG + "AudioCache.broadcast.ERROR"));
        String message = last(PKG + "FileDownloader.broadcast.ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("refused") && message.contains("text/html"));
        assertFalse(got(PKG + "AudioCache.broadcast.DOWNLOADED"));
        assertTrue(otherStarts.isEmpty());
        assertEquals(CacheItem.CacheState.ERROR, cacheController.get().getItem(uri).state);
        assertFalse(cacheController.get().isCached(uri));
        assertFalse(new File(cacheController.get().getFilePath(uri)).exists());
    }

    @Test
    public void theFirstCacheSelectedKeepsWhatWasCachedBefore() {
        String uri = base + "/track.mp3";
        send(download(uri));
        // Selecting a cache starts more work, so runStartedServices runs it before the check.
        cacheController.get().selectCache("first_selected_cache.dat");
        runStartedServices();
        assertTrue(cacheController.get().isCached(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = base + "/track.mp3";
        send(download(uri));
        File file = new File(last(PKG + "AudioCache.broadcast.DOWNLOADED").getStringExtra(PKG + "extra.TO_PATH"));
        assertTrue(file.exists());

        received.clear();
        Intent delete = cacheIntent("DELETE");
        delete.putExtra(PKG + "extra.FROM_URI", uri);
        send(delete);

        Intent deleted = last(PKG + "AudioCache.broadcast.DELETED");
        assertNotNull(deleted);
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(PKG + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cacheController.get().isCached(uri));
    }

    @Test
    public void aSavedCacheMapLoadsBackIntoAnotherService() {
        String uri = base + "/track.mp3";
        send(download(uri));
        String fileName = cacheController.get().getItem(uri).fileName;
        Intent save = cacheIntent("SAVE_CACHE");
        save.putExtra(PKG + "extra.FILENAME", "test_cache.dat");
        send(save);
        assertEquals("test_cache.dat",
                last(PKG + "AudioCache.broadcast.SAVED").getStringExtra(PKG + "extra.FILENAME"));

        // The old service is destroyed and a new one built, so the entry can only come back from
        // the saved file.
        cacheController.destroy();
        AudioCacheService.registerCache("test_cache.dat", null);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        received.clear();
        Intent load = cacheIntent("LOAD_CACHE");
        load.putExtra(PKG + "extra.FILENAME", "test_cache.dat");
        send(load);

        assertTrue(got(PKG + "AudioCache.broadcast.LOADED"));
        CacheItem item = cacheController.get().getItem(uri);
        assertTrue(item.isCached);
        assertEquals(fileName, item.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);

        // a file that is not there ends in ERROR
        received.clear();
        // The same intent is reused with a file name that was never saved.
        load.putExtra(PKG + "extra.FILENAME", "missing_cache.dat");
        send(load);
        assertTrue(got(PKG + "AudioCache.broadcast.ERROR"));
        assertFalse(got(PKG + "AudioCache.broadcast.LOADED"));
    }

    @Test
    public void fileDownloaderResumesAPartialFile() throws Exception {
        File dest = new File(app.getFilesDir(), "partial.mp3");
        // 40,000 of the 100,000 bytes are already on disk, so the downloader must ask for the
        // rest.
        try (FileOutputStream out = new FileOutputStream(dest)) {
            out.write(TRACK, 0, 40_000);
        }
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(PKG + "extra.FROM_URI", base + "/track.mp3");
        intent.putExtra(PKG + "extra.TO_PATH", dest.getAbsolutePath());
        intent.putExtra(PKG + "extra.ACCEPT_HEADER", "audio/mpeg");
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one request was made, and it asked for the missing part only.
        assertEquals(Arrays.asList("bytes=40000-"), rangeHeaders);
        assertEquals(Arrays.asList("audio/mpeg"), acceptHeaders);
        assertArrayEquals(TRACK, Files.readAllBytes(dest.toPath()));
        Intent progress = last(PKG + "FileDownloader.broadcast.PROGRESS");
        assertEquals(TRACK.length, progress.getLongExtra(PKG + "extra.PROGRESS_BYTES", 0));
        // The total is 100,000: the 40,000 bytes already on disk plus the 60,000 sent with the
        // 206.
        assertEquals(TRACK.length, progress.getLongExtra(PKG + "extra.TOTAL_BYTES", 0));
        assertEquals(dest.getAbsolutePath(),
                last(PKG + "FileDownloader.broadcast.DOWNLOADED").getStringExtra(PKG + "extra.TO_PATH"));
    }

    @Test
    public void fileDownloaderNamesAFileInAFolderAfterTheSource() throws Exception {
        File folder = new File(app.getFilesDir(), "downloads");
        assertTrue(folder.mkdirs());
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(PKG + "extra.FROM_URI", base + "/track.mp3");
        // The destination is an existing folder, so the file inside it must be named after the
        // source's last path segment.
        intent.putExtra(PKG + "extra.TO_PATH", folder.getAbsolutePath());
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        File file = new File(folder, "track.mp3");
        assertEquals(file.getAbsolutePath(),
                last(PKG + "FileDownloader.broadcast.DOWNLOADED").getStringExtra(PKG + "extra.TO_PATH"));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fileDownloaderCancelStopsTheRunningDownload() throws Exception {
        File dest = new File(app.getFilesDir(), "slow.mp3");
        String uri = base + "/slow.mp3";
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(PKG + "extra.FROM_URI", uri);
        intent.putExtra(PKG + "extra.TO_PATH", dest.getAbsolutePath());
        // The service is only created, so the test can run onHandleIntent on its own thread while
        // it sends the cancel.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        // Once the first 64 KiB have been sent and the server is waiting, the download is
        // mid-transfer.
        assertTrue(stalled.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(PKG + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(PKG + "extra.FROM_URI", uri);
        // The cancel arrives through onStartCommand on the test thread while the worker is still
        // busy, with start id 2.
        downloader.onStartCommand(cancel, 0, 2);
        // The server is released so the worker's blocked read returns and the downloader can act
        // on the cancel.
        release.countDown();
        worker.join(10_000);
        downloader.onHandleIntent(cancel); // the queued CANCEL, as the service's worker takes it
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(uri, last(PKG + "FileDownloader.broadcast.CANCELLED").getStringExtra(PKG + "extra.FROM_URI"));
        assertFalse(got(PKG + "FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(got(PKG + "FileDownloader.broadcast.ERROR"));

        // A cancel of everything may carry no extras at all.
        received.clear();
        // A cancel without a URI must still be answered with CANCELLED.
        downloader.onStartCommand(new Intent(PKG + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got(PKG + "FileDownloader.broadcast.CANCELLED"));
    }

    @Test
    public void updaterMarksAnEntryDownloadedInACacheFile() throws Exception {
        // Only the path is recorded; the file itself is never created.
        File track = new File(app.getFilesDir(), "audio_cache/abc.mp3");
        Intent intent = new Intent(PKG + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class);
        intent.putExtra(PKG + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        intent.putExtra(PKG + "extra.KEY", "http://example.invalid/a.mp3");
        intent.putExtra(PKG + "extra.PATH", track.getAbsolutePath());
        Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got(PKG + "AudioCacheUpdater.broadcast.SAVED"));

        AudioCacheMap map = new AudioCacheMap();
        // The file is read back with a fresh map and a token that is never cancelled.
        map.load(app, "other_cache.dat", new SimpleCancelToken());
        assertTrue(map.isCached("http://example.invalid/a.mp3"));
        assertEquals(track.getAbsolutePath(), map.getFilePath("http://example.invalid/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("http://example.invalid/a.mp3"));

        // without a key nothing is written and the reply is ERROR
        received.clear();
        // The same intent, without its key, is reused for the error case.
        intent.removeExtra(PKG + "extra.KEY");
        Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got(PKG + "AudioCacheUpdater.broadcast.ERROR"));
    }
}
