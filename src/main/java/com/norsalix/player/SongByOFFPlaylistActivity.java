/*
 * Reuses the playlist screen, with online set false before onCreate reads it.
 */
package com.norsalix.player;

/**
 * The songs of one of the user's offline playlists (device songs, played offline).
 */
public class SongByOFFPlaylistActivity extends SongByMyPlaylistActivity {

    public SongByOFFPlaylistActivity() {
        online = false;
    }
}
