package com.EvdaDor.Material.MusicSearch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;

import com.EvdaDor.Material.BannerAdListener;
import com.EvdaDor.Material.FloatingActionButton;
import com.EvdaDor.Material.MP3ditApplication;
import com.EvdaDor.Material.MainFragmentActivity;
import com.EvdaDor.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Base for the music search list fragments. Once the view exists, it registers itself as the
 * activity's fragmentList and replaces the activity's floating action button (FAB).
 */
public abstract class FragmentList extends Fragment{


    /**
     * Registers this fragment with the activity and sets up the floating action button and the ads.
     */
    protected void onCreateSetup(View rootView) {
        ((MainFragmentActivity) getActivity()).fragmentList = this;

            /*Setup the floating action button*/
        ((MainFragmentActivity) getActivity()).floatingActionButton =
                new FloatingActionButton.Builder(getActivity())
                        .withDrawable(getResources().getDrawable(R.drawable.ic_action_edit))
                        .withButtonColor(getResources().getColor(R.color.highlight))
                        .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                        .withMargins(0, 0, 8, MP3ditApplication.isPro? 16 : 64)
                        .create();
        ((MainFragmentActivity) getActivity()).floatingActionButton.hideFloatingActionButton();

            ((MainFragmentActivity) getActivity()).floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Only react while the FAB is visible
                    if (!((MainFragmentActivity) getActivity()).floatingActionButton.isHidden()) {
                        // The button still receives clicks while hidden, so edit is reached only
                        // when it is visible.
                        onClickEdit();
                    }
                }
            });


        //Handle ads
        if (MP3ditApplication.isPro)
            getActivity().findViewById(R.id.adImageLayout).setVisibility(View.GONE);
        else {
            // mAdView is assigned only when not pro, so onDestroyView must check isPro the same
            // way before using it.
            mAdView = (AdView) rootView.findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);
            mAdView.setAdListener(new BannerAdListener(rootView));
            // Create an ad request. Check logcat output for the hashed device ID to
            // get test ads on a physical device.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("E7C452F0C29E764D328BFC92C53260B9")
                    .addTestDevice(getString(R.string.test_device_amanda))
                    .addTestDevice(getString(R.string.test_device))
                    .addTestDevice(getString(R.string.test_device_S2))
                    .addTestDevice("A3BAD2B6023E7527BC2CA0C3371CD577")
                    .addTestDevice(getString(R.string.test_device_G3))
                    .addTestDevice(getString(R.string.test_device_mutasem))
                    .build();

            // Start loading the ad.
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Stays null when MP3ditApplication.isPro is true.
     */
    AdView mAdView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists because setup looks up the ad view in this root and the FAB
        // needs the activity.
        onCreateSetup(view);

    }

    /**
     * Any type of filtering.
     */
    public abstract void filter(String string);

    /**
     * Whether the list has no items.
     */
    public abstract boolean isListEmpty();

    /**
     * What to do when the pencil is clicked.
     */
    protected abstract void onClickEdit();

    @Override
    public void onDestroyView() {
        // The listener is cleared only when not pro, the only case in which mAdView was assigned.
        super.onDestroyView();
        /*Prevent from callback from ad view being called on no view*/
        if (!MP3ditApplication.isPro)
            mAdView.setAdListener(null);
    }
}
