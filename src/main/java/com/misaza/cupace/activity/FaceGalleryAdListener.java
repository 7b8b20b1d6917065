/*
 * Requests a fresh interstitial whenever the gallery's current one is closed, so another is
 * loading for the next grid click.
 */
package com.misaza.cupace.activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

class FaceGalleryAdListener extends AdListener {
    final FaceGalleryActivity activity;
    FaceGalleryAdListener(FaceGalleryActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onAdClosed() {
        activity.
                interstitialAd.
                loadAd(new AdRequest.
                        Builder().
                        build());
    }
}
