/*
 * Mutable track record: the constructor sets the id and the three texts, while url is set later
 * through setUrl and stays null until then. Nothing here overrides equals, so list lookups match
 * the same instance only; code that compares songs uses getId instead.
 */
package com.norsalix.model;

import java.io.Serializable;

/**
 * Serializable track details. The id is fixed at construction, while title, artist and album can
 * change. The constructor takes id first, then title, artist, album.
 */
public class Song implements Serializable {
    private String title;
    private String artist;
    private String album;
    private String id;
    private String url; // stream address, or a file path for device songs and downloads

    public Song(String id, String title, String artist, String album) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    public String getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtist() {
        return artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbum() {
        return album;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
