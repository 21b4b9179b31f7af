/*
 * Callback that asks for the item at a position in a named collection to be played.
 */
package com.norsalix.callbacks;

public interface PlayRequestListener {
    void onPlay(int position, String collection);
}
