/*
 * Callback that delivers a status, an error code, an error message and an integer count, plus
 * onComplete.
 */
package com.norsalix.callbacks;

public interface ParamsResultListener {
    void onResult(String status, String error_code, String error_message, int count);
    void onComplete();
}
