/*
 * Callback that delivers a status, an error code, an error message and a list of Album items, with
 * a separate onComplete.
 */
package com.norsalix.callbacks;

import com.norsalix.model.Album;

import java.util.ArrayList;

public interface SongsResultListener {
    void onResult(String status, String error_code, String error_message, ArrayList<Album> albumList);
    void onComplete();
}
