// Stands in for Google Play services (see README): only what 002_ble calls.
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * An activity the device is taken to be in, with the confidence of it (0-100)
 */
public class DetectedActivity implements Serializable {

    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;

    /**
     * The real class is Parcelable; this stub is Serializable instead.
     */
    private final int type;

    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}
