package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the mobile ads SDK's banner (an ad service, not rebuilt): a plain view usable from
 * a layout; loading an ad counts as an impression.
 */
public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Calls onAdImpression at once; the real SDK loads asynchronously first.
     */
    public void loadAd(AdRequest adRequest) {
        if (adListener != null) {
            adListener.onAdImpression();
        }
    }
}
