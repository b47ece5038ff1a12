// Stand-in for the ad SDK (com.engine.turbo / com.anythink), which is not served: only the members
// that lib_turbo_ad's interstitial/ and reward/ use. It shows nothing and calls no network; see README.
package com.anythink.core.api;

/**
 * Empty here, unlike the SDK's ATAdInfo, which carries the ad's details.
 */
public class ATAdInfo {
}
