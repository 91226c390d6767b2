// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common). Play
// services and Drive sign-in are not served or rebuilt here; this only lets the app's code run.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Without Play services nothing can resolve a failure. */
    public boolean hasResolution() {
        return false;
    }

    /**
     * Throws on every call, while the real method throws only when a resolution intent fails.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution for error " + errorCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + (errorCode == SERVICE_MISSING ? "SERVICE_MISSING" : errorCode) + ", resolution=null}";
    }
}
