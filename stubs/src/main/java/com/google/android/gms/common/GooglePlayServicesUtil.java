// Stands in for Google Play services (see README): only what 002_ble calls.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {

    /**
     * The package that Google Play services is installed as
     */
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    /**
     * @return {@link ConnectionResult#SUCCESS} when Google Play services is installed on the
     * device, else {@link ConnectionResult#SERVICE_MISSING}
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only installation is checked; the real method also reports outdated, disabled or
            // invalid installs.
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
