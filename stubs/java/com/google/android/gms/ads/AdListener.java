// Stand-in for Google Mobile Ads' AdListener (an ad service, not rebuilt here): the callback AdView calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
