/*
 * Checks the helpers under the list and episode screens: FormatUtils time, size and progress
 * values, DateParser feed dates, and EpisodeAdapter rows bound in a real RecyclerView. The row
 * test wires the adapter to a local Screen class that records clicks and menus, and to a stub
 * cache source, then reads the bound views back.
 */
package com.ValraDex.MaareekMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.text.format.DateFormat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The rules the list and episode screens rest on: times, sizes, feed dates and list rows. */
@RunWith(RobolectricTestRunner.class)
public class ListHelpersTest {

    @Test
    public void formatsTimesAndDownloadProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Milliseconds are cut to whole seconds, so 999 shows 0:00; hours appear only from an hour
        // up, so 3_607_000 is 1 h 0 min 7 s, shown as 1:00:07.
        assertEquals("0:00", FormatUtils.formatTime(999));
        assertEquals("1:05", FormatUtils.formatTime(65_000));
        assertEquals("59:59", FormatUtils.formatTime(3_599_000));
        assertEquals("1:00:07", FormatUtils.formatTime(3_607_000));
        // formatSeconds takes seconds: 7260 is 2 h 1 min 0 s.
        assertEquals("2:01:00", FormatUtils.formatSeconds(7260));
        // Units step by 1000, not 1024: 512 stays in bytes, 2000 is 2.00 kB and 1_500_000 is 1.50
        // MB.
        assertEquals("Downloading 512 B of 2.00 kB",
                FormatUtils.formatDownloadProgress(activity, 512, 2000, "Downloading %1$s of %2$s"));
        assertEquals("Downloading 1.50 MB",
                FormatUtils.formatDownloadProgress(activity, 1_500_000, "Downloading %1$s"));
        assertEquals(3_000_000, FormatUtils.toProgressValue(3_000_000L));
        // Values above Integer.MAX_VALUE are clamped to it instead of wrapping when cast to int.
        assertEquals(Integer.MAX_VALUE, FormatUtils.toProgressValue(5_000_000_000L));
    }

    @Test
    public void parsesFeedDatesAndRejectsOthers() {
        long expected = 1704191400000L; // 2024-01-02 10:30:00 UTC
        // Every form names the same instant: numeric offsets and zone names shift 11:30 +0100 and
        // 05:30 EST to 10:30 GMT, and the parser also takes a missing weekday or seconds,
        // fractional seconds and surrounding spaces.
        String[] forms = {
                "Tue, 02 Jan 2024 10:30:00 GMT",
                "Tue, 2 Jan 2024 11:30:00 +0100",
                "Tue, 02 Jan 2024 05:30 EST",
                "02 Jan 2024 10:30:00 +0000",
                " 2024-01-02T10:30:00Z ",
                "2024-01-02T12:30:00.000+02:00",
        };
        for (String form : forms) {
            assertEquals(form, new Date(expected), DateParser.parse(form));
        }
        // A bare date parses too; only its calendar day, in the default zone, is checked.
        assertEquals("2024-01-02", DateFormat.format("yyyy-MM-dd", DateParser.parse("2024-01-02")));
        // Null, empty, words, a date with a weekday but no time, month 13 and trailing text all
        // give null; nothing is parsed in part.
        String[] bad = { null, "", "yesterday", "Tue, 02 Jan 2024", "2024-13-02",
                "Tue, 02 Jan 2024 10:30:00 GMT and more" };
        for (String form : bad) {
            assertNull(form, DateParser.parse(form));
        }
    }

    @Test
    public void rowsShowItemsAndReportTheirPositions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist();
        for (int i = 0; i < 3; i++) {
            playlist.items.add(new AudioItem(AudioItem.Source.REMOTE, "http://host/" + i + ".mp3",
                    "Episode " + i, ""));
        }
        playlist.setCurrentIndex(1);
        // Row 1 is the current, playing item, so only it shows the playing mark.
        playlist.playerState = AudioService.PlaybackState.Playing;
        final List<String> heard = new ArrayList<>();
        // A local class implements both listeners and records each call with its position.
        class Screen implements EpisodeListeners.OnEpisodeClickListener,
                EpisodeListeners.OnEpisodeMenuListener {
            @Override
            public void onEpisodeClick(int position) {
                heard.add("click " + position);
            }

            @Override
            public void onEpisodeMenu(ContextMenu menu, int position) {
                heard.add("menu " + position);
            }
        }
        // Only the file ending in /0.mp3 reports downloading; no file reports progress.
        CacheStatusSource cache = new CacheStatusSource() {
            @Override
            public int getProgress(String file) {
                return -1;
            }

            @Override
            public CacheItem.Status getStatus(String file) {
                return file.endsWith("/0.mp3") ? CacheItem.Status.DOWNLOADING : CacheItem.Status.NONE;
            }
        };
        Screen screen = new Screen();
        EpisodeAdapter adapter = new EpisodeAdapter(activity, screen, screen, playlist, cache,
                R.layout.podcast_list_row_podcast28932);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // The list must be attached and the looper idled before rows are laid out and
        // findViewHolderForAdapterPosition can find them.
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, adapter.getItemCount());
        assertEquals("Episode 2", adapter.getItem(2).title);
        // Positions outside the list give null rather than throwing.
        assertNull(adapter.getItem(3));
        assertNull(adapter.getItem(-1));
        assertEquals("Downloading", text(list, 0, R.id.status_text));
        assertEquals("", text(list, 1, R.id.status_text));
        assertEquals("Episode 1", text(list, 1, R.id.title_text));
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.playing_mark).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.playing_mark).getVisibility());

        row(list, 2).performClick();
        // A click reports its row's position and a long click opens the menu for its row.
        row(list, 1).performLongClick();
        assertEquals(List.of("click 2", "menu 1"), heard);

        // Without a cache source, the row re-bound after idling shows no status.
        adapter.setCacheSource(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(list, 0, R.id.status_text));
        // A null playlist leaves the adapter empty.
        adapter.setPlaylist(null);
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getItem(0));
    }

    private static View row(RecyclerView list, int position) {
        // Throws when the row at that position is not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int viewId) {
        return ((TextView) row(list, position).findViewById(viewId)).getText().toString();
    }
}
