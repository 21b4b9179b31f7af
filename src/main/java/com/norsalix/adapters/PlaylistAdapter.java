/*
 * Grid of the user's playlists. bind() shows each playlist's name and song count and wires two
 * buttons. The row tap passes the shown position straight on. The delete button removes the
 * playlist from the database and from the caller's list, then notifies, which filters the grid
 * again.
 */
package com.norsalix.adapters;

import android.content.Context;
import android.view.View;

import com.norsalix.callbacks.ItemClickListener;
import com.norsalix.model.Playlist;
import com.norsalix.player.R;
import com.norsalix.utils.DatabaseHelper;

import java.util.ArrayList;

/**
 * Grid of the user's playlists (name, song count), filtered by name. A tap reports the shown
 * position (callers resolve it with getItem); the delete button deletes the playlist, and
 * onNone() follows when none are left.
 */
public class PlaylistAdapter extends FilterAdapter<Playlist> {
    private final ItemClickListener listener;

    public PlaylistAdapter(Context context, ArrayList<Playlist> playlists, ItemClickListener listener, boolean online) {
        super(playlists, R.layout.item_playlist, false);
        this.listener = listener;
    }

    @Override
    String text(Playlist playlist) {
        return playlist.getName();
    }

    @Override
    void bind(final RowHolder holder, Playlist playlist) {
        int count = playlist.getSongs().size();
        // The plural form is picked by count, and count is also the format argument: a count of 1
        // takes the singular quantity string.
        holder.set(playlist.getName(), holder.itemView.getResources().getQuantityString(R.plurals.row_songs, count, count));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(holder.getBindingAdapterPosition());
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getBindingAdapterPosition();
                if (position < 0) return; // a second tap before the grid is laid out again
                Playlist gone = getItem(position);
                new DatabaseHelper(view.getContext()).deletePlaylist(gone.getId());
                // Removes the playlist from the caller's list, not from shown; the notify below
                // rebuilds shown.
                list.remove(gone);
                notifyDataSetChanged();
                // Checked on the caller's list, so onNone fires only when no playlist at all is
                // left, not when the filter merely hides them all.
                if (list.isEmpty()) listener.onNone();
            }
        });
    }
}
