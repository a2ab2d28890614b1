package com.EvdaDor.Material.MusicFileEditor;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;

/**
 * These variables belong to a TagSaveStorage object.
 * These variables generally refer to the information passed when saving tags.
 */
public class TagSaveStorage {
    public ArrayList<TagTextData> textTagList;
    public boolean singleFile;
    /**
     * Only songOrderModified has an explicit default; the other flags start false and the
     * references start null.
     */
    public boolean songOrderModified = false;
    public boolean saveAlbumArt;
    public File albumArtFile;
    public Bitmap albumArt;

    public TagSaveStorage() {
        // The list starts empty and is never null.
        textTagList = new ArrayList<>();
    }
}
