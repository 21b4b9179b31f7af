/*
 * Holds an album's id, name, artist, genre, album, duration and song list; the constructors set
 * these values, and the class offers getters only.
 */
package com.norsalix.model;

import java.util.ArrayList;

public class AlbumInfo {
  private String id;
  private String name;
  private String artist;
  private String genre;
  private String album;
  private String duration;
  private ArrayList<Song> songs;

  public AlbumInfo(String name, String artist, String genre, String album, String duration, ArrayList<Song> songs) {
    this.name = name;
    this.artist = artist;
    this.genre = genre;
    this.album = album;
    this.duration = duration;
    this.songs = songs;
  }

  /**
   * Delegates to the six-argument constructor and then sets id; with the shorter constructor id
   * stays null.
   */
  public AlbumInfo(String id, String name, String artist, String genre, String album, String duration, ArrayList<Song> songs) {
    this(name, artist, genre, album, duration, songs);
    this.id = id;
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

  public String getGenre() {
    return genre;
  }

  public String getAlbum() {
    return album;
  }

  public String getDuration() {
    return duration;
  }

  /**
   * Returns the stored list itself, the same one passed to the constructor, so changes made
   * through it show in this object.
   */
  public ArrayList<Song> getSongs() {
    return songs;
  }
}
