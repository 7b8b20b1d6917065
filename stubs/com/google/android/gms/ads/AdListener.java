/*
 * Stand-in for the ad service's AdListener (an ad service is not rebuilt here): only the callback
 * the app overrides. No ad is ever served, so nothing calls it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
