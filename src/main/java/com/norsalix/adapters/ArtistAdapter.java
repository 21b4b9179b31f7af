/*
 * Artist grid: FilterAdapter filters by text(), here the name alone, and bind() passes a null
 * subtitle, which keeps the cell's second text hidden.
 */
package com.norsalix.adapters;

import android.content.Context;

import com.norsalix.model.Artist;
import com.norsalix.player.R;

import java.util.ArrayList;

/**
 * Grid of artists (name), filtered by name. No caller ends its list, so no loading footer.
 */
public class ArtistAdapter extends FilterAdapter<Artist> {

    public ArtistAdapter(Context context, ArrayList<Artist> artists) {
        super(artists, R.layout.item_grid, false);
    }

    @Override
    String text(Artist artist) {
        return artist.getName();
    }

    @Override
    void bind(RowHolder holder, Artist artist) {
        holder.set(artist.getName(), null);
    }
}
