// Stand-in for the ad SDK's AdListener (the SDK is not served here): only what Weather overrides.
package com.google.android.gms.ads;

/**
 * Told when an interstitial that was shown is closed.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
