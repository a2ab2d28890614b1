package com.EvdaDor.Material.MusicFileEditor;

import org.jaudiotagger.tag.FieldKey;

/**
 * These variables belong to a TagTextData object.
 * Each TagTextData object holds information about their respective FieldKey.
 */
public class TagTextData {
    public FieldKey fieldKey;
    public String textValue;
    public int textVisibility;
    public boolean hasSpinner;
    public boolean isNumeric;
    public int spinnerValue;
    public int spinnerVisibility;

    /** create new TagTextData objects with and without presets to fill in data for text and spinner views */
    public TagTextData(FieldKey fk, String tv, int vis, boolean hSpin, int spinV, int spinVis) {
        // isNumeric defaults to false here.
        this(fk, tv, vis, hSpin, spinV, spinVis, false);
    }

    public TagTextData(FieldKey fk, String tv, int vis, boolean hSpin, int spinV, int spinVis, boolean isNum) {
        fieldKey = fk;
        textValue = tv;
        textVisibility = vis;
        hasSpinner = hSpin;
        spinnerValue = spinV;
        spinnerVisibility = spinVis;
        isNumeric = isNum;
    }

    /**
     * Overloads that take no hSpin argument imply a spinner is present.
     */
    public TagTextData(FieldKey fk, String tv, int vis, int spinV, int spinVis) {
        this(fk, tv, vis, true, spinV, spinVis);
    }

    public TagTextData(FieldKey fk, String tv, int vis, int spinV, int spinVis, boolean isNum) {
        this(fk, tv, vis, true, spinV, spinVis, isNum);
    }

    /**
     * This overload marks the field as having no spinner and sets spinner value and visibility to
     * 0.
     */
    public TagTextData(FieldKey fk, String tv, int vis, boolean isNum) {
        this(fk, tv, vis, false, 0, 0, isNum);
    }
}
