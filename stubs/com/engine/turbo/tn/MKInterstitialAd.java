// Stand-in for the ad SDK (com.engine.turbo / com.anythink), which is not served: only the members
// that lib_turbo_ad's interstitial/ and reward/ use. It shows nothing and calls no network; see README.
package com.engine.turbo.tn;

import android.os.Handler;
import android.os.Looper;

/**
 * Every load is served: on the main thread it reports loaded, then shows the ad, which reports
 * show and then dismiss.
 */
public class MKInterstitialAd {
    private final String placementId;
    private InterstitialAdListener adListener;

    public MKInterstitialAd(String placementId) {
        this.placementId = placementId;
    }

    public InterstitialAdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener == null) {
                return;
            }
            adListener.onInterstitialAdLoad(placementId);
            MKAdInfo info = new MKAdInfo(placementId);
            adListener.onInterstitialAdShow(info);
            adListener.onInterstitialAdDismiss(info);
        });
    }
}
