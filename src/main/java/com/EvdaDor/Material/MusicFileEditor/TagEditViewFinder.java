/*
 * Looks up the views of the tag editor layout once, in the constructor, and keeps them in public
 * fields for other code to use. Most tag rows follow one pattern of a LinearLayout container, a
 * TextView header, an EditText for the value and a Spinner. The BPM row has no spinner, and song
 * order is only a button with a text field. The constructor has to run after the activity's
 * content view is set, since findViewById finds nothing before then.
 */
package com.EvdaDor.Material.MusicFileEditor;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.EvdaDor.R;

/**
 * This class allows for more readable use of findViewById calls by storing
 * the views as public fields. These fields are recalled when needed.
 */
public class TagEditViewFinder {
    /**
     * The scroll view and the linear layout inside it that holds the tag rows.
     */
    public ScrollView musicScrollView;
    public LinearLayout linearScrollLayout;
    /**
     * Shows the album artwork.
     */
    public ImageView imgAlbumArt;
    /**
     * The song name row; each row from here to the disc row groups its container, header, text
     * field and, where present, spinner.
     */
    public LinearLayout songNameView;
    public TextView songNameHeader;
    public EditText txtSongName;
    public Spinner songNameSpinner;
    public LinearLayout songArtistView;
    public TextView songArtistHeader;
    public EditText txtSongArtist;
    public Spinner songArtistSpinner;
    public LinearLayout albumArtistView;
    public TextView albumArtistHeader;
    public EditText txtAlbumArtist;
    public Spinner albumArtistSpinner;
    public LinearLayout albumTitleView;
    public TextView albumTitleHeader;
    public EditText txtAlbumTitle;
    public Spinner albumTitleSpinner;
    public LinearLayout commentView;
    public TextView commentHeader;
    public EditText txtComment;
    public Spinner commentSpinner;
    public LinearLayout genreView;
    public TextView genreHeader;
    public EditText txtGenre;
    public Spinner genreSpinner;
    public LinearLayout yearView;
    public TextView yearHeader;
    public EditText txtYear;
    public Spinner yearSpinner;
    public LinearLayout remixerView;
    public TextView remixerHeader;
    public EditText txtRemixer;
    public Spinner remixerSpinner;
    /**
     * BPM has a container, header and text field but no spinner field.
     */
    public LinearLayout bpmView;
    public TextView bpmHeader;
    public EditText txtBPM;
    /**
     * Song order has no container or header field, only this button and the text field below.
     */
    public Button btnSongOrder;
    public EditText txtSongOrder;
    /**
     * The disc row is the last group, with the usual spinner.
     */
    public LinearLayout discView;
    public TextView discHeader;
    public EditText txtDisc;
    public Spinner discSpinner;

    public TagEditViewFinder(TagEditorView t) {
        // Each cast assumes the ID names a widget of that type; a mismatch throws
        // ClassCastException when this constructor runs.
        musicScrollView = (ScrollView) t.findViewById(R.id.musicScrollView);
        linearScrollLayout = (LinearLayout) t.findViewById(R.id.linearScrollLayout);
        imgAlbumArt = (ImageView) t.findViewById(R.id.imgAlbumArt);
        songNameView = (LinearLayout) t.findViewById(R.id.songNameView);
        songNameHeader = (TextView) t.findViewById(R.id.songNameHeader);
        txtSongName = (EditText) t.findViewById(R.id.txtSongName);
        // Spinner IDs use the lst prefix instead of the field name, so lstSongName fills
        // songNameSpinner.
        songNameSpinner = (Spinner) t.findViewById(R.id.lstSongName);
        songArtistView = (LinearLayout) t.findViewById(R.id.songArtistView);
        songArtistHeader = (TextView) t.findViewById(R.id.songArtistHeader);
        txtSongArtist = (EditText) t.findViewById(R.id.txtSongArtist);
        songArtistSpinner = (Spinner) t.findViewById(R.id.lstSongArtist);
        albumArtistView = (LinearLayout) t.findViewById(R.id.albumArtistView);
        albumArtistHeader = (TextView) t.findViewById(R.id.albumArtistHeader);
        txtAlbumArtist = (EditText) t.findViewById(R.id.txtAlbumArtist);
        albumArtistSpinner = (Spinner) t.findViewById(R.id.lstAlbumArtist);
        albumTitleView = (LinearLayout) t.findViewById(R.id.albumTitleView);
        albumTitleHeader = (TextView) t.findViewById(R.id.albumTitleHeader);
        txtAlbumTitle = (EditText) t.findViewById(R.id.txtAlbumTitle);
        albumTitleSpinner = (Spinner) t.findViewById(R.id.lstAlbumTitle);
        commentView = (LinearLayout) t.findViewById(R.id.commentView);
        commentHeader = (TextView) t.findViewById(R.id.commentHeader);
        txtComment = (EditText) t.findViewById(R.id.txtComment);
        commentSpinner = (Spinner) t.findViewById(R.id.lstComment);
        genreView = (LinearLayout) t.findViewById(R.id.genreView);
        genreHeader = (TextView) t.findViewById(R.id.genreHeader);
        txtGenre = (EditText) t.findViewById(R.id.txtGenre);
        genreSpinner = (Spinner) t.findViewById(R.id.lstGenre);
        yearView = (LinearLayout) t.findViewById(R.id.yearView);
        yearHeader = (TextView) t.findViewById(R.id.yearHeader);
        txtYear = (EditText) t.findViewById(R.id.txtYear);
        yearSpinner = (Spinner) t.findViewById(R.id.lstYear);
        remixerView = (LinearLayout) t.findViewById(R.id.remixerView);
        remixerHeader = (TextView) t.findViewById(R.id.remixerHeader);
        txtRemixer = (EditText) t.findViewById(R.id.txtRemixer);
        remixerSpinner = (Spinner) t.findViewById(R.id.lstRemixer);
        bpmView = (LinearLayout) t.findViewById(R.id.bpmView);
        bpmHeader = (TextView) t.findViewById(R.id.bpmHeader);
        txtBPM = (EditText) t.findViewById(R.id.txtBPM);
        // The song order IDs match their field names.
        btnSongOrder = (Button) t.findViewById(R.id.btnSongOrder);
        txtSongOrder = (EditText) t.findViewById(R.id.txtSongOrder);
        discView = (LinearLayout) t.findViewById(R.id.discView);
        discHeader = (TextView) t.findViewById(R.id.discHeader);
        txtDisc = (EditText) t.findViewById(R.id.txtDisc);
        // An ID missing from the current layout leaves its field null with no error here; the
        // failure only shows up when that field is first used.
        discSpinner = (Spinner) t.findViewById(R.id.lstDisc);
    }
}
