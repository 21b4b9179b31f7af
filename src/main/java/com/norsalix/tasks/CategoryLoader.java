/*
 * Turns one categories request into Album2 objects for an AlbumResultListener: onComplete is
 * called before the request, parse fills the list, and onPostExecute reports status, error code,
 * error message and the list.
 */
package com.norsalix.tasks;

import android.util.Pair;

import com.norsalix.callbacks.AlbumResultListener;
import com.norsalix.model.Album2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads a page of categories.
 */
public class CategoryLoader extends ApiTask {
    private final AlbumResultListener listener;
    private final ArrayList<Album2> items = new ArrayList<>();

    public CategoryLoader(AlbumResultListener listener, Pair<String, String> request) {
        super(request);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onComplete();
    }

    @Override
    protected void parse(JSONObject reply) throws JSONException {
        // optJSONArray gives null when categories is absent or not an array, and the loop
        // condition then leaves the list empty. A missing id, name or image throws JSONException
        // from getString, and the entries already added stay in the list.
        JSONArray array = reply.optJSONArray("categories");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            items.add(new Album2(item.getString("id"), item.getString("name"), item.getString("image")));
        }
    }

    @Override
    protected void onPostExecute(String status) {
        listener.onResult(status, errorCode(), errorMessage(), items);
    }
}
