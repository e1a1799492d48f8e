// Stand-in for the ad SDK's banner view (no ad service is reached): an empty view that keeps the
// request it was given and logs it under the tag "Ads".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the SDK, skips the size and unit-id check.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
        Log.i("Ads", "banner requested");
    }
}
