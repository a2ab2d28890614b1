/*
 * Robolectric tests of the banner at the top of SongOrderActivity, switched by the static
 * MP3ditApplication.isPro flag. In free mode the ad view shows, and after one second of looper
 * time its image layout is tinted blue and its mask is hidden. In pro mode the image layout is
 * gone. tearDown resets the flag and the ImageLoader singleton so one test never affects the next.
 */
package com.EvdaDor.Material;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.EvdaDor.Material.SongReorder.SongOrderActivity;
import com.EvdaDor.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

    @After
    public void tearDown() {
        MP3ditApplication.isPro = false;
        ImageLoader.getInstance().destroy();
    }

    @Test
    public void freeModeShowsBannerAndPlaysRevealWhenAdLoads() {
        SongOrderActivity activity = Robolectric.buildActivity(SongOrderActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        // Moves the main looper's clock ahead by one second so delayed callbacks for the ad load
        // and its reveal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ColorDrawable tint = (ColorDrawable) activity.findViewById(R.id.adImageLayout).getBackground();
        assertEquals(activity.getResources().getColor(R.color.blue), tint.getColor());
        // The mask is hidden once the reveal has played.
        assertEquals(View.GONE, activity.findViewById(R.id.adMask).getVisibility());
    }

    @Test
    public void proModeHasNoBanner() {
        // Set before building the activity so onCreate already runs in pro mode.
        MP3ditApplication.isPro = true;
        SongOrderActivity activity = Robolectric.buildActivity(SongOrderActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.adImageLayout).getVisibility());
    }
}
