// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common): its
// error dialog is a plain dialog saying that Google Play services is missing.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * requestCode is ignored and the dialog launches nothing, unlike the real install or update
     * dialog.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services is missing on this device (error " + errorCode + "), so Drive cannot connect.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
