package com.google.android.gms.ads.initialization;

/** Stand-in for the mobile ads SDK's initialisation result (an ad service, not rebuilt). */
public class InitializationStatus {
}
