/*
 * Keeps the app's local song lists in one SQLite file. Every song table shares the same five text
 * columns; writes go through values() and reads through songs(), which maps any such table back to
 * Song objects by column name. No table has a unique key on the song id. Instead, each add deletes
 * the matching row before inserting, so a song appears at most once and its rowid, which orders
 * every list, becomes the newest. recent and playlists carry an online flag that keeps server and
 * device entries apart.
 */
package com.norsalix.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norsalix.model.Playlist;
import com.norsalix.model.Song;

import java.util.ArrayList;

/**
 * The local library in SQLite: recently played songs, favourites, downloads, and the user's
 * playlists (online ones hold server songs, offline ones device songs) with their songs.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared by every song table so songs() can read any of them with SELECT *; changing it means
     * changing values() and songs() with it.
     */
    private static final String SONG_COLUMNS = "id TEXT, title TEXT, artist TEXT, album TEXT, url TEXT";

    public DatabaseHelper(Context context) {
        super(context, "library.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE recent (" + SONG_COLUMNS + ", online INTEGER)");
        db.execSQL("CREATE TABLE favourites (" + SONG_COLUMNS + ")");
        db.execSQL("CREATE TABLE downloads (" + SONG_COLUMNS + ")");
        // AUTOINCREMENT keeps a deleted playlist's pid from being handed out again.
        db.execSQL("CREATE TABLE playlists (pid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, online INTEGER)");
        db.execSQL("CREATE TABLE playlist_songs (pid INTEGER, " + SONG_COLUMNS + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The songs last played from the server (online) or the device, newest first. */
    public ArrayList<Song> getRecentSongs(boolean online, String limit) {
        // rowid DESC puts the latest insert first. limit is bound as a text argument, so "15"
        // returns at most fifteen rows.
        return songs("SELECT * FROM recent WHERE online = ? ORDER BY rowid DESC LIMIT ?", flag(online), limit);
    }

    /** Records a song as played now; a song played before moves to the top. */
    public void addRecentSong(Song song, boolean online) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting before inserting gives a replayed song a new, higher rowid. Playing A, B, then
        // A leaves rows B, A, which getRecentSongs returns as A, B. The delete matches the flag
        // too, so the same id can sit once under each flag.
        db.delete("recent", "id = ? AND online = ?", new String[]{song.getId(), flag(online)});
        ContentValues values = values(song);
        values.put("online", online ? 1 : 0);
        db.insert("recent", null, values);
    }

    public ArrayList<Song> getFavorites() {
        return songs("SELECT * FROM favourites ORDER BY rowid");
    }

    public boolean isFavorite(String songId) {
        return !songs("SELECT * FROM favourites WHERE id = ?", songId).isEmpty();
    }

    /** Adds the song to the favourites, or removes it if it is one; true if it is one now. */
    public boolean toggleFavorite(Song song) {
        // Decides by a separate read before writing; the returned boolean is the new state.
        if (isFavorite(song.getId())) {
            getWritableDatabase().delete("favourites", "id = ?", new String[]{song.getId()});
            return false;
        }
        getWritableDatabase().insert("favourites", null, values(song));
        return true;
    }

    /** Saved downloads; their url is the one they were fetched from. */
    public ArrayList<Song> getDownloads() {
        return songs("SELECT * FROM downloads ORDER BY rowid");
    }

    public void addDownload(Song song) {
        // Re-adding a download replaces its stored fields and moves it to the end of getDownloads.
        getWritableDatabase().delete("downloads", "id = ?", new String[]{song.getId()});
        getWritableDatabase().insert("downloads", null, values(song));
    }

    public ArrayList<Playlist> getPlaylists(boolean online) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT pid, name FROM playlists WHERE online = ? ORDER BY pid", new String[]{flag(online)})) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                playlists.add(new Playlist(id, cursor.getString(1), getPlaylistSongs(id)));
            }
        }
        return playlists;
    }

    /** Makes a new playlist and returns all the playlists of that kind. */
    public ArrayList<Playlist> createPlaylist(String name, boolean online) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("online", online ? 1 : 0);
        getWritableDatabase().insert("playlists", null, values);
        // Rereads every playlist of that kind, songs included, rather than returning only the new
        // one.
        return getPlaylists(online);
    }

    public void deletePlaylist(String playlistId) {
        getWritableDatabase().delete("playlist_songs", "pid = ?", new String[]{playlistId});
        getWritableDatabase().delete("playlists", "pid = ?", new String[]{playlistId});
    }

    /** Puts the song at the end of the playlist, once. */
    public void addSongToPlaylist(String playlistId, Song song) {
        // Deleting any earlier row for this playlist and song first means that adding a song
        // already present moves it to the end instead of duplicating it.
        getWritableDatabase().delete("playlist_songs", "pid = ? AND id = ?", new String[]{playlistId, song.getId()});
        ContentValues values = values(song);
        values.put("pid", playlistId);
        getWritableDatabase().insert("playlist_songs", null, values);
    }

    public ArrayList<Song> getPlaylistSongs(String playlistId) {
        return songs("SELECT * FROM playlist_songs WHERE pid = ? ORDER BY rowid", playlistId);
    }

    private static String flag(boolean online) {
        // Text form of the online flag for selection arguments, which are strings; it is compared
        // with the 1 or 0 stored in the INTEGER online columns.
        return online ? "1" : "0";
    }

    private static ContentValues values(Song song) {
        // Fills only the five shared columns; callers add online or pid themselves.
        ContentValues values = new ContentValues();
        values.put("id", song.getId());
        values.put("title", song.getTitle());
        values.put("artist", song.getArtist());
        values.put("album", song.getAlbum());
        values.put("url", song.getUrl());
        return values;
    }

    private ArrayList<Song> songs(String sql, String... args) {
        ArrayList<Song> songs = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so extra columns such as online or pid are
                // ignored and a missing song column throws IllegalArgumentException.
                Song song = new Song(cursor.getString(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("title")),
                        cursor.getString(cursor.getColumnIndexOrThrow("artist")),
                        cursor.getString(cursor.getColumnIndexOrThrow("album")));
                // The Song constructor takes four fields, so url is set afterwards.
                song.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
                songs.add(song);
            }
        }
        return songs;
    }
}
