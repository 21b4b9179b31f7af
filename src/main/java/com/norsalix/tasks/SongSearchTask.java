/*
 * Reads one search reply into three lists through ApiTask's songs, artists and albums helpers.
 * After onComplete in the pre-execute hook, the lists go to a MixedResultListener in the order
 * songs, artists, albums, with the status but no error code or message.
 */
package com.norsalix.tasks;

import android.util.Pair;

import com.norsalix.callbacks.MixedResultListener;
import com.norsalix.model.Album;
import com.norsalix.model.Artist;
import com.norsalix.model.Song;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Searches songs, artists and albums at once (the first page of each).
 */
public class SongSearchTask extends ApiTask {
    private final MixedResultListener listener;
    private ArrayList<Song> songs = new ArrayList<>();
    private ArrayList<Artist> artists = new ArrayList<>();
    private ArrayList<Album> albums = new ArrayList<>();

    public SongSearchTask(MixedResultListener listener, Pair<String, String> request) {
        super(request);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onComplete();
    }

    @Override
    protected void parse(JSONObject reply) throws JSONException {
        songs = songs(reply, "songs");
        artists = artists(reply);
        albums = albums(reply);
    }

    @Override
    protected void onPostExecute(String status) {
        listener.onResult(status, songs, artists, albums);
    }
}
