/*
 * Drives the ringtone service directly and listens for its local broadcasts to check both
 * outcomes. setUp registers one receiver for the success and error actions, which records every
 * action it sees in order. run builds the service intent for an asset track and hands it to
 * onHandleIntent, then idles the main looper so the queued broadcasts arrive. The tests then
 * compare the recorded actions with the system default for the ringtone type and the media row it
 * points to.
 */
package com.ValraDex.MaareekMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order; each test expects exactly one entry.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // With storage mounted, the service has somewhere to write the copied track.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // A filter matches an intent only when every category on the intent is in the filter, so
        // adding DEFAULT also lets through broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * The AudioItem's source is ASSET, and the folder extra supplies the asset directory, so
     * "track1.mp3" resolves to the asset Audio68785/track1.mp3, the same path the first test opens
     * to compare bytes.
     */
    private void run(String assetName, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                        new AudioItem(AudioItem.Source.ASSET, assetName, "First Tone", ""))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio68785")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Calling onHandleIntent on the created service runs the work on the test thread, so it is
        // finished before the next line runs.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so without
        // idling it the list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        run("track1.mp3", RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), broadcasts);
        // The new default must point to a media row: column 0 is the file path, 1 is the ringtone
        // flag and 2 is the alarm flag, in the order of the columns array.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        String[] columns = { MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        try (Cursor row = context.getContentResolver().query(uri, columns, null, null, null);
                InputStream asset = context.getAssets().open("Audio68785/track1.mp3")) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            // The copy must sit in a folder named after DIRECTORY_RINGTONES, hold the asset's
            // exact bytes, and be flagged as a ringtone only, because the type was TYPE_RINGTONE.
            assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            assertEquals(1, row.getInt(1));
            assertEquals(0, row.getInt(2));
        }
    }

    @Test
    public void missingAssetReportsAnErrorAndSetsNothing() {
        // TYPE_ALARM is used here, so the null check below looks at the alarm default, which
        // nothing set before.
        run("missing.mp3", RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(SetRingtoneService.ACTION_ERROR), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
