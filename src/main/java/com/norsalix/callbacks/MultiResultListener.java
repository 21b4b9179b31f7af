/*
 * Callback that delivers a status with four lists in this parameter order: AlbumInfo, Album,
 * Artist and Song items. A separate onComplete method takes no arguments.
 */
package com.norsalix.callbacks;

import com.norsalix.model.Album;
import com.norsalix.model.AlbumInfo;
import com.norsalix.model.Artist;
import com.norsalix.model.Song;

import java.util.ArrayList;

public interface MultiResultListener {
    void onResult(String status, ArrayList<AlbumInfo> albums, ArrayList<Album> artists, ArrayList<Artist> categories, ArrayList<Song> songs);
    void onComplete();
}
