/*
 * Stand-in for the ad service's InterstitialAd (an ad service is not rebuilt here): it keeps its
 * listener, serves no ad and so is never loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** No ad is served here, so a request loads nothing. */
    public void loadAd(AdRequest request) {
    }

    /**
     * This stub always returns false, whereas the real ad returns true once an ad loads.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
