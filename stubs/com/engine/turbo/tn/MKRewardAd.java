// Stand-in for the ad SDK (com.engine.turbo / com.anythink), which is not served: only the members
// that lib_turbo_ad's interstitial/ and reward/ use. It shows nothing and calls no network; see README.
package com.engine.turbo.tn;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;
import com.anythink.rewardvideo.api.ATRewardVideoListener;

/**
 * Every load is served: on the main thread it reports loaded and is ready; show reports play
 * start, play end, reward, then close.
 */
public class MKRewardAd {
    private final String placementId;
    private ATRewardVideoListener adListener;
    private boolean adReady;

    public MKRewardAd(String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener adListener) {
        this.adListener = adListener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            adReady = true;
            if (adListener != null) {
                adListener.onRewardedVideoAdLoaded();
            }
        });
    }

    public boolean isAdReady() {
        return adReady;
    }

    public void show(Activity activity) {
        if (!adReady || adListener == null) {
            return;
        }
        adReady = false;
        ATAdInfo info = new ATAdInfo();
        adListener.onRewardedVideoAdPlayStart(info);
        adListener.onRewardedVideoAdPlayEnd(info);
        adListener.onReward(info);
        adListener.onRewardedVideoAdClosed(info);
    }
}
