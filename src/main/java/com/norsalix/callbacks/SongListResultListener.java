/*
 * Callback that delivers a status, an error code, an error message and a Song list;
 * SongByCategoryFragment uses it for its paged song loads.
 */
package com.norsalix.callbacks;

import com.norsalix.model.Song;

import java.util.ArrayList;

public interface SongListResultListener {
    void onResult(String status, String error_code, String error_message, ArrayList<Song> songList);
    void onComplete();
}
