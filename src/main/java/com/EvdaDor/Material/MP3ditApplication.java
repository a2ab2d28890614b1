package com.EvdaDor.Material;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up Universal Image Loader, which the lists and the album art search use.
 */
public class MP3ditApplication extends Application {

    /**
     * Purchase flag: true only for a bought Pro version, so it starts false.
     */
    public static Boolean isPro = false;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
