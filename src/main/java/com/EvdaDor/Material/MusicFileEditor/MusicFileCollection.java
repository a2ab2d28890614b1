/*
 * Holds tag data for a group of music files: their locations plus, for several tag fields, a list
 * of values and a single common value, all public and filled in by callers.
 */
package com.EvdaDor.Material.MusicFileEditor;

import java.util.ArrayList;

/**
 * These variables belong to a MusicFileCollection object.
 * These variables generally refer to multiple MusicFiles at a time.
 */
public class MusicFileCollection {
    public ArrayList<String> songLocList = new ArrayList<>();
    /**
     * The artist, album name and album artist common values have no initializer and start null,
     * while the common values from comment onward start empty, so readers must allow for null
     * here.
     */
    public String songArtistCommon;
    public ArrayList<String> songArtistList = new ArrayList<>();
    public String albumNameCommon;
    public ArrayList<String> albumNameList = new ArrayList<>();
    public String albumArtistCommon;
    public ArrayList<String> albumArtistList = new ArrayList<>();
    public String commentCommon = "";
    public ArrayList<String> commentList = new ArrayList<>();
    public String genreCommon = "";
    public ArrayList<String> genreList = new ArrayList<>();
    public String yearCommon = "";
    public ArrayList<String> yearList = new ArrayList<>();
    public String remixerCommon = "";
    public ArrayList<String> remixerList = new ArrayList<>();
    public String discCommon = "";
    public ArrayList<String> discList = new ArrayList<>();

    public MusicFileCollection() {
    }
}
