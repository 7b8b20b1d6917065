/*
 * Stand-in for the ad service's banner AdView (an ad service is not rebuilt here): an empty view
 * that keeps its listener and serves no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * This stub extends a plain View, unlike the real AdView, which is a ViewGroup.
 */
public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** With no ad served, the banner takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /** No ad is served here, so a request loads nothing. */
    public void loadAd(AdRequest request) {
    }
}
