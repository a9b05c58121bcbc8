package com.google.android.gms.ads;

/** Stand-in for the mobile ads SDK's ad request (an ad service, not rebuilt). */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
