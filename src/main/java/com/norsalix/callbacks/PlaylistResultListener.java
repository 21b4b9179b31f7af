/*
 * Callback that delivers a status, an error code, an error message and a list of Artist items,
 * with a separate onComplete.
 */
package com.norsalix.callbacks;

import com.norsalix.model.Artist;

import java.util.ArrayList;

public interface PlaylistResultListener {
    void onResult(String status, String error_code, String error_message, ArrayList<Artist> artistList);
    void onComplete();
}
