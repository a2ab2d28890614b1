/*
 * Reacts to a loaded banner ad by animating a mask view over the ad with a circular reveal, then
 * colouring the ad container. On Lollipop and later it uses the platform ViewAnimationUtils, and
 * below that the io.codetail backport. animateAd(true) shrinks the mask away and hides it.
 * animateAd(false) makes it visible, grows it, and then calls animateAd(true), so a hidden mask is
 * first revealed and then collapsed.
 */
package com.EvdaDor.Material;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.DecelerateInterpolator;

import com.EvdaDor.R;
import com.google.android.gms.ads.AdListener;

import io.codetail.animation.SupportAnimator;

public class BannerAdListener extends AdListener {

    /**
     * Holds a resolved colour value, not a resource id: the one-argument constructor passes
     * getColor's result, and onAdLoaded hands it to setBackgroundColor.
     */
    public int resultColorID;
    private final View rootView;

    public BannerAdListener(View rootView, int resultColorID) {
        this.rootView = rootView;
        this.resultColorID = resultColorID;
    }

    public BannerAdListener(View rootView) {
        this(rootView, rootView.getResources().getColor(R.color.blue));
    }

    /**
     * The circle is centred on the mask's bounds and its radius is the mask's width. For a 320x50
     * mask the centre is (160, 25), and radius 320 goes beyond the farthest corner, which is about
     * 162 away, so the circle covers the whole view.
     */
    public void animateAd(boolean showAd){

        // get the center for the clipping circle
        final View adMaskOver = rootView.findViewById(R.id.adMask);
        int adMaskOvercx = (adMaskOver.getLeft() + adMaskOver.getRight()) / 2;
        int adMaskOvercy = (adMaskOver.getTop() + adMaskOver.getBottom()) / 2;

        int initialRadius = adMaskOver.getWidth();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Animator adMaskOverAnimOut;
            // The platform reveal animator requires an attached view, so on Lollipop and later
            // nothing animates until the mask is attached.
            if(adMaskOver.isAttachedToWindow()){
                if(showAd){
                    adMaskOverAnimOut =
                            ViewAnimationUtils.createCircularReveal(adMaskOver,
                                    adMaskOvercx, adMaskOvercy, initialRadius, 0);
                    adMaskOverAnimOut.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // hide the mask once the animation ends
                            adMaskOver.setVisibility(View.GONE);
                        }
                    });
                }
                else{
                    // make the view visible and start the animation
                    adMaskOver.setVisibility(View.VISIBLE);
                    adMaskOverAnimOut =
                            ViewAnimationUtils.createCircularReveal(adMaskOver,
                                    adMaskOvercx, adMaskOvercy, 0, initialRadius);

                    adMaskOverAnimOut.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Show ad again
                            adMaskOver.setVisibility(View.VISIBLE);
                            // Chains straight into the collapse, so the reveal only briefly shows
                            // the mask before the ad is exposed.
                            animateAd(true);
                        }
                    });
                }
                // Both branches use the same 400 ms decelerating timing.
                adMaskOverAnimOut.setDuration(400)
                        .setInterpolator(new DecelerateInterpolator());
                adMaskOverAnimOut.start();
            }
        }
        //PRE-LOLLIPOP
        else{
            // Same two animations as above, built with the backport and without the attachment
            // check.
            SupportAnimator adMaskOverAnimOut;
            if(showAd){
                adMaskOverAnimOut =
                        io.codetail.animation.ViewAnimationUtils.createCircularReveal(adMaskOver,
                                adMaskOvercx, adMaskOvercy, initialRadius, 0);
                adMaskOverAnimOut.addListener(new SupportAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart() {

                    }

                    @Override
                    public void onAnimationEnd() {
                        // hide the mask once the animation ends
                        adMaskOver.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel() {

                    }

                    @Override
                    public void onAnimationRepeat() {

                    }
                });
            }
            else{
                // make the view visible and start the animation
                adMaskOver.setVisibility(View.VISIBLE);
                adMaskOverAnimOut =
                        io.codetail.animation.ViewAnimationUtils.createCircularReveal(adMaskOver,
                                adMaskOvercx, adMaskOvercy, 0, initialRadius);

                adMaskOverAnimOut.addListener(new SupportAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart() {

                    }

                    @Override
                    public void onAnimationEnd() {
                        // Show ad again
                        adMaskOver.setVisibility(View.VISIBLE);
                        animateAd(true);
                    }

                    @Override
                    public void onAnimationCancel() {

                    }

                    @Override
                    public void onAnimationRepeat() {

                    }
                });
            }
            adMaskOverAnimOut.setDuration(400);
            adMaskOverAnimOut.setInterpolator(new DecelerateInterpolator());
            adMaskOverAnimOut.start();
        }
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();

        // If the mask is hidden, reveal it first; otherwise hide it
        View adMaskOver = rootView.findViewById(R.id.adMask);
        if(adMaskOver.getVisibility() == View.GONE)
            animateAd(false);
        else
            animateAd(true);
        // The colour is applied as the animation starts, not when it ends.
        rootView.findViewById(R.id.adImageLayout).setBackgroundColor(resultColorID);
    }
}
