// Stand-in for the ad SDK's interstitial (no ad service is reached): every request is filled at
// once, and a shown ad is closed at once, as nobody is there to look at it. What it does is logged
// under the tag "Ads".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The SDK loads asynchronously, reports onAdLoaded and throws without an ad unit id; this does
     * none of these.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
        Log.i("Ads", "interstitial loaded for " + adUnitId);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows a loaded ad once; it is then no longer loaded, and the listener hears it closed. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Log.i("Ads", "interstitial shown for " + adUnitId);
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
