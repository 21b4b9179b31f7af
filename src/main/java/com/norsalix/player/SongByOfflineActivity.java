/*
 * Lists the device songs of one album or one artist straight from the media store in onCreate,
 * with no paging. online is cleared in the constructor because SongListActivity.onCreate already
 * reads it when it builds the adapter.
 */
package com.norsalix.player;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.norsalix.model.Song;

/**
 * The device's songs of one album or artist (extras type: R.string.albums or R.string.artist, id,
 * name), read from the media store; they play offline from their files.
 */
public class SongByOfflineActivity extends SongListActivity {

    public SongByOfflineActivity() {
        online = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra("type");
        String id = getIntent().getStringExtra("id");
        queueTag = "device " + type + ":" + id;
        // Any type other than albums filters by artist id.
        String column = getString(R.string.albums).equals(type) ? MediaStore.Audio.Media.ALBUM_ID
                : MediaStore.Audio.Media.ARTIST_ID;
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA};
        // The id is bound as a selection argument. Try-with-resources closes the cursor, and a
        // null cursor leaves the list empty.
        try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                column + " = ?", new String[]{id}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Columns are read by index in projection order: id, title, artist, album, then
                // the file path used as the play URL.
                Song song = new Song(String.valueOf(cursor.getLong(0)), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3));
                song.setUrl(cursor.getString(4));
                songs.add(song);
            }
        }
        showSongs(R.string.err_no_songs_found, null);
    }
}
