/*
 * Callback with one no-argument onComplete method that signals the end of some work.
 */
package com.norsalix.callbacks;

public interface CompletionListener {
    void onComplete();
}
