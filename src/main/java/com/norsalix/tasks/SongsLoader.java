/*
 * Loads one page of songs. onComplete goes to the listener in the pre-execute hook, parse reads
 * the reply's songs array with ApiTask's songs helper, and onPostExecute reports status, error
 * code, error message and the list to a SongListResultListener.
 */
package com.norsalix.tasks;

import android.util.Pair;

import com.norsalix.callbacks.SongListResultListener;
import com.norsalix.model.Song;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads a page of songs (latest, all, search results, or the songs of a category, album, artist or playlist).
 */
public class SongsLoader extends ApiTask {
    private final SongListResultListener listener;
    /**
     * Stays the empty initial list when parse does not run.
     */
    private ArrayList<Song> items = new ArrayList<>();

    public SongsLoader(SongListResultListener listener, Pair<String, String> request) {
        super(request);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onComplete();
    }

    @Override
    protected void parse(JSONObject reply) throws JSONException {
        items = songs(reply, "songs");
    }

    @Override
    protected void onPostExecute(String status) {
        listener.onResult(status, errorCode(), errorMessage(), items);
    }
}
