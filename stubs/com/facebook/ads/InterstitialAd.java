// Stand-in for Facebook Audience Network's InterstitialAd (com.facebook.ads). No ad network is
// reachable here, so loadAd always reports an error to the listener and nothing is ever shown.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // onError runs synchronously inside loadAd, while the real SDK reports load results later.
        if (listener != null) {
            listener.onError(this, new AdError("No ad network in this build (placement '" + placementId + "')"));
        }
    }

    /** Nothing was loaded, so nothing shows. */
    public boolean show() {
        return false;
    }
}
