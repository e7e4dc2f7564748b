// Stands in for Google Play services (see README): only what 002_ble calls.
package com.google.android.gms.common;

/**
 * The outcome of a connection to Google Play services
 */
public class ConnectionResult {

    /**
     * Connected
     */
    public static final int SUCCESS = 0;

    /**
     * Google Play services is not installed on the device
     */
    public static final int SERVICE_MISSING = 1;
}
