/*
 * Artist cards shown straight from the caller's list through RowAdapter; the null subtitle hides
 * the second text, so a card shows the name only.
 */
package com.norsalix.adapters;

import com.norsalix.model.Artist;
import com.norsalix.player.R;

import java.util.ArrayList;

/**
 * Horizontal row of artist cards (name).
 */
public class ArtistAdapter2 extends RowAdapter<Artist> {

    public ArtistAdapter2(ArrayList<Artist> artists) {
        super(artists, R.layout.item_card);
    }

    @Override
    void bind(RowHolder holder, Artist artist) {
        holder.set(artist.getName(), null);
    }
}
