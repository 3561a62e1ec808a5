/*
 * Binds a swappable Playlist to RecyclerView rows and passes row clicks and context-menu requests
 * to the two listeners given at construction, as adapter positions. Each bind reads the playlist's
 * current index and player state to choose the row's marker icon. While the playlist is null the
 * list has no rows.
 */
package com.mivorio.dev674080.app1023586;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description and, on the current track, whether it plays or is
 * paused. A click plays a track; a long press opens the track's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final: setPlaylist replaces it, and it may be null, which getItem and getItemCount allow
     * for.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            OnItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the RecyclerView keeps the old playlist's rows and count.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null while no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check: with a null playlist getItemCount is 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // 0 clears the icon, so a recycled row that was current drops its old marker. For example,
        // a current row that is Paused gets the pause icon, a current row in any other state but
        // Stopped gets the play icon, and every other row gets none.
        int mark = 0;
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playerState == AudioService.State.Paused) {
                mark = R.drawable.ic_pause_black_24dp;
            } else if (playlist.playerState != AudioService.State.Stopped) {
                mark = R.drawable.ic_play_black_24dp;
            }
        }
        holder.indicator.setImageResource(mark);
    }

    /**
     * Holds one row's views, looked up once per inflated row, and is that row's click and
     * context-menu listener.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            indicator = (ImageView) row.findViewById(R.id.indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it follows moves; if the row was removed,
            // getAdapterPosition returns NO_POSITION (-1), which is passed on unchecked.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
