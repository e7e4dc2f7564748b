/*
 * Handles activity-recognition results delivered as intents and turns the most probable detected
 * activity into one of three Bluetooth scan modes. When the mode changes, it reschedules a
 * repeating wakeup alarm that starts BleHeartbeat with that mode's interval and scan duration.
 * Vehicle, bicycle and on-foot results select eager, tilting selects normal, and only a run of
 * confident still results selects passive (sleep). The mode and still counter are static, so they
 * carry over between intents handled by separate service instances in the same process. The scan's
 * UUID filter is read from shared preferences named after BleManager's class.
 */
package com.torberen.proximity.ble.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.torberen.proximity.ble.BleManager;

import java.util.Arrays;
import java.util.HashSet;

public class ActivityMonitor extends IntentService {

    private static final int MODE_PASSIVE = 0;
    private static final int MODE_NORMAL = 1;
    private static final int MODE_EAGER = 2;
    private static final String TAG = ActivityMonitor.class.getSimpleName();

    /**
     * Counts STILL results and is reset to zero only when the sleep threshold is reached, so
     * results of other types in between do not clear it.
     */
    private static int stillCount = 0;
    /**
     * Starts at -1, matching no mode, so the first moving or tilting result always calls
     * changeMode.
     */
    private static int mode = -1;

    public ActivityMonitor() {
        // IntentService handles queued intents one at a time on a worker thread, so the static
        // fields are updated by one intent at a time.
        super("ActivityRecognitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored and leave mode and stillCount
        // unchanged.
        if (ActivityRecognitionResult.hasResult(intent)) {
            Log.i(TAG, "Analysing activity");
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            /*
             * Get the confidence % (probability)
             */
            int confidence = mostProbableActivity.getConfidence();

            int activityType = mostProbableActivity.getType();
            /*
             * types:
             * DetectedActivity.IN_VEHICLE
             * DetectedActivity.ON_BICYCLE
             * DetectedActivity.ON_FOOT
             * DetectedActivity.STILL
             * DetectedActivity.TILTING
             * DetectedActivity.UNKNOWN
             */
            String name = getNameFromType(activityType);

            // Each case calls changeMode only when the target mode differs from the current one,
            // so repeated results of the same kind do not reset the alarm.
            switch (activityType) {
                case DetectedActivity.IN_VEHICLE: {
                    if (mode != MODE_EAGER) {
                        Log.i(TAG, "eager");
                        mode = MODE_EAGER;
                        changeMode(BleManager.INTERVAL_EAGER, BleManager.DURATION_EAGER);
                    }
                    break;
                }
                case DetectedActivity.ON_BICYCLE: {
                    if (mode != MODE_EAGER) {
                        Log.i(TAG, "eager");
                        mode = MODE_EAGER;
                        changeMode(BleManager.INTERVAL_EAGER, BleManager.DURATION_EAGER);
                    }
                    break;
                }
                case DetectedActivity.ON_FOOT: {
                    if (mode != MODE_EAGER) {
                        Log.i(TAG, "eager");
                        mode = MODE_EAGER;
                        changeMode(BleManager.INTERVAL_EAGER, BleManager.DURATION_EAGER);
                    }
                    break;
                }
                case DetectedActivity.STILL: {
                    stillCount++;
                    // The confidence test is strictly greater than 60. For example, if the fifth
                    // STILL has confidence 50, the count stays at 5 and the next STILL with
                    // confidence 70 (count 6) switches to sleep. The count is cleared even if the
                    // mode is already passive.
                    if (stillCount >= 5 && confidence > 60) {
                        stillCount = 0;
                        if (mode != MODE_PASSIVE) {
                            Log.i(TAG, "sleep");
                            mode = MODE_PASSIVE;
                            changeMode(BleManager.INTERVAL_SLEEP, BleManager.DURATION_SLEEP);
                        }
                    }
                    break;
                }
                case DetectedActivity.TILTING: {
                    if (mode != MODE_NORMAL) {
                        Log.i(TAG, "normal");
                        mode = MODE_NORMAL;
                        changeMode(BleManager.INTERVAL_NORMAL, BleManager.DURATION_NORMAL);
                    }
                    break;
                }
                case DetectedActivity.UNKNOWN: {
                    // do nothing
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the heartbeat intent with the new duration, the app's package name and the stored
     * UUID filter, then replaces the repeating alarm that fires it.
     */
    private void changeMode(long interval, long duration) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, BleHeartbeat.class);
        intent.putExtra(BleManager.EXTRA_DURATION, duration);
        intent.putExtra(BleManager.EXTRA_REQUESTOR_PACKAGE, context.getPackageName());

        SharedPreferences sharedPreferences = context.getSharedPreferences(BleManager.class.getName(), Context.MODE_PRIVATE);
        String uuids = sharedPreferences.getString(BleManager.SHARED_PREFS_UUIDS, null);

        // With no stored UUIDs, the intent carries no EXTRA_UUIDS extra and BleHeartbeat then
        // accepts every device it parses.
        if (!TextUtils.isEmpty(uuids)) {
            // The stored value is comma-separated, so "a,b" becomes {"a", "b"}. Parts are not
            // trimmed, so "a, b" yields " b". The HashSet drops duplicate entries, and
            // BleHeartbeat reads the extra back as a HashSet.
            String[] uuidStrings = uuids.split(",");
            intent.putExtra(BleManager.EXTRA_UUIDS, new HashSet<String>(Arrays.asList(uuidStrings)));
        }

        // Request code 0 and the same target component let this PendingIntent match the one
        // already registered, and FLAG_UPDATE_CURRENT writes the new extras into it.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first drops the old repeating schedule so only the new interval remains.
        alarm.cancel(pendingIntent);

        // The first trigger time is now, so a scan starts at once after each mode change and then
        // repeats every interval milliseconds.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pendingIntent);
    }

    /**
     * Maps recognition types to lowercase labels, and any type not listed falls back to "unknown".
     */
    private String getNameFromType(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.UNKNOWN:
                return "unknown";
            case DetectedActivity.TILTING:
                return "tilting";
        }
        return "unknown";
    }
}
