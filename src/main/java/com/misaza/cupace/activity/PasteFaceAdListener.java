/*
 * Ad callback held by a PasteFaceNewActivity that reads the activity's interstitialAd field on
 * every close, so that field must be set before any ad can close.
 */
package com.misaza.cupace.activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

class PasteFaceAdListener extends AdListener {
    final PasteFaceNewActivity activity;

    PasteFaceAdListener(PasteFaceNewActivity activity) {
        this.activity = activity;
    }

    /**
     * Requests a new interstitial when one closes, so an ad is loaded for the next showing.
     */
    @Override
    public void onAdClosed() {
        activity.interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
