/*
 * Runs one artist-list request through ApiTask. The listener's onComplete is called in the
 * pre-execute hook. parse turns the reply into Artist objects with the shared artists helper.
 * onPostExecute hands the status, error code, error message and list to the listener.
 */
package com.norsalix.tasks;

import android.util.Pair;

import com.norsalix.callbacks.PlaylistResultListener;
import com.norsalix.model.Artist;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads a page of artists (all, or search results).
 */
public class ArtistListTask extends ApiTask {
    private final PlaylistResultListener listener;
    /**
     * Starts as an empty list, so if parse never runs the listener receives an empty list.
     */
    private ArrayList<Artist> items = new ArrayList<>();

    public ArtistListTask(PlaylistResultListener listener, Pair<String, String> request) {
        super(request);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onComplete();
    }

    @Override
    protected void parse(JSONObject reply) throws JSONException {
        items = artists(reply);
    }

    @Override
    protected void onPostExecute(String status) {
        listener.onResult(status, errorCode(), errorMessage(), items);
    }
}
