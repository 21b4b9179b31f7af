/*
 * Grid of server playlists over FilterAdapter, with the footer on from the start. clear() only
 * ends paging through end(), and the loaded playlists stay and can still be filtered by name.
 */
package com.norsalix.adapters;

import android.content.Context;

import com.norsalix.model.Artist2;
import com.norsalix.player.R;

import java.util.ArrayList;

/**
 * Grid of the server's playlists (name), filtered by name, with a loading footer until clear().
 */
public class PlaylistAdapter2 extends FilterAdapter<Artist2> {

    public PlaylistAdapter2(Context context, ArrayList<Artist2> playlists) {
        super(playlists, R.layout.item_grid, true);
    }

    /** End of the list: removes the footer, not the playlists. */
    public void clear() {
        end();
    }

    @Override
    String text(Artist2 playlist) {
        return playlist.getName();
    }

    @Override
    void bind(RowHolder holder, Artist2 playlist) {
        holder.set(playlist.getName(), null);
    }
}
