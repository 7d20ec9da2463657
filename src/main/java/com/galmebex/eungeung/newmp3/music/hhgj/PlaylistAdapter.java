/*
 * Binds a Playlist to RecyclerView rows built from a given layout, one row per track, with the
 * current track in bold and its marker visible. Each row's holder sends taps and long-presses back
 * through the two listeners by adapter position. A null playlist shows no rows until setPlaylist
 * supplies one, which redraws the whole list.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: title and description of each track, the current track
 * marked. A tap goes to the ItemClickListener; a long-press opens the row's context menu, which the
 * ItemMenuListener (the screen) fills, so that the choice reaches the screen's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemMenuListener {
        /** itemId is the track's index. */
        void onCreateItemMenu(ContextMenu menu, int itemId);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final, because setPlaylist swaps it; null means an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist (or none). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because the new playlist can differ in every row and in
        // length.
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null playlist also keeps onBindViewHolder from being called, and that
        // method reads playlist without a null check.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout parameters.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item == null ? null : item.title);
        // Rows are recycled, so both the bold and the normal case are set on every bind; otherwise
        // a reused row would keep the previous row's style.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item == null ? null : item.description);
        // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not they
        // are current.
        holder.currentMark.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View currentMark;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.audio_row_title);
            description = row.findViewById(R.id.audio_row_description);
            currentMark = row.findViewById(R.id.audio_row_current);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION comes when the row was removed, or the data changed and layout has not
            // caught up; the tap is then dropped.
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                menuListener.onCreateItemMenu(menu, position);
            }
        }
    }
}
