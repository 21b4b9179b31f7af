/*
 * Song card row over RowAdapter, which shows the caller's list unfiltered. bind() sets the title
 * and artist and attaches a listener that reports the card's adapter position.
 */
package com.norsalix.adapters;

import android.content.Context;
import android.view.View;

import com.norsalix.callbacks.ItemClickListener;
import com.norsalix.model.Song;
import com.norsalix.player.R;

import java.util.ArrayList;

/**
 * Horizontal row of song cards (title, artist); a tap reports the card's position.
 */
public class SongAdapter extends RowAdapter<Song> {
    private final ItemClickListener listener;

    public SongAdapter(Context context, ArrayList<Song> songs, ItemClickListener listener) {
        super(songs, R.layout.item_card);
        this.listener = listener;
    }

    @Override
    void bind(final RowHolder holder, Song song) {
        holder.set(song.getTitle(), song.getArtist());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // shown is the caller's list here, so the adapter position is also the song's
                // index in it.
                listener.onItemClick(holder.getBindingAdapterPosition());
            }
        });
    }
}
