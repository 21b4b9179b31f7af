/*
 * Callback that carries only a status, an error code and an error message, plus a separate
 * onComplete.
 */
package com.norsalix.callbacks;

public interface SimpleResultListener {
    void onResult(String status, String error_code, String error_message);
    void onComplete();
}
