/*
 * Serializable value holder filled once by the constructor; id and name have getters, while the
 * two image addresses are kept without one.
 */
package com.norsalix.model;

import java.io.Serializable;

/**
 * An artist of the catalogue or of the device.
 */
public class Artist implements Serializable {
    private String id;
    private String name;
    private String imageSmall;
    private String imageLarge;

    public Artist(String id, String name, String imageSmall, String imageLarge) {
        this.id = id;
        this.name = name;
        this.imageSmall = imageSmall;
        this.imageLarge = imageLarge;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
