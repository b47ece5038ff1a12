// Stand-in for the ad SDK (com.engine.turbo / com.anythink), which is not served: only the members
// that lib_turbo_ad's interstitial/ and reward/ use. It shows nothing and calls no network; see README.
package com.engine.turbo;

import android.util.Log;

public final class TurboLog {
    private static final String TAG = "TurboAd";

    private TurboLog() {
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
