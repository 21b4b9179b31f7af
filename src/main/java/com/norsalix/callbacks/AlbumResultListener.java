/*
 * Callback that delivers a status, an error code, an error message and a list of Album2 items,
 * with a separate onComplete.
 */
package com.norsalix.callbacks;

import com.norsalix.model.Album2;

import java.util.ArrayList;

public interface AlbumResultListener {
    void onResult(String status, String error_code, String error_message, ArrayList<Album2> albumList);
    void onComplete();
}
