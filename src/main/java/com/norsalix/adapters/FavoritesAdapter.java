/*
 * Song list adapter. Rows come from FilterAdapter's filtered copy, and bind() compares each song
 * with the service's current song to mark the playing one. A tap is translated from its shown
 * position back to the caller's list, so callers can index their own list directly.
 */
package com.norsalix.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.norsalix.callbacks.ItemClickListener;
import com.norsalix.model.Song;
import com.norsalix.player.PlayerService;
import com.norsalix.player.R;

import java.util.ArrayList;

/**
 * Vertical song rows (title, artist, album), filtered by any of the three; a null song is a
 * loading row. The playing song's row is marked. A tap reports the song's index in the caller's
 * list.
 */
public class FavoritesAdapter extends FilterAdapter<Song> {
    private final ItemClickListener listener;

    public FavoritesAdapter(Context context, ArrayList<Song> songs, ItemClickListener listener, String tag) {
        super(songs, R.layout.row_song, false);
        this.listener = listener;
    }

    @Override
    String text(Song song) {
        return song.getTitle() + "\n" + song.getArtist() + "\n" + song.getAlbum();
    }

    @Override
    void bind(final RowHolder holder, Song song) {
        Song current = PlayerService.getCurrentSong();
        // Matched by id, not by instance, so another Song object with the playing id still counts
        // as playing.
        boolean playing = current != null && current.getId().equals(song.getId());
        holder.set(song.getTitle(), song.getArtist() + " · " + song.getAlbum());
        holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
        holder.playing.setVisibility(playing ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getBindingAdapterPosition();
                // A position of -1 (NO_POSITION) comes while the row is being removed or laid out
                // again. listIndex maps the position back: with [A, B, C] filtered down to [C],
                // shown position 0 becomes 2.
                if (position >= 0) listener.onItemClick(listIndex(position));
            }
        });
    }
}
