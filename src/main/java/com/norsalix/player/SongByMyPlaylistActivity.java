/*
 * Shows a user playlist read once from the local database in onCreate, with no paging and no retry
 * button. online keeps its default of true here; the offline subclass turns it off.
 */
package com.norsalix.player;

import android.os.Bundle;

import com.norsalix.model.Playlist;
import com.norsalix.utils.DatabaseHelper;

/**
 * The songs of one of the user's playlists (extra "item"), read from the local database. This one
 * shows online playlists, whose songs stream from the server.
 */
public class SongByMyPlaylistActivity extends SongListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be a Playlist; its id keys both the database read and the queue tag.
        Playlist playlist = (Playlist) getIntent().getSerializableExtra("item");
        getSupportActionBar().setTitle(playlist.getName());
        queueTag = "myplaylist:" + playlist.getId();
        songs.addAll(new DatabaseHelper(this).getPlaylistSongs(playlist.getId()));
        showSongs(R.string.err_no_songs_found, null);
    }
}
