/*
 * Callback that receives a clicked list position, plus onNone, which takes no position.
 */
package com.norsalix.callbacks;

public interface ItemClickListener {
    void onItemClick(int position);
    void onNone();
}
