package com.google.android.gms.ads;

/** Stand-in for the mobile ads SDK's ad callbacks (an ad service, not rebuilt). */
public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdImpression() {
    }

    public void onAdOpened() {
    }
}
