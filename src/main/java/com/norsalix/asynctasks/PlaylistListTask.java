/*
 * Request task for one page of server playlists. parse() turns the reply's playlists array into
 * Artist2 items gathered in a field, and onPostExecute hands them to the listener together with
 * the status and the error details that ApiTask keeps.
 */
package com.norsalix.asynctasks;

import android.util.Pair;

import com.norsalix.callbacks.GenreResultListener;
import com.norsalix.model.Artist2;
import com.norsalix.tasks.ApiTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads a page of the playlists the server offers.
 */
public class PlaylistListTask extends ApiTask {
    private final GenreResultListener listener;
    private final ArrayList<Artist2> items = new ArrayList<>();

    public PlaylistListTask(GenreResultListener listener, Pair<String, String> request) {
        super(request);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // onComplete serves as the start signal here, sent from the pre-execute step rather than
        // after the reply.
        listener.onComplete();
    }

    @Override
    protected void parse(JSONObject reply) throws JSONException {
        // A reply without the array gives zero items; a missing id, name or image key inside it
        // throws JSONException.
        JSONArray array = reply.optJSONArray("playlists");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            items.add(new Artist2(item.getString("id"), item.getString("name"), item.getString("image")));
        }
    }

    @Override
    protected void onPostExecute(String status) {
        listener.onResult(status, errorCode(), errorMessage(), items);
    }
}
