/*
 * Value holder set once in the constructor; only id and name can be read back, and it is not
 * Serializable.
 */
package com.norsalix.model;

/**
 * A category of the catalogue.
 */
public class Album2 {
    private String id;
    private String name;
    private String image;

    public Album2(String id, String name, String image) {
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
