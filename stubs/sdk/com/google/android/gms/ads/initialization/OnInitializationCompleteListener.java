package com.google.android.gms.ads.initialization;

/** Stand-in for the mobile ads SDK's initialisation callback (an ad service, not rebuilt). */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
