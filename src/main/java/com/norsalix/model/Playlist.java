/*
 * Value holder set once by the constructor. getSongs returns the stored list itself, so changes
 * made through it change this playlist and anything else holding the same list.
 */
package com.norsalix.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One of the user's own playlists. Also posted as the "queue changed" event (empty id and name,
 * no songs) when a list grows the play queue.
 */
public class Playlist implements Serializable {
    private String id;
    private String name;
    private ArrayList<Song> songs;

    public Playlist(String id, String name, ArrayList<Song> songs) {
        this.id = id;
        this.name = name;
        this.songs = songs;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }
}
