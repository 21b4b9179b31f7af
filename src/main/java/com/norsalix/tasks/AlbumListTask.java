/*
 * Runs one API call for albums. onPreExecute tells the listener loading began, parse fills items
 * in the background, and onPostExecute hands the status, error fields and albums back on the main
 * thread.
 */
package com.norsalix.tasks;

import android.util.Pair;

import com.norsalix.callbacks.SongsResultListener;
import com.norsalix.model.Album;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads a page of albums (all, an artist's, or search results).
 */
public class AlbumListTask extends ApiTask {
    private final SongsResultListener listener;
    /**
     * Stays empty when the call fails before parse, so the listener always gets a list.
     */
    private ArrayList<Album> items = new ArrayList<>();

    public AlbumListTask(SongsResultListener listener, Pair<String, String> request) {
        super(request);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onComplete();
    }

    @Override
    protected void parse(JSONObject reply) throws JSONException {
        items = albums(reply);
    }

    @Override
    protected void onPostExecute(String status) {
        listener.onResult(status, errorCode(), errorMessage(), items);
    }
}
