/*
 * Groups the two callbacks a list screen implements to learn which episode row was clicked and to
 * fill that row's context menu. The class itself cannot be instantiated.
 */
package com.ValraDex.MaareekMp3;

import android.view.ContextMenu;

/**
 * What a list screen hears from the rows of an {@link EpisodeAdapter}.
 */
public final class EpisodeListeners {
    private EpisodeListeners() {
    }

    public interface OnEpisodeClickListener {
        /** A row was clicked; the position may be RecyclerView.NO_POSITION. */
        void onEpisodeClick(int position);
    }

    public interface OnEpisodeMenuListener {
        /**
         * A row's context menu is being built. Items added with the position as item id let
         * onContextItemSelected find the row again.
         */
        void onEpisodeMenu(ContextMenu menu, int position);
    }
}
