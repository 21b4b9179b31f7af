/*
 * Exercises DatabaseHelper's recent list, favourites and playlists through a helper built on the
 * Robolectric application. Results are compared as the space-separated ids or names that ids
 * produces. JUnit makes a new test instance, and so a new helper, for each test method.
 */
package com.norsalix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalix.model.Playlist;
import com.norsalix.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The local library's rules. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    private static Song song(String id) {
        return new Song(id, "T" + id, "A", "B");
    }

    /**
     * Songs give their id and anything else is cast to Playlist for its name; an empty list gives
     * "".
     */
    private static String ids(List<?> items) {
        StringBuilder ids = new StringBuilder();
        for (Object item : items) ids.append(item instanceof Song ? ((Song) item).getId() : ((Playlist) item).getName()).append(' ');
        return ids.toString().trim();
    }

    @Test
    public void recentIsNewestFirstReplayMovesUpLimitedAndKindsApart() {
        // Replaying s1 moves it to the front instead of adding a copy, so the online list reads s1
        // s3 s2.
        for (String id : new String[]{"s1", "s2", "s3", "s1"}) db.addRecentSong(song(id), true);
        db.addRecentSong(song("s2"), false);
        // Plays with false go to a separate list, so this s2 leaves the online order alone.
        db.addRecentSong(song("d1"), false);
        assertEquals("s1 s3 s2", ids(db.getRecentSongs(true, AppState.limit)));
        // The count is passed as a string; "2" keeps only the two newest.
        assertEquals("s1 s3", ids(db.getRecentSongs(true, "2")));
        assertEquals("d1 s2", ids(db.getRecentSongs(false, AppState.limit)));
    }

    @Test
    public void favouriteToggles() {
        // toggleFavorite returns the state after the toggle: true when added, false when removed.
        assertTrue(db.toggleFavorite(song("s1")));
        assertTrue(db.toggleFavorite(song("s2")));
        assertTrue(db.isFavorite("s1"));
        assertFalse(db.toggleFavorite(song("s1")));
        assertFalse(db.isFavorite("s1"));
        assertEquals("s2", ids(db.getFavorites()));
    }

    @Test
    public void playlistsAreKeptPerKindHoldASongOnceAndGoWithTheirSongs() {
        db.createPlaylist("Off", false);
        db.createPlaylist("Road", true);
        // createPlaylist returns the playlists of the given kind in creation order, so the offline
        // Off is absent.
        ArrayList<Playlist> online = db.createPlaylist("Night", true);
        assertEquals("Road Night", ids(online));
        String road = online.get(0).getId(), night = online.get(1).getId();
        db.addSongToPlaylist(road, song("s1"));
        db.addSongToPlaylist(road, song("s2"));
        // The second s1 is not stored twice; after adding s1, s2, s1 the playlist reads s2 s1.
        db.addSongToPlaylist(road, song("s1"));
        db.addSongToPlaylist(night, song("s1"));
        assertEquals("s2 s1", ids(db.getPlaylists(true).get(0).getSongs()));
        // Deleting Road drops its song entries, while s1 stays in Night.
        db.deletePlaylist(road);
        assertEquals("Night", ids(db.getPlaylists(true)));
        assertEquals("Off", ids(db.getPlaylists(false)));
        assertEquals("", ids(db.getPlaylistSongs(road)));
        assertEquals("s1", ids(db.getPlaylistSongs(night)));
    }
}
