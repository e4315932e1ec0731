/*
 * Handles one request at a time on IntentService's worker thread. onHandleIntent reads the item,
 * folder and type from the intent; setSound fills in the media store columns, opens the source
 * through open, inserts the entry, learns the file path through getPath, copies the bytes with
 * copy, and finally makes the new entry the default. Any IOException or RuntimeException along the
 * way becomes the ERROR broadcast, so every request gets exactly one answer.
 */
package com.ValraDex.MaareekMp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the matching
 * public folder of external storage, registers the copy with the media store and sets it as the
 * default of its type. Ends with the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ValraDex.MaareekMp3.SetRingtoneService.";
    /** The AudioItem to use; not a live stream. */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The asset folder of the item's playlist; null or empty for none. */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * Used for both the connect and the read timeout of a remote source.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done;
        try {
            // A missing extra gives null, and the NullPointerException it causes in setSound is
            // caught as a RuntimeException.
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A request without a type is treated as TYPE_RINGTONE.
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            done = true;
        } catch (IOException | RuntimeException e) {
            // Includes the IllegalArgumentException from getDirectoryName for an unknown type.
            done = false;
        }
        // IntentFilter matching requires every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                done ? ACTION_RINGTONE_SET : ACTION_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = getDirectoryName(type);
        // The file name is the URL's last path segment, so "sounds/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // getMimeTypeFromExtension gives null for an extension it does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three type flags is true, matching the folder chosen by
        // getDirectoryName.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Marks the copy as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store picks the file's path in the folder; the app owns and writes it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Q, the DATA column names the full target path in the public folder.
            File publicFolder = Environment.getExternalStoragePublicDirectory(directory);
            values.put(MediaStore.MediaColumns.DATA, new File(publicFolder, name).getPath());
        }
        Uri uri;
        // The audio is opened first, so a source that cannot be read leaves no media entry.
        try (InputStream in = open(item, folder)) {
            // The entry is inserted while the source stream is open; the file itself is written
            // after that.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The path is read back from the store, because on Q and later the store chooses it.
            File file = new File(getPath(uri));
            // Creates the public folder if it does not exist yet.
            file.getParentFile().mkdirs();
            copy(in, file);
        }
        // Runs only after the copy has finished and the source is closed, so the default points at
        // a complete file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private String getPath(Uri uri) throws IOException {
        // Queries only the DATA column of the new entry.
        try (Cursor cursor = getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IOException("The media store has no file for " + uri);
            }
            return cursor.getString(0);
        }
    }

    private static void copy(InputStream in, File file) throws IOException {
        // FileOutputStream creates the file or truncates an existing one.
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * Maps each RingtoneManager type to its public folder name; any other value throws.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Unknown ringtone type " + type);
        }
    }

    /** The item's audio: an asset under the folder, a local file or a remote URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is looked up under the folder when one is given: folder "bells" and url
            // "ding.mp3" give "bells/ding.mp3".
            return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        }
        if (item.isFile()) {
            return new FileInputStream(item.url);
        }
        // Anything that is neither an asset nor a file is opened as a URL; the caller closes the
        // stream through its try-with-resources.
        URLConnection connection = new URL(item.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection.getInputStream();
    }
}
