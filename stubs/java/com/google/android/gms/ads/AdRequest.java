// Stand-in for Google Mobile Ads' AdRequest (an ad service, not rebuilt here): the request AdView.loadAd takes.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
