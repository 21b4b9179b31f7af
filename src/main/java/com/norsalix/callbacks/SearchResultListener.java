/*
 * Callback that delivers a status, an error code and a message with a key and a query string, plus
 * onComplete.
 */
package com.norsalix.callbacks;

public interface SearchResultListener {
    void onResult(String status, String error_code, String error_message, String key, String query);
    void onComplete();
}
