// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api). Without
// Play services a connection attempt fails with SERVICE_MISSING and no resolution, reported to
// the failure listener on the main thread, as the real client reports it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
        }

        /**
         * addApi, addScope, addConnectionCallbacks and setAccountName ignore their arguments here,
         * so onConnected is never called.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(failedListener);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OnConnectionFailedListener failedListener;
    private boolean connecting;

    private GoogleApiClient(OnConnectionFailedListener failedListener) {
        this.failedListener = failedListener;
    }

    /** A second call while one attempt is under way is ignored. */
    public void connect() {
        if (connecting) return;
        connecting = true;
        // The failure is posted rather than called directly, so it arrives after connect returns,
        // and disconnect can cancel it and clear connecting.
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                if (failedListener != null) {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            }
        });
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        connecting = false;
    }

    public boolean isConnected() {
        return false;
    }
}
