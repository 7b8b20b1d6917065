package com.misaza.cupace.activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

class PasteFaceNewActivity$1 extends AdListener {
    final PasteFaceNewActivity this$0;

    PasteFaceNewActivity$1(PasteFaceNewActivity pasteFaceNewActivity) {
        this$0 = pasteFaceNewActivity;
    }

    /**
     * Requests a new interstitial when one closes, so an ad is loaded for the next showing.
     */
    @Override
    public void onAdClosed() {
        this$0.interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
