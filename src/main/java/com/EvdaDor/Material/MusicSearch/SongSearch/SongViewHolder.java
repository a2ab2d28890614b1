/*
 * Holds the image and three text views of one song row, looked up once when the row is created so
 * they can be reused.
 */
package com.EvdaDor.Material.MusicSearch.SongSearch;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvdaDor.R;

public class SongViewHolder {
    ImageView albumImageView = null;
    TextView songName = null;
    TextView albumName = null;
    TextView artistName = null;

    public SongViewHolder(View row) {
        albumImageView = (ImageView) row.findViewById(R.id.albumImage);
        songName = (TextView) row.findViewById(R.id.txtlstSongTitle);
        albumName = (TextView) row.findViewById(R.id.lstAlbumName);
        artistName = (TextView) row.findViewById(R.id.txtlstSongArtist);
    }
}
