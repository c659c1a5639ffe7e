package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request, which is not rebuilt here: a plain value.
 */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
