/*
 * Reads the whole home screen from one reply. Each banner becomes an AlbumInfo that carries its
 * own songs, then the top-level albums, artists and songs are read with ApiTask's helpers. After
 * onComplete in the pre-execute hook, onPostExecute passes the status and all four lists to the
 * MultiResultListener, with no error code or message.
 */
package com.norsalix.tasks;

import android.util.Pair;

import com.norsalix.callbacks.MultiResultListener;
import com.norsalix.model.Album;
import com.norsalix.model.AlbumInfo;
import com.norsalix.model.Artist;
import com.norsalix.model.Song;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads the home screen: banners (with their songs), popular albums and artists, trending songs.
 */
public class HomeLoadTask extends ApiTask {
    private final MultiResultListener listener;
    private ArrayList<AlbumInfo> banners = new ArrayList<>();
    private ArrayList<Album> albums = new ArrayList<>();
    private ArrayList<Artist> artists = new ArrayList<>();
    private ArrayList<Song> songs = new ArrayList<>();

    public HomeLoadTask(MultiResultListener listener, Pair<String, String> request) {
        super(request);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onComplete();
    }

    @Override
    protected void parse(JSONObject reply) throws JSONException {
        JSONArray array = reply.optJSONArray("banners");
        // A missing banners key leaves banners empty. A banner lacking any of the seven fields
        // read here throws from getString, and the albums, artists and songs after the loop are
        // then never read.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // songs(item, ...) reads the banner's own songs array, which is separate from the
            // top-level one read below into the songs field.
            banners.add(new AlbumInfo(item.getString("id"), item.getString("name"), item.getString("artist"),
                    item.getString("genre"), item.getString("album"), item.getString("duration"), songs(item, "songs")));
        }
        albums = albums(reply);
        artists = artists(reply);
        songs = songs(reply, "songs");
    }

    @Override
    protected void onPostExecute(String status) {
        listener.onResult(status, banners, albums, artists, songs);
    }
}
