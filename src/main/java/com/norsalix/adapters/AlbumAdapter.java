/*
 * Album grid adapter. FilterAdapter does the filtering, the footer and the row types, and this
 * class only supplies the searchable text and the two texts a cell shows. getAlbum reads from the
 * shown, filtered items, not from the caller's list.
 */
package com.norsalix.adapters;

import android.content.Context;

import com.norsalix.model.Album;
import com.norsalix.player.R;

import java.util.ArrayList;

/**
 * Grid of albums (name, artist), filtered by name or artist; with pagedFooter a loading footer
 * follows the albums until refreshAll().
 */
public class AlbumAdapter extends FilterAdapter<Album> {

    public AlbumAdapter(Context context, ArrayList<Album> albums, boolean pagedFooter) {
        super(albums, R.layout.item_grid, pagedFooter);
    }

    public Album getAlbum(int position) {
        return getItem(position);
    }

    /** End of the list: removes the footer. */
    public void refreshAll() {
        end();
    }

    @Override
    String text(Album album) {
        // Name and artist are joined by a newline, so a query can only match across both fields if
        // the query itself contains a newline.
        return album.getName() + "\n" + album.getArtist();
    }

    @Override
    void bind(RowHolder holder, Album album) {
        holder.set(album.getName(), album.getArtist());
    }
}
