// Stand-in for Facebook Audience Network's Ad (com.facebook.ads). The ad SDK is not served by the
// registries here and an ad network is not rebuilt: this only lets the app's own code run.
package com.facebook.ads;

/**
 * Declares no methods, unlike the real Ad.
 */
public interface Ad {
}
