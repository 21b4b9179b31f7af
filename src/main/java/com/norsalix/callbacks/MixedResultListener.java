/*
 * Callback that delivers a status with three lists at once, holding Song, Artist and Album items
 * in that parameter order, plus onComplete.
 */
package com.norsalix.callbacks;

import com.norsalix.model.Album;
import com.norsalix.model.Artist;
import com.norsalix.model.Song;

import java.util.ArrayList;

public interface MixedResultListener {
    void onResult(String status, ArrayList<Song> songs, ArrayList<Artist> categories, ArrayList<Album> artists);
    void onComplete();
}
