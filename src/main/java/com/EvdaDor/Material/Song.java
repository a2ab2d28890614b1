/*
 * Public, mutable holder for one song's name, location, artist, album name, album id and an album
 * art bitmap that the constructor leaves null.
 */
package com.EvdaDor.Material;

import android.graphics.Bitmap;

public class Song {

	public String songName, location, artist, albumName;
	public Bitmap albumArt;
    public int albumID;

	public Song(String songName, String location,String artist, String albumName, int albumID) {
		super();
		this.songName = songName;
		this.location = location;
		this.artist= artist;
		this.albumName = albumName;
        this.albumID = albumID;

	}

}
