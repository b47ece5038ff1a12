// Stand-in for the ad SDK (com.engine.turbo / com.anythink), which is not served: only the members
// that lib_turbo_ad's interstitial/ and reward/ use. It shows nothing and calls no network; see README.
package com.engine.turbo.tn;

import android.app.Activity;

/**
 * What an interstitial reports; each callback does nothing unless overridden.
 */
public abstract class InterstitialAdListener {
    /**
     * Takes the ad and its activity as the SDK's listener does; this stand-in needs neither.
     */
    public InterstitialAdListener(MKInterstitialAd interstitialAd, Activity activity) {
    }

    public void onInterstitialAdLoad(String placementId) {
    }

    public void onInterstitialAdShow(MKAdInfo mkAdInfo) {
    }

    public void onInterstitialAdEnd(MKAdInfo mkAdInfo) {
    }

    public void onInterstitialAdPlay(MKAdInfo mkAdInfo) {
    }

    public void onInterstitialAdClick(MKAdInfo mkAdInfo) {
    }

    public void onInterstitialAdError(MKError mkError, String placementId) {
    }

    public void onInterstitialAdLoadFail(MKError mkError, String placementId) {
    }

    public void onInterstitialAdDismiss(MKAdInfo adInfo) {
    }
}
