package com.ValraDex.MaareekMp3;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that the track info could not be obtained.
 */
final class Podcast28933$18 implements Runnable {
    final Podcast28933 podcast;

    Podcast28933$18(Podcast28933 podcast28933) {
        this.podcast = podcast28933;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
