package com.EvdaDor.Material.MusicFileEditor;

/**
 * These variables belong to an Encoding object.
 * They mainly contain information about the encoding type of the subject Encoding.
 */
public class Encoding {
    /**
     * Both fields start null, and nothing in this class sets them.
     */
    public String encodingName;
    public String scriptName;
}
