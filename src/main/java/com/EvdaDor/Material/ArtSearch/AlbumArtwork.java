/*
 * Holds one cover's image addresses and, once loaded, its thumbnail bitmap.
 */
package com.EvdaDor.Material.ArtSearch;

import android.graphics.Bitmap;

public class AlbumArtwork {
    public String albumArtUrl;
    public String smallThumbnailUrl;
    public String largeThumbnailUrl;
    public String albumArtLookupUrl;
    public Bitmap albumArt;
}
