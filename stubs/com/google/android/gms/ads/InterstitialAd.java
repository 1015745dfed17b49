// Stand-in for the ad service's interstitial ad, which is not served here. No ad is ever had:
// loadAd tells the listener at once that the load failed, isLoaded() is false and show() does
// nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(new LoadAdError(3, "No ad service in this build (" + adUnitId + ")"));
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
