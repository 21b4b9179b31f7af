/*
 * Plain static fields shared by every screen and the player for the life of the process; tests
 * clear them through TestSupport.resetApp.
 */
package com.norsalix.utils;

import com.norsalix.model.Album;
import com.norsalix.model.Artist;
import com.norsalix.model.Song;

import java.util.ArrayList;

/**
 * State shared by the screens and the player: the one play queue and what it was built from.
 */
public class AppState {
    /** The play queue; PlayerService plays queue[playPosition]. */
    public static ArrayList<Song> queue = new ArrayList<>();
    /** Tag of the list the queue was built from; a list rebuilds the queue only when it differs. */
    public static String sourceName = "";
    /** Raised when a list puts a new queue in place; the player clears it when it takes it. */
    public static boolean isNewQueue = false;
    /**
     * Index into queue of the song PlayerService plays, so it has to stay below queue.size()
     * whenever the queue holds songs.
     */
    public static int playPosition = 0;
    /** True when the queue streams from the server, false for device songs and downloads. */
    public static boolean isOnline = true;
    /** The last search text, spaces sent as %20. */
    public static String searchQuery = "";
    /** Device albums and artists, read once from MediaStore. */
    public static ArrayList<Album> offlineAlbums = new ArrayList<>();
    public static ArrayList<Artist> artists = new ArrayList<>();
    /** True when the queue is the favourites list. */
    public static boolean isFavorites = false;
    /** How many recent songs the recent lists show. */
    public static String limit = "15";
}
