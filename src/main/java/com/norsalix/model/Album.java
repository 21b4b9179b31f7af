/*
 * Plain value holder: the constructor sets every field once, and only id, name and artist can be
 * read back. Being Serializable, it can be put in an Intent extra or a Bundle.
 */
package com.norsalix.model;

import java.io.Serializable;

/**
 * An album of the catalogue or of the device. Also posted (sticky) as the "song changed" event,
 * carrying the playing song's id, title and artist.
 */
public class Album implements Serializable {
    private String id;
    private String name;
    private String imageSmall;
    private String imageLarge;
    private String artist;

    public Album(String id, String name, String imageSmall, String imageLarge, String artist) {
        this.id = id;
        this.name = name;
        this.imageSmall = imageSmall;
        this.imageLarge = imageLarge;
        this.artist = artist;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }
}
