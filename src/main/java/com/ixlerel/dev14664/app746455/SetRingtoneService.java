/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * extras, open supplies the bytes, describe builds the media store row, and the bytes are streamed
 * into the inserted entry before it is published and made the default. The entry URI is the only
 * state the steps share: once it exists, an IOException or SecurityException deletes it again.
 * Callers learn the outcome only through the local broadcasts.
 */
package com.ixlerel.dev14664.app746455;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist's track (an asset, or a web track from its cached file or its address) as the
 * default ringtone, notification sound or alarm sound: it copies the track into the shared storage
 * folder of that kind of sound, adds it to the media store as that kind of sound and makes it the
 * default. Ends with the local broadcast RINGTONE_SET, or ERROR when the track could not be copied
 * or set.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev14664.app746455.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev14664.app746455.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev14664.app746455.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.ixlerel.dev14664.app746455.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.ixlerel.dev14664.app746455.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means TYPE_RINGTONE; any other value goes unchanged to describe and
        // setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        ContentResolver resolver = getContentResolver();
        // The URI stays null until the insert succeeds, so the catch deletes only an entry this
        // call created.
        Uri uri = null;
        try {
            // The source is opened before anything is inserted, so a track that cannot be opened
            // fails without touching the media store.
            InputStream in = open(item, folder);
            try {
                // The row is inserted first because its content URI is where the bytes go; on
                // Android 10 and later it is still pending here.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, describe(item, type));
                if (uri == null) {
                    throw new IOException("The media store did not take " + item.uri);
                }
                OutputStream out = resolver.openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues published = new ContentValues();
                // Clearing IS_PENDING publishes the copy only after both streams are closed;
                // before Android 10 describe sets no pending flag.
                published.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, published, null, null);
            }
            // Writing this system setting throws SecurityException when the app lacks permission
            // to change settings, and that is handled like a failed copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendLocalBroadcast(BROADCAST_RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            if (uri != null) {
                // The partly written or unpublished entry is removed so it does not stay in the
                // media store.
                resolver.delete(uri, null, null);
            }
            sendLocalBroadcast(BROADCAST_ERROR);
        }
    }

    /** The track's bytes: a web track's cached file, else its address; an asset from the folder. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isWebUri()) {
            String cachedFile = AudioCacheService.findCachedFile(item.uri);
            // A non-null path from findCachedFile is read from disk; otherwise the track is
            // fetched from item.uri over the network.
            return cachedFile != null ? new FileInputStream(cachedFile) : new URL(item.uri).openStream();
        }
        // As in the screens: folder "music" and uri "a.mp3" give the asset "music/a.mp3".
        return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
    }

    /**
     * The media store entry of the track's copy: a sound of the given type, in that type's folder
     * of the shared storage (Ringtones, Notifications or Alarms).
     */
    private static ContentValues describe(AudioItem item, int type) {
        String fileName = new File(item.uri).getName();
        // Alarm and notification types get their own folders; any other type, ringtone included,
        // goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Only the flag matching the type is true; a type outside these three sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The entry stays pending, and other apps do not see it, until onHandleIntent clears
            // the flag after the copy.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
            // Before Android 10 the media store takes the file's path, and the app writes there.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked, because a folder that already exists also
            // returns false.
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getAbsolutePath());
        }
        return values;
    }

    private void sendLocalBroadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
