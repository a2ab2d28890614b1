/*
 * Lets the user reorder songs in a drag list and returns the new order to the caller. onCreate
 * reads names, numbers and file paths from the intent extras, binds the file paths to a
 * DynamicListView through StableArrayAdapter, and adds a floating button that returns the list
 * under "songListOrdered" with RESULT_OK. Pressing back leaves without that result and shows a
 * toast. Banner ads load only when the app is not the pro build, and onDestroy detaches their
 * listener under the same check.
 */
package com.EvdaDor.Material.SongReorder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Toast;

import com.EvdaDor.Material.BannerAdListener;
import com.EvdaDor.Material.FloatingActionButton;
import com.EvdaDor.Material.MP3ditApplication;
import com.EvdaDor.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class SongOrderActivity extends AppCompatActivity {
    BannerAdListener bannerAdListener = null;
    private AdView mAdView;
    private FloatingActionButton floatingActionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.song_order);

        ArrayList<String> songNamesList = new ArrayList<>();
        ArrayList<String> songNumbersList = new ArrayList<>();
        ArrayList<String> songFileDirsList = new ArrayList<>();
        // Any extra that is missing leaves its list empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("songNamesList")) {
                songNamesList = extras.getStringArrayList("songNamesList");
            }
            if (extras.containsKey("songNumbersList")) {
                songNumbersList = extras.getStringArrayList("songNumbersList");
            }
            if (extras.containsKey("songFileDir")) {
                songFileDirsList = extras.getStringArrayList("songFileDir");
            }
        }

        // songNumbersList and songFileDirsList must each hold at least as many entries as
        // songNamesList, or get throws.
        for (int i = 0; i < songNamesList.size(); i++) {
            SongOrderHolder song = new SongOrderHolder();
            song.songFileDir = songFileDirsList.get(i);
            song.song = songNamesList.get(i);
            song.currentNumber = songNumbersList.get(i);
        }

        final DynamicListView listView = (DynamicListView) findViewById(R.id.listView);

        final StableArrayAdapter adapter = new StableArrayAdapter(this, R.layout.song_order_item, songFileDirsList, listView);
        // The list view and the adapter share the same path list, so rows dragged in the view are
        // the entries returned as the order.
        listView.setSongList(songFileDirsList);
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        floatingActionButton = new FloatingActionButton.Builder(this)
                .withDrawable(getResources().getDrawable(R.drawable.ic_action_edit))
                .withButtonColor(getResources().getColor(R.color.highlight))
                .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .withMargins(0, 0, 8, MP3ditApplication.isPro ? 16 : 64)
                .create();
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list view's current song list is returned as the confirmed order.
                ArrayList<String> songListOrdered = listView.mSongList;
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                intent.putStringArrayListExtra("songListOrdered", songListOrdered);
                finish();
            }
        });

        final Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolbar);
        setSupportActionBar(toolbar);

        // In the pro build the ad area is hidden and mAdView is never assigned.
        if (MP3ditApplication.isPro) {
            findViewById(R.id.adImageLayout).setVisibility(View.GONE);
        } else {
            mAdView = (AdView) findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);
            bannerAdListener = new BannerAdListener(findViewById(R.id.rootView));
            mAdView.setAdListener(bannerAdListener);
            // Requests to these test devices receive test ads instead of live ones.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("E78D4ED6DA97BC237917F2B67A8D5C4B")
                    .addTestDevice(getString(R.string.test_device_amanda))
                    .addTestDevice(getString(R.string.test_device_mutasem))
                    .addTestDevice(getString(R.string.test_device))
                    .addTestDevice(getString(R.string.test_device_S2))
                    .addTestDevice("A3CFBA05E980DE5C7C1649C4DF461731")
                    .addTestDevice(getString(R.string.test_device_G3))
                    .build();
            mAdView.loadAd(adRequest);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        Toast.makeText(this, "Song Order was not confirmed.", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Returns early because mAdView is only set when ads were loaded.
        if (MP3ditApplication.isPro) return;
        mAdView.setAdListener(null);
    }
}
