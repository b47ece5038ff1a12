// Stand-in for the ad SDK (com.engine.turbo / com.anythink), which is not served: only the members
// that lib_turbo_ad's interstitial/ and reward/ use. It shows nothing and calls no network; see README.
package com.engine.turbo;

import android.app.Activity;

import com.engine.turbo.tn.MKInterstitialAd;
import com.engine.turbo.tn.MKRewardAd;

public final class TurboAd {
    private TurboAd() {
    }

    public static MKInterstitialAd createInterstitialAd(Activity activity, String placementId) {
        return new MKInterstitialAd(placementId);
    }

    public static MKRewardAd createRewardAd(Activity activity, String placementId, String userId, String extra) {
        return new MKRewardAd(placementId);
    }
}
