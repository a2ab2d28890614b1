/*
 * Holds one album's title, ID, artist and song count in public mutable fields; the constructor
 * sets those four and leaves albumArt null.
 */
package com.EvdaDor.Material.MusicSearch.AlbumSearch;

import android.graphics.Bitmap;

public class Album {
    public Album(String albumTitle, int albumID, String artist, int songsInAlbum){
        this.albumName = albumTitle;
        this.albumID = albumID;
        this.artist = artist;
        this.songsInAlbum = songsInAlbum;
    }

    public String albumName;
    public int albumID;
    public Bitmap albumArt;
    public String artist;
    public int songsInAlbum;
}
