/*
 * Runs DownloadTasks, LocalTrackInfoTask and RemoteTrackInfoTask end to end under Robolectric,
 * with a Recorder as each task's listener. Stream status comes from real HttpServer instances on
 * loopback that serve a fixed /7.html body. Track tags come from ShadowMediaMetadataRetriever
 * entries registered before the task runs. Every test starts a task with execute, waits in
 * Recorder.await while the main looper idles until a report arrives, then checks what was
 * recorded. The servers started along the way are stopped after each test.
 */
package com.ixlerel.dev14664.app746455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track-info dialog's three tasks, each run as the screens run it, with their listener. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Records what a task hands its listener, in order; reports arrive on the main thread. */
    static class Recorder implements DownloadTasks.DownloadListener, TrackInfoListener {
        /**
         * events keeps onError and onDownloaded calls in order, and the failure test reads them by
         * index; onTrackInfo does not add to it.
         */
        final List<Object> events = new ArrayList<>();
        DownloadResult result;
        TrackInfo trackInfo;
        /**
         * Set by either result callback, so await returns at the first result. onError leaves it
         * unset because a failing download still goes on to report the empty result.
         */
        boolean done;

        @Override
        public void onDownloaded(DownloadResult result) {
            // Checking the looper shows that the task hands its report to the main thread rather
            // than calling from its worker.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            this.result = result;
            events.add(result);
            done = true;
        }

        @Override
        public void onError(String uri, int code) {
            events.add(uri + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            this.trackInfo = trackInfo;
            done = true;
        }

        /**
         * Polls every 10 ms for up to 10 s. Each pass idles the main looper, which delivers the
         * report the task posted, so without the idle done would stay false.
         */
        void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A task that never reports fails here once the 10 s run out, instead of hanging the
            // test.
            assertTrue("the task reported", done);
        }
    }

    private final List<HttpServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            // A delay of 0 stops each server at once, so its port and thread do not outlive the
            // test.
            server.stop(0);
        }
    }

    /** A stream server on loopback whose status page /7.html has the given body. */
    private String streamServing(final String statusPage) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
        // The URL is the server root with a ;stream.mp3 suffix; the task must reach /7.html on the
        // same host and port to get the status.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private Recorder download(String streamUri) throws InterruptedException {
        Recorder recorder = new Recorder();
        // execute runs the task off the main thread, so only after await are the recorded fields
        // ready.
        new DownloadTasks(recorder).execute(streamUri);
        recorder.await();
        return recorder;
    }

    @Test
    public void streamStatusComesFromTheServers7Html() throws Exception {
        String stream = streamServing(
                "<html><body>12,1,40,100,9,128,Band &amp; Co - Song, Part 2</body></html>");

        Recorder recorder = download(stream);

        // The page's comma fields map in order: 12 current listeners, status 1, 40 peak, 100 max,
        // 9 unique, bitrate 128. Everything after that is the title, commas included, with &amp;
        // decoded to &.
        DownloadResult result = recorder.result;
        assertEquals("only the result is reported", 1, recorder.events.size());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band & Co - Song, Part 2", result.getSongTitle());

        // An offline server's page with no song title still gives a title that can be measured.
        Recorder untitled = download(streamServing("<html><body>0,0,0,32,0,64,</body></html>"));
        // A parsed page with an empty title still gives a new result, not the shared empty one.
        assertNotSame(DownloadResult.empty(), untitled.result);
        assertEquals("", untitled.result.getSongTitle());
        assertEquals(0, untitled.result.status);
    }

    @Test
    public void unreadableStatusPagesReportTheStreamAndCodeThenTheEmptyResult() throws Exception {
        String bad = streamServing("<html><body>Stream is down</body></html>");
        // A body without the comma fields is reported as the stream URI with code -3, followed by
        // the shared empty result.
        Recorder badPage = download(bad);
        assertEquals(bad + " -3", badPage.events.get(0));
        assertSame(DownloadResult.empty(), badPage.events.get(1));

        // Binding a socket and then closing it leaves a port with nothing listening, so the
        // connection is refused and the task reports code -1.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String closed = "http://127.0.0.1:" + gone.getLocalPort() + "/stream";
        gone.close();
        Recorder unreachable = download(closed);
        assertEquals(closed + " -1", unreachable.events.get(0));
        assertSame(DownloadResult.empty(), unreachable.events.get(1));
    }

    @Test
    public void assetTrackTagsAreReadFromItsDescriptor() throws Exception {
        // 64 zero bytes are enough, because the shadow retriever looks up its data source and
        // never decodes the content.
        File track = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor tagged = new AssetFileDescriptor(
                ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The tags are keyed on a DataSource built from the same file descriptor, offset 0 and
        // length 64 that the task is given, so the task's retriever finds them.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");

        Recorder recorder = new Recorder();
        new LocalTrackInfoTask(recorder).execute(tagged);
        recorder.await();

        TrackInfo info = recorder.trackInfo;
        assertEquals("Morning", info.title);
        assertEquals("The Band", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("2019", info.year);
        assertEquals("Ambient", info.genre);

        // A track without tags gives null.
        AssetFileDescriptor untagged = new AssetFileDescriptor(
                ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The second descriptor is a new one with no tags registered, so the task reports null
        // rather than empty fields.
        Recorder none = new Recorder();
        new LocalTrackInfoTask(none).execute(untagged);
        none.await();
        assertNull(none.trackInfo);
        track.delete();
    }

    @Test
    public void remoteTrackTagsAreReadAtItsUriAndAnUnreadableTrackGivesNull() throws Exception {
        String uri = "http://127.0.0.1:8/tracks/evening.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        Recorder recorder = new Recorder();
        new RemoteTrackInfoTask(recorder).execute(uri);
        recorder.await();
        assertEquals("Singer", recorder.trackInfo.artist);
        assertEquals("2001", recorder.trackInfo.year);
        // Only registered tags come back; album was never set and stays null.
        assertNull(recorder.trackInfo.album);

        String broken = "http://127.0.0.1:8/tracks/broken.mp3";
        // The registered exception makes the retriever throw for this source, and the task still
        // reports, with null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("unreadable"));
        Recorder failed = new Recorder();
        new RemoteTrackInfoTask(failed).execute(broken);
        failed.await();
        assertNull(failed.trackInfo);
    }
}
