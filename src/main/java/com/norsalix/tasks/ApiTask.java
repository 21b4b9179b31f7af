/*
 * Base of the API calls. doInBackground sends request.second as a JSON POST to request.first and
 * reads the whole reply. It keeps error_code and error_message, lets the subclass parse the reply,
 * and returns the reply's status. Subclasses implement parse and read errorCode() and
 * errorMessage() in onPostExecute. The static helpers turn the reply's arrays into Song, Album and
 * Artist lists.
 */
package com.norsalix.tasks;

import android.os.AsyncTask;
import android.util.Pair;

import com.norsalix.model.Album;
import com.norsalix.model.Artist;
import com.norsalix.model.Song;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * One call of the music API: POSTs the request (address, JSON body) built by
 * ConnectionHelper.buildRequest and reads the JSON reply in the background. The status it
 * reports is the server's ("1" when it answered; error code "-1" inside means refused), or "0"
 * when the server could not be reached or its reply not read.
 */
public abstract class ApiTask extends AsyncTask<String, String, String> {
    private final Pair<String, String> request;
    /**
     * Written in the background and read afterwards; they stay empty when absent from the reply or
     * when the call failed before a reply.
     */
    private String errorCode = "", errorMessage = "";

    protected ApiTask(Pair<String, String> request) {
        this.request = request;
    }

    /** Reads the lists of a reply; runs in the background. */
    protected abstract void parse(JSONObject reply) throws JSONException;

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.first).openConnection();
            // Limits of 10 s to connect and 20 s per read stop a silent server from holding the
            // task indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                // The body is written and the stream closed before the response code is read,
                // which is what sends the request.
                out.write(request.second.getBytes(StandardCharsets.UTF_8));
            }
            // Any HTTP code other than 200 is reported as 0 without reading a body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "0";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until end of stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject reply = new JSONObject(body.toString("UTF-8"));
            errorCode = reply.optString("error_code");
            errorMessage = reply.optString("error_message");
            // parse runs before status is read, so a reply without status can still fill the
            // subclass's list yet reports 0.
            parse(reply);
            return reply.getString("status");
        } catch (IOException | JSONException e) {
            return "0";
        }
    }

    protected String errorCode() {
        return errorCode;
    }

    protected String errorMessage() {
        return errorMessage;
    }

    /**
     * A missing array gives an empty list, but an item without any of the fields read throws and
     * fails the whole reply.
     */
    static ArrayList<Song> songs(JSONObject reply, String key) throws JSONException {
        ArrayList<Song> songs = new ArrayList<>();
        JSONArray array = reply.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            Song song = new Song(item.getString("id"), item.getString("title"), item.getString("artist"),
                    item.getString("album"));
            song.setUrl(item.getString("url"));
            songs.add(song);
        }
        return songs;
    }

    static ArrayList<Album> albums(JSONObject reply) throws JSONException {
        ArrayList<Album> albums = new ArrayList<>();
        // Same rules as songs: a missing albums array gives an empty list, and a missing field
        // throws.
        JSONArray array = reply.optJSONArray("albums");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            albums.add(new Album(item.getString("id"), item.getString("name"), item.getString("image_small"),
                    item.getString("image_large"), item.getString("artist")));
        }
        return albums;
    }

    static ArrayList<Artist> artists(JSONObject reply) throws JSONException {
        ArrayList<Artist> artists = new ArrayList<>();
        // Same rules as songs: a missing artists array gives an empty list, and a missing field
        // throws.
        JSONArray array = reply.optJSONArray("artists");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            artists.add(new Artist(item.getString("id"), item.getString("name"), item.getString("image_small"),
                    item.getString("image_large")));
        }
        return artists;
    }
}
