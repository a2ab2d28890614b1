package com.EvdaDor.Material.SongReorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.EvdaDor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongOrderActivityTest {

    private static SongOrderActivity start() {
        Intent intent = new Intent()
                .putStringArrayListExtra("songNamesList", new ArrayList<>(Arrays.asList("One", "Two", "Three")))
                .putStringArrayListExtra("songNumbersList", new ArrayList<>(Arrays.asList("1", "2", "3")))
                .putStringArrayListExtra("songFileDir", new ArrayList<>(Arrays.asList("/m/one.mp3", "/m/two.mp3", "/m/three.mp3")));
        SongOrderActivity activity = Robolectric.buildActivity(SongOrderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void touch(View view, long downTime, int action, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingFirstRowBelowSecondAndConfirmingReturnsNewOrder() {
        SongOrderActivity activity = start();
        DynamicListView list = (DynamicListView) activity.findViewById(R.id.listView);
        assertEquals(3, list.getChildCount());
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);

        long downTime = SystemClock.uptimeMillis();
        touch(list, downTime, MotionEvent.ACTION_DOWN, (first.getTop() + first.getBottom()) / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(list, downTime, MotionEvent.ACTION_MOVE, second.getTop() + second.getHeight() * 0.75f);
        shadowOf(Looper.getMainLooper()).idle();
        touch(list, downTime, MotionEvent.ACTION_UP, second.getTop() + second.getHeight() * 0.75f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("/m/two.mp3", "/m/one.mp3", "/m/three.mp3"), list.mSongList);
        assertEquals("/m/two.mp3", list.getAdapter().getItem(0));

        ((View) ReflectionHelpers.getField(activity, "floatingActionButton")).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList("/m/two.mp3", "/m/one.mp3", "/m/three.mp3"),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("songListOrdered"));
    }

    @Test
    public void backReturnsCanceled() {
        SongOrderActivity activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Song Order was not confirmed.", ShadowToast.getTextOfLatestToast());
    }
}
