/*
 * Helper methods for the tag editor screen: loading scaled album artwork from the media store,
 * checking connectivity, locking orientation and converting dp to pixels. An instance is bound to
 * one TagEditorView and reads its display density once, in the constructor, into scale, which
 * convertToPixels then uses. The static artwork loader reuses one static BitmapFactory.Options
 * object, overwriting its fields on each call.
 */
package com.EvdaDor.Material.MusicFileEditor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * These functions provide tools that are directly related to the TagEditor's purpose.
 */
public class TagEditTools {
    /* private variables */
    private final TagEditorView tagEditorView;
    private static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
    private static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    private float scale;

    static {
        // RGB_565 uses two bytes per pixel and has no alpha, half the memory of ARGB_8888.
        sBitmapOptionsCache.inPreferredConfig = Bitmap.Config.RGB_565;
        sBitmapOptionsCache.inDither = false;

        sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        sBitmapOptions.inDither = false;
    }

    public TagEditTools(TagEditorView t) {
        tagEditorView = t;
        // Density is read only here, so convertToPixels keeps using this value even if the display
        // density later changes.
        scale = tagEditorView.getResources().getDisplayMetrics().density;
    }

    /* Get an album artwork image given an album ID.
     * It resizes the image according to the given width and height.
     */
    private static Bitmap getArtworkQuick(Context context, int album_id, int w, int h) {
        // Shrink the target size by 2 pixels in each dimension.
        w -= 2;
        h -= 2;
        ContentResolver res = context.getContentResolver();
        Uri uri = Uri.parse("content://media/external/audio/albumart");
        // An album ID of -1 means there is nothing to look up, and the method falls through to
        // return null.
        if (album_id != -1) {
            uri = ContentUris.withAppendedId(uri, album_id);
            if (uri != null) {
                ParcelFileDescriptor fd = null;
                try {
                    fd = res.openFileDescriptor(uri, "r");
                    if (fd == null) return null;
                    int sampleSize = 1;
                    // Compute the closest power-of-two scale factor
                    // and pass that to sBitmapOptionsCache.inSampleSize
                    sBitmapOptionsCache.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
                    // allocates no pixels.
                    BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, sBitmapOptionsCache);
                    int nextWidth = sBitmapOptionsCache.outWidth >> 1;
                    int nextHeight = sBitmapOptionsCache.outHeight >> 1;
                    // Doubles sampleSize while the halved size still exceeds the target in both
                    // dimensions. Example: a 1000x800 image with w=250, h=200 starts at next
                    // 500x400, which passes, so sampleSize becomes 2 and next 250x200, which stops
                    // the loop; the image decodes at 500x400.
                    while (nextWidth > w && nextHeight > h) {
                        sampleSize <<= 1;
                        nextWidth >>= 1;
                        nextHeight >>= 1;
                    }
                    sBitmapOptionsCache.inSampleSize = sampleSize;
                    // Bounds-only mode must be cleared, or the second decode would return no
                    // bitmap.
                    sBitmapOptionsCache.inJustDecodeBounds = false;
                    Bitmap b = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, sBitmapOptionsCache);
                    if (b != null) {
                        // finally rescale to exactly the size we need
                        if (sBitmapOptionsCache.outWidth != w || sBitmapOptionsCache.outHeight != h) {
                            Bitmap tmp = Bitmap.createScaledBitmap(b, w, h, true);
                            b.recycle();
                            b = tmp;
                        }
                    }
                    return b;
                } catch (FileNotFoundException e) {
                } finally {
                    // Runs on every path, including the returns inside the try; a failure to close
                    // is ignored.
                    try {
                        if (fd != null) fd.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // Reached for an ID of -1, a null URI or a missing file.
        return null;
    }

    /** returns if the user is connected to a network or not */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) tagEditorView.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False both when there is no active network and when one exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void lockOrientation() {
        // Pins the activity to its current orientation; any value other than landscape, including
        // undefined, maps to portrait.
        if (tagEditorView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tagEditorView.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            tagEditorView.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** This converts a set of dp into pixels */
    public int convertToPixels(int dp) {
        // Adding 0.5 before the cast rounds positive results to the nearest pixel: 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5.0, so 5.
        return (int) ((dp * scale) + 0.5f);
    }
}
