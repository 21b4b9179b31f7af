/*
 * Callback that delivers a status, an error code, an error message and a list of Artist2 items,
 * with a separate onComplete.
 */
package com.norsalix.callbacks;

import com.norsalix.model.Artist2;

import java.util.ArrayList;

public interface GenreResultListener {
    void onResult(String status, String error_code, String error_message, ArrayList<Artist2> artistList);
    void onComplete();
}
