/*
 * Tests Playlist under Robolectric, whose application context provides the private file area and
 * the string-array resources. The first test moves one three-item playlist through every repeat,
 * add and shuffle setting in turn, so each block starts from the index the block before it left.
 * The second writes a playlist through PlaylistFile, reads it back and compares every public field
 * by reflection, then reads broken, missing and cancelled files. The third builds playlists from
 * resource arrays through PlaylistExpander, using a wrapped context whose arrays come from
 * withArrays.
 */
package com.ValraDex.MaareekMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The application's private files back PlaylistFile's write and read, and its real resources
     * back the check of the shipped arrays.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void advanceAndPreviousFollowRepeatAddModeAndShuffle() {
        // The items get urls /a, /b and /c, and the new playlist has no current track, so the
        // first advance lands on index 0.
        Playlist playlist = new Playlist();
        for (String name : new String[]{"a", "b", "c"}) {
            playlist.items.add(new AudioItem(AudioItem.Source.FILE, "/" + name, name, ""));
        }
        // Sequential, repeat OFF: from no track to the first, no step past either end.
        assertTrue(playlist.advance(Playlist.AddTrigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        // Jumping to the last index sets up the end case: with repeat OFF, a manual advance
        // returns false and the cursor stays at 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AddTrigger.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        // ALL_TRACKS wraps both ways.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AddTrigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK keeps the track at its end; Next still moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(0);
        assertTrue(playlist.advance(Playlist.AddTrigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AddTrigger.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        // The end of a track moves on only in AUTOMATIC add mode.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With addMode still at its default, the track end returns false and the cursor stays at
        // 1; once addMode is AUTOMATIC, the same trigger moves it to 2.
        assertFalse(playlist.advance(Playlist.AddTrigger.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.addMode = Playlist.PlaylistAddMode.AUTOMATIC;
        assertTrue(playlist.advance(Playlist.AddTrigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // Shuffled, the cursor walks the shuffled order once, and back.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Resetting to -1 puts the cursor before the shuffled order, so the loop collects each
        // index in that order and stops when advance returns false at the end, since repeat is
        // OFF.
        playlist.setCurrentIndex(-1);
        List<Integer> visited = new ArrayList<>();
        while (playlist.advance(Playlist.AddTrigger.MANUAL)) {
            visited.add(playlist.getCurrentIndex());
        }
        // shuffledItems holds item indices, so the visit order must equal it exactly; previous
        // then steps back from the last shuffled position to the second of the three.
        assertEquals(playlist.shuffledItems, visited);
        assertTrue(playlist.previous());
        assertEquals(playlist.shuffledItems.get(1), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void playlistFileRoundTripsEveryFieldAndReportsBadFiles() throws Exception {
        Playlist playlist = new Playlist();
        // Each public String field gets a value built from its own name, so a field that the
        // writer or reader drops shows up as a mismatch under that name.
        for (Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class) {
                field.set(playlist, field.getName() + " value");
            }
        }
        playlist.addMode = Playlist.PlaylistAddMode.AUTOMATIC;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // There is one item per Source value, each with all metadata set, so the round trip covers
        // every kind of source.
        for (AudioItem.Source source : AudioItem.Source.values()) {
            AudioItem item = new AudioItem(source, "url " + source, "title " + source, "description");
            item.artist = "artist";
            item.album = "album";
            item.date = "Mon, 01 Jan 2024 00:00:00 GMT";
            item.duration = 3723;
            playlist.items.add(item);
        }
        // A null artist on the second item must come back as null, not as text.
        playlist.items.get(1).artist = null;
        playlist.setCurrentIndex(4);
        new Playlist.PlaylistFile(playlist).write(app, "p.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, "p.json");
        // After a successful read, none of the loader's state flags may still be set.
        assertFalse(file.hasFailed() || file.isCancelled() || file.isReading() || file.isParsing());
        // lastModified must equal the timestamp that the file system reports for the written file.
        assertEquals(app.getFileStreamPath("p.json").lastModified(), file.lastModified);
        Playlist read = file.toPlaylist(app);
        for (Field field : Playlist.class.getFields()) {
            // items are compared one by one below, and shuffledItems and playerState are left out
            // of the field comparison.
            if (!field.getName().equals("items") && !field.getName().equals("shuffledItems")
                    && !field.getName().equals("playerState")) {
                assertEquals(field.getName(), field.get(playlist), field.get(read));
            }
        }
        assertEquals(4, read.getCurrentIndex());
        assertEquals(playlist.size(), read.size());
        for (int i = 0; i < playlist.size(); i++) {
            for (Field field : AudioItem.class.getFields()) {
                // Static fields belong to the class rather than to an item, so only instance
                // fields are compared.
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    assertEquals(field.getName(), field.get(playlist.getItem(i)), field.get(read.getItem(i)));
                }
            }
        }

        // Malformed content, as text or as a name no enum holds, fails without an exception.
        for (String content : new String[]{"{\"id\":", "{\"addMode\":\"SOMETIMES\",\"items\":[]}"}) {
            try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
                out.write(content.getBytes("UTF-8"));
            }
            // Each content gets a fresh loader, so a failure from the first case cannot carry over
            // into the second.
            Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
            bad.read(app, "bad.json");
            assertTrue(bad.hasFailed());
            assertNull(bad.toPlaylist(app));
        }
        // A missing file is the one bad case that surfaces as an exception rather than as a failed
        // state.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFile().read(app, "none.json"));
        // A cancel written before or during the read wins: the read returns with nothing.
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // Setting the state before read is the "before" case of a cancel: read must see it and
        // leave no playlist to convert.
        cancelled.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        cancelled.read(app, "p.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.toPlaylist(app));
    }

    @Test
    public void typeTokensMapToSourcesAndDecideExpandability() {
        String[] tokens = {"asset", "file", "remote", "live", "folder", "feed"};
        // For ids 1 to 3, withArrays returns as many entries as there are types, six here. Types
        // array 4, with six entries, matches file array 1, while array 5, with four entries, does
        // not.
        Context context = withArrays(tokens, new String[]{"asset", "file", "remote", "live"});
        assertTrue(Playlist.matchesResources(context, 4, 1));
        assertFalse(Playlist.matchesResources(context, 5, 1));
        // The shipped Podcast28932 type and file arrays must pass the same check.
        assertTrue(Playlist.matchesResources(app, R.array.Podcast28932_track_types, R.array.Podcast28932_track_files));

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        // The part of the key before the slash becomes both folder and ownerKey, as the assertions
        // below show.
        builder.key = "Podcast28933/podcast_playlist_2";
        // Arrays 1 to 4 supply urls, titles, descriptions and types, so item i gets url fi, title
        // ti, description di and the Source at position i, for example f0 t0 d0 for the first
        // item.
        Playlist.PlaylistExpander withTracks = builder.withResources(context, 1, 2, 3, 4);
        withTracks.className = "com.ValraDex.MaareekMp3.Podcast28933_Episode";
        withTracks.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist playlist = withTracks.build();
        // The six tokens must produce as many items as Source has values, and in the same order,
        // because item i is checked against Source value i.
        assertEquals(AudioItem.Source.values().length, playlist.size());
        for (int i = 0; i < tokens.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(AudioItem.Source.values()[i], item.source);
            assertEquals("f" + i + " t" + i + " d" + i, item.url + " " + item.title + " " + item.description);
        }
        assertEquals("Podcast28933/podcast_playlist_2", playlist.id);
        assertEquals("Podcast28933", playlist.folder);
        assertEquals("Podcast28933", playlist.ownerKey);
        assertEquals("com.ValraDex.MaareekMp3.Podcast28933_Episode", playlist.className);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        // A built playlist starts with no current track, which is -1.
        assertEquals(-1, playlist.getCurrentIndex());
        // An expander given only a context and no resource arrays builds an empty playlist.
        assertEquals(0, new Playlist.PlaylistExpander(app).build().size());
    }

    /** A context whose string arrays 1..3 are files, titles, descriptions and 4, 5 the types given. */
    private Context withArrays(String[] types, String[] otherTypes) {
        // Only getStringArray is overridden; every other lookup uses the application's real
        // assets, metrics and configuration.
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Ids 4 and above are the type arrays: 4 returns types, and any higher id returns
                // otherTypes.
                if (id >= 4) {
                    return id == 4 ? types : otherTypes;
                }
                // Ids 1, 2 and 3 pick the letter f, t or d, and each entry is that letter followed
                // by its index; for example, id 2 yields t0 to t5 when there are six types.
                String[] values = new String[types.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = "ftd".charAt(id - 1) + "" + i;
                }
                return values;
            }
        };
        // Anything that reads resources through this context gets the overridden arrays, while the
        // rest of the context stays the application's.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
