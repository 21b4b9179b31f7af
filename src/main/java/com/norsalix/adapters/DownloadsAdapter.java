/*
 * Adds nothing to FavoritesAdapter: every constructor argument is passed through, so downloads get
 * the same binding, filtering and tap behaviour.
 */
package com.norsalix.adapters;

import android.content.Context;

import com.norsalix.callbacks.ItemClickListener;
import com.norsalix.model.Song;

import java.util.ArrayList;

/**
 * The downloaded songs: the same rows as FavoritesAdapter.
 */
public class DownloadsAdapter extends FavoritesAdapter {

    public DownloadsAdapter(Context context, ArrayList<Song> songs, ItemClickListener listener, String tag) {
        super(context, songs, listener, tag);
    }
}
