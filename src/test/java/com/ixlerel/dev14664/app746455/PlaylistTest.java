/*
 * Exercises Playlist.PlaylistBuilder.addTracks against a JDK HttpServer on a loopback port that
 * the OS chooses. Entries of type PLAYLIST are fetched and parsed as M3U or PLS, relative entries
 * are resolved against the list's URL, and an entry whose fetch fails adds nothing. The /slow.m3u
 * handler counts down requested and then blocks on release, which lets the cancel test act while
 * the builder is in the middle of a request. The last test walks a shuffled playlist with next and
 * previous under both repeat modes.
 */
package com.ixlerel.dev14664.app746455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Expanding remote playlists from a loopback server, and the play order of a shuffled list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private HttpServer server;
    private String base;
    /**
     * requested signals that the slow handler was reached, and release lets it answer; tearDown
     * also counts release down so that a blocked handler ends before server.stop.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the OS for a free port, and base reads the port back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/radio/list.m3u", "#EXTM3U\n#EXTINF:-1,Morning Show\nstream/live\n"
                + "#EXTINF:123,Interview\nhttp://example.com/other/interview.mp3\n");
        serve("/list.pls", "[playlist]\nNumberOfEntries=2\nFile1=one.ogg\nTitle1=First\n"
                + "File2=two.mp3\nVersion=2\n");
        server.createContext("/slow.m3u", exchange -> {
            requested.countDown();
            try {
                // The wait is bounded, so a test that never releases the handler still lets the
                // server thread finish.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Once released, the handler answers with two plain lines that would become tracks
            // unless the builder was cancelled.
            byte[] body = "a.mp3\nb.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(String path, String text) {
        server.createContext(path, exchange -> {
            byte[] body = text.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    @Test
    public void expandsRemoteM3uAndPlsEntries() {
        // The four arrays run in parallel: entry i takes its file, title, description and type
        // from index i of each.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "Radio").addTracks(
                new String[]{"tone.wav", base + "/radio/list.m3u", base + "/list.pls", base + "/missing.pls"},
                new String[]{"Tone", "Radio", "Pls", "Gone"},
                new String[]{"d0", "d1", "d2", "d3"},
                new String[]{"FILE", "PLAYLIST", "PLAYLIST", "PLAYLIST"}).build();
        // "stream/live" resolves against /radio/ and "one.ogg" against the root. EXTINF and Title1
        // supply their titles, and two.mp3 has none, so it takes its entry's title "Pls". Each
        // track keeps its entry's description. The -1 entry comes out as LIVE_STREAM and the 123
        // one as FILE. /missing.pls has no context on the server, so it adds nothing.
        String[] expected = {
                "tone.wav|Tone|d0|FILE",
                base + "/radio/stream/live|Morning Show|d1|LIVE_STREAM",
                "http://example.com/other/interview.mp3|Interview|d1|FILE",
                base + "/one.ogg|First|d2|FILE",
                base + "/two.mp3|Pls|d2|FILE"};
        assertEquals(expected.length, playlist.size());
        for (int i = 0; i < expected.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(expected[i], item.uri + "|" + item.title + "|" + item.description + "|" + item.trackType);
        }
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Slow");
        Thread worker = new Thread(() -> builder.addTracks(
                new String[]{base + "/slow.m3u", "after.wav"}, new String[]{"S", "A"},
                new String[]{"", ""}, new String[]{"PLAYLIST", "FILE"}));
        worker.start();
        // Waiting for requested makes sure the builder is inside the HTTP request when the cancel
        // arrives.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(builder.isRunning());
        builder.cancel();
        // Releasing the handler lets the blocked read return so the worker can see the cancel; the
        // later "after.wav" entry must not be added either, which leaves the size at 0.
        release.countDown();
        worker.join(10000);
        assertTrue(builder.isCancelled());
        assertEquals(0, builder.build().size());
    }

    @Test
    public void shuffledListPlaysEveryTrackOnceThenRepeatsOrStops() {
        String[] files = {"a", "b", "c", "d", "e"};
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Shuffled");
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = builder.addTracks(files, files, files,
                new String[]{"FILE", "FILE", "FILE", "FILE", "FILE"}).build();
        Set<Integer> played = new HashSet<>();
        // From its starting position each TRACK_ENDED step reaches a new index; in the default
        // repeat mode next returns false after all five have played, and the set catches any
        // repeat.
        while (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(files.length, played.size());
        int last = playlist.getCurrentIndex();
        // Stepping back and then forward by hand must return to the same track, so the shuffled
        // order is kept rather than drawn again.
        assertTrue(playlist.previous());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, playlist.getCurrentIndex());

        // With ALL_TRACKS, ending the last track wraps around, and a further five steps must again
        // cover every index exactly once.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        Set<Integer> again = new HashSet<>();
        again.add(playlist.getCurrentIndex());
        for (int i = 1; i < files.length; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
            again.add(playlist.getCurrentIndex());
        }
        assertEquals(files.length, again.size());
    }
}
