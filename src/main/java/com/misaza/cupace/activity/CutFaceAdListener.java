/*
 * Asks for a new banner on the cut screen's adView each time the current ad is closed.
 */
package com.misaza.cupace.activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

class CutFaceAdListener extends AdListener {
    final CutFaceActivity activity;
    CutFaceAdListener(CutFaceActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onAdClosed() {
        activity.adView.loadAd(
                new AdRequest.
                        Builder().
                        build());
    }
}
