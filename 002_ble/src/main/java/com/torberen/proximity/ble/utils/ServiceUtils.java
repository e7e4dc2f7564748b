/*
 * Checks through Google Play services whether those services are usable on the device, returning
 * true only for the SUCCESS result code.
 */
package com.torberen.proximity.ble.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class ServiceUtils {

    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            Log.d("Activity Recognition", "Google Play services is available.");
            return true;
        } else {
            // Every other result code gives false, with no log and no prompt to the user.
            return false;
        }
    }
}
