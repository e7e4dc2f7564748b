// Stands in for Google Play services (see README): only what 002_ble calls.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * A client that connects to Google Play services
 */
public interface GooglePlayServicesClient {

    void connect();

    void disconnect();

    boolean isConnected();

    /**
     * Told when the connection is made or ended
     */
    interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    /**
     * Told when the connection can't be made
     */
    interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }
}
