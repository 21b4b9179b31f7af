/*
 * Album cards on a RowAdapter, which shows the caller's list itself with no filter or footer; a
 * null album becomes a loading card.
 */
package com.norsalix.adapters;

import com.norsalix.model.Album;
import com.norsalix.player.R;

import java.util.ArrayList;

/**
 * Horizontal row of album cards (name, artist).
 */
public class AlbumAdapter2 extends RowAdapter<Album> {

    public AlbumAdapter2(ArrayList<Album> albums) {
        super(albums, R.layout.item_card);
    }

    @Override
    void bind(RowHolder holder, Album album) {
        holder.set(album.getName(), album.getArtist());
    }
}
