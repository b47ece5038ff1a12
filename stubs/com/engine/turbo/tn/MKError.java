// Stand-in for the ad SDK (com.engine.turbo / com.anythink), which is not served: only the members
// that lib_turbo_ad's interstitial/ and reward/ use. It shows nothing and calls no network; see README.
package com.engine.turbo.tn;

public class MKError {
    private final int errorCode;
    private final String message;

    public MKError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MKError{errorCode=" + errorCode + ", message=" + message + "}";
    }
}
