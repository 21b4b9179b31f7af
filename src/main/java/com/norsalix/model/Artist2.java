/*
 * Serializable value holder set once in the constructor with id, name and image, of which only id
 * and name are readable.
 */
package com.norsalix.model;

import java.io.Serializable;

/**
 * A playlist served by the music server.
 */
public class Artist2 implements Serializable {
    private String id;
    private String name;
    private String image;

    public Artist2(String id, String name, String image) {
        this.id = id;
        this.name = name;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
