/*
 * Chooses the song source from the extra type. A banner's songs come complete in the intent.
 * Categories, albums and any other type, taken as an artist, are paged through the matching server
 * method. The queue tag joins type and id, so playing from this list is told apart from other
 * lists.
 */
package com.norsalix.player;

import android.os.Bundle;

import com.norsalix.model.Song;

import java.util.ArrayList;

/**
 * The songs of a category, an album or an artist (extras type, id, name), paged from the server;
 * a banner's songs (extra "songs") are shown as they came.
 */
public class SongByCatActivity extends ServerSongsActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra("type");
        String id = getIntent().getStringExtra("id");
        queueTag = type + ":" + id;
        if (getString(R.string.banner).equals(type)) {
            // The banner list is complete, so there is no paging and no retry button.
            songs.addAll((ArrayList<Song>) getIntent().getSerializableExtra("songs"));
            showSongs(R.string.err_no_songs_found, null);
        } else if (getString(R.string.categories).equals(type)) {
            startPaging("cat_songs", id);
        } else if (getString(R.string.albums).equals(type)) {
            startPaging("album_songs", id);
        } else {
            // Any type other than banner, category or album is taken as an artist.
            startPaging("artist_songs", id);
        }
    }
}
