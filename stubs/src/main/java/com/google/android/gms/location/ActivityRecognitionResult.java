// Stands in for Google Play services (see README): only what 002_ble calls.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

/**
 * The result of activity detection, carried as an Intent extra
 */
public class ActivityRecognitionResult implements Serializable {

    /**
     * The extra that holds the result
     */
    private static final String EXTRA_RESULT = ActivityRecognitionResult.class.getName();

    private final DetectedActivity mostProbableActivity;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_RESULT);
    }

    /**
     * @return the result, or null when the intent holds none
     */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        // The result is Serializable here; the real one is Parcelable and also holds the other
        // probable activities and times.
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    /**
     * Puts this result in an intent
     */
    Intent toIntent() {
        return new Intent().putExtra(EXTRA_RESULT, this);
    }
}
