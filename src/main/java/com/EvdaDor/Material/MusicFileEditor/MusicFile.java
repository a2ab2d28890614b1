/*
 * Holds the editable tag values of one audio file, together with the file itself and the optional
 * jaudiotagger AudioFile and Tag it was read from.
 */
package com.EvdaDor.Material.MusicFileEditor;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.Tag;

/**
 * These variables belong to a MusicFile object.
 * These variables refer only to a single MusicFile object.
 */
public class MusicFile {
    /**
     * Text fields start as empty strings, not null; only the artwork bitmap starts null until set.
     */
    public Bitmap artworkBitmap = null;
    public String songName = "";
    public String songArtist = "";
    public String albumName = "";
    public String albumArtist = "";
    public String comment = "";
    public String genre = "";
    public String year = "";
    public String remixer = "";
    public String bpm = "";
    public String track = "";
    public String disc = "";
    public String trackTotal = "";
    public String discTotal = "";
    @NonNull
    public File file;
    /**
     * Only file is required to be non-null; audioFile and tag are annotated nullable, so code
     * using them must check first.
     */
    @Nullable
    public AudioFile audioFile;
    @Nullable
    public Tag tag;

    public MusicFile(@NonNull File f, @Nullable AudioFile af, @Nullable Tag t) {
        file = f;
        audioFile = af;
        tag = t;
    }
}
