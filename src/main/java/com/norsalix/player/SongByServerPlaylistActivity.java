/*
 * Titles the screen with a server playlist's name and pages its songs through playlist_songs,
 * tagging the queue by playlist id.
 */
package com.norsalix.player;

import android.os.Bundle;

import com.norsalix.model.Artist2;

/**
 * The songs of a server playlist (extra "item"), paged from the server.
 */
public class SongByServerPlaylistActivity extends ServerSongsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be an Artist2; only its name and id are used.
        Artist2 playlist = (Artist2) getIntent().getSerializableExtra("item");
        getSupportActionBar().setTitle(playlist.getName());
        queueTag = getString(R.string.playlist) + ":" + playlist.getId();
        startPaging("playlist_songs", playlist.getId());
    }
}
