/*
 * Binds a Playlist to RecyclerView rows: the playlist supplies the items, the current position and
 * the player state, while an optional CacheStatusSource supplies status text per URL. Either can
 * be swapped at runtime, and each swap redraws every row. The row layout decides which views
 * exist, so a layout without status_text never shows a status.
 */
package com.ValraDex.MaareekMp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist. A row shows the item's title, in bold on the current item, and a play or
 * pause mark there while the player plays or pauses it. With a cache source, rows that have a
 * status_text view also show the item's cache status. Clicks and context menus go to the screen's
 * listeners with the row's adapter position.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.RowHolder> {
    private final Context context;
    private final EpisodeListeners.OnEpisodeClickListener clickListener;
    private final EpisodeListeners.OnEpisodeMenuListener menuListener;
    /**
     * Inflated for every row; it must contain title_text and playing_mark, since binding uses them
     * without null checks.
     */
    private final int rowLayoutId;
    private Playlist playlist;
    private CacheStatusSource cacheSource;

    /** An adapter for the audio list: its own row layout and no cache status. */
    public EpisodeAdapter(Context context, EpisodeListeners.OnEpisodeClickListener clickListener,
            EpisodeListeners.OnEpisodeMenuListener menuListener, Playlist playlist) {
        // Pairs audio_list_row with a null cache source, so these rows show no status text even if
        // the layout has a status_text view.
        this(context, clickListener, menuListener, playlist, null, R.layout.audio_list_row);
    }

    public EpisodeAdapter(Context context, EpisodeListeners.OnEpisodeClickListener clickListener,
            EpisodeListeners.OnEpisodeMenuListener menuListener, Playlist playlist,
            CacheStatusSource cacheSource, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
        this.rowLayoutId = rowLayoutId;
    }

    /** Shows another playlist (or none). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Sets where rows read their cache status; null leaves the status blank. */
    public void setCacheSource(CacheStatusSource cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    /** The item at a position, or null outside the playlist. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never called then and can use
        // playlist without a null check.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent still
        // supplies the layout params.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Rows are recycled, so the non-current branches must reset the typeface and hide the mark
        // on a row that showed the current item before.
        boolean current = playlist.isAt(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        AudioService.PlaybackState state = playlist.playerState;
        // Stopped shows no mark; Paused shows the pause icon and any other state the play icon.
        if (current && state != AudioService.PlaybackState.Stopped) {
            holder.mark.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.mark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the mark's space, so a row's layout does not shift
            // when it stops being current.
            holder.mark.setVisibility(View.INVISIBLE);
        }
        if (holder.status != null) {
            // An unknown URL comes back as NONE, whose label is empty, as are those of READY and
            // STOPPED.
            holder.status.setText(cacheSource == null ? ""
                    : cacheSource.getStatus(item.url).getLabel(context));
        }
    }

    /** A row's views; it reports clicks and context menus with its adapter position. */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView mark;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            mark = (ImageView) row.findViewById(R.id.playing_mark);
            // Null when the row layout has no status_text, which binding checks before setting the
            // text.
            status = (TextView) row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is being
            // updated; the listener receives it unchanged.
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            // The screen's listener fills the menu itself and gets the same adapter position a
            // click would report.
            menuListener.onEpisodeMenu(menu, getAdapterPosition());
        }
    }
}
