/*
 * Drives SetRingtoneService the way the screens start it. startService only records the intent, so
 * the test takes that intent and runs it through Robolectric's service controller, then waits for
 * the one local broadcast, either RINGTONE_SET or ERROR. MediaStoreProvider is registered under
 * MediaStore.AUTHORITY and receives the service's inserts, updates and file writes, so the tests
 * read the stored row values and bytes. RingtoneManager's default URI for each type then points
 * into those rows. The cases cover an asset track, a missing asset, and a web track read from a
 * loopback server or from AudioCacheMap's file.
 */
package com.ixlerel.dev14664.app746455;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a playlist's track as the default ringtone, notification or alarm sound, as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The device's media store, as far as the service uses it: rows of values, a file per row. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Index i holds the row with id i + 1; a deleted row is set to null rather than removed,
         * so the ids of later rows do not shift.
         */
        final List<ContentValues> rows = new ArrayList<>();

        private File file(Uri uri) {
            // Each row's data is a cache-directory file named after the row id, for example
            // "media-1", and it is created when the service opens it for writing.
            return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // Ids start at 1, so the first insert returns .../1, which row() maps back to index 0.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        ContentValues row(Uri uri) {
            // An id that was never inserted throws IndexOutOfBoundsException, and a deleted id
            // gives null.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            row(uri).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            rows.set((int) ContentUris.parseId(uri) - 1, null);
            file(uri).delete();
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type is whatever the service stored in the row, so an insert without
            // MIME_TYPE gives null here.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }
    }

    private Application context;
    private MediaStoreProvider mediaStore;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registering under MediaStore's authority routes the content resolver's media URIs to
        // this instance, whose rows the tests then inspect.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** The path of the first audio track the app ships in its assets. */
    private static String shippedTrack(AssetManager assets, String folder) throws IOException {
        // The search is depth first in list order: names ending in .wav, .mp3 or .ogg match, names
        // without a dot are searched as folders, and other dotted names are skipped. For example,
        // "sounds/x.mp3" is returned when the root lists "sounds".
        for (String name : assets.list(folder)) {
            String path = folder.isEmpty() ? name : folder + "/" + name;
            String found = name.matches(".*\\.(wav|mp3|ogg)") ? path
                    : name.contains(".") ? null : shippedTrack(assets, path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The stream is read to its end and closed even when a read throws.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Starts the service as the screens do and waits for the broadcast it ends with. */
    private String setSound(AudioItem item, String folder, int type) throws InterruptedException {
        context.startService(new Intent(context, SetRingtoneService.class)
                .putExtra("com.ixlerel.dev14664.app746455.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.ixlerel.dev14664.app746455.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.ixlerel.dev14664.app746455.SetRingtoneService.RINGTONE_TYPE", type));
        // The recorded intent is checked to target the service explicitly, and
        // buildService(...).create().startCommand then runs onCreate and onStartCommand with that
        // intent.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // Clearing first means that broadcasts from an earlier setSound call are not counted.
        broadcasts.clear();
        Robolectric.buildService(SetRingtoneService.class, started).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (broadcasts.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one broadcast must arrive, so the service must not send both a success and an
        // error.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void theDefaultRingtoneAndAlarmPointAtTheTracksCopy() throws Exception {
        String assetPath = shippedTrack(context.getAssets(), "");
        assertNotNull("the app ships an audio track", assetPath);
        byte[] asset = read(context.getAssets().open(assetPath));
        // lastIndexOf gives -1 when there is no slash, so the folder becomes "" and the file name
        // the whole path; "a/b/c.mp3" splits into "a/b" and "c.mp3".
        String folder = assetPath.substring(0, Math.max(0, assetPath.lastIndexOf('/')));
        String fileName = assetPath.substring(assetPath.lastIndexOf('/') + 1);
        AudioItem item = new AudioItem(fileName, "Chime", "A short chime", TrackType.FILE);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET,
                setSound(item, folder, RingtoneManager.TYPE_RINGTONE));

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        ContentValues row = mediaStore.row(ringtone);
        // The row must sit under Ringtones and be flagged as a ringtone only, with IS_PENDING back
        // at 0 after the copy.
        assertEquals("Ringtones", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(fileName, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Chime", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(false, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // The bytes written through the provider must equal the shipped asset.
        assertArrayEquals(asset, read(context.getContentResolver().openInputStream(ringtone)));

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET,
                setSound(item, folder, RingtoneManager.TYPE_ALARM));

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        row = mediaStore.row(alarm);
        assertEquals("Alarms", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(false, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertArrayEquals(asset, read(context.getContentResolver().openInputStream(alarm)));
        // Setting the alarm must not change the default ringtone set before it.
        assertEquals("the ringtone stays", ringtone,
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aMissingAssetEndsInErrorAndLeavesNothingSet() throws Exception {
        AudioItem item = new AudioItem("no_such_track.mp3", "Gone", "", TrackType.FILE);

        assertEquals(SetRingtoneService.BROADCAST_ERROR,
                setSound(item, "no_such_folder", RingtoneManager.TYPE_NOTIFICATION));

        // A failure must leave the default unset and insert no row, not even one that is later
        // deleted, since deleted rows stay in the list as null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(mediaStore.rows.isEmpty());
    }

    @Test
    public void aWebTrackIsCopiedFromItsAddressOrFromItsCachedFile() throws Exception {
        byte[] served = {1, 2, 3, 4, 5};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served);
            }
        });
        server.start();
        AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/remote_tone.wav",
                "Remote Tone", "", TrackType.FILE);
        try {
            // A null folder is passed because the item's uri is a full address rather than an
            // asset name.
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setSound(item, null, RingtoneManager.TYPE_ALARM));
        } finally {
            server.stop(0);
        }
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        assertArrayEquals(served, read(context.getContentResolver().openInputStream(alarm)));

        // Held by the screens' audio cache, the track is copied from its file, with no server.
        AudioCacheMap.init(context);
        AudioCacheMap cache = new AudioCacheMap();
        File file = new File(cache.getDirectory(), "remote_tone.wav");
        byte[] cached = {9, 8, 7};
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), cached);
        cache.setFileName(item.uri, file.getName());
        cache.setAvailable(item.uri, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET,
                    setSound(item, null, RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            // Unregistering in finally keeps the static registration from reaching later tests.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(cached, read(context.getContentResolver().openInputStream(notification)));
    }
}
