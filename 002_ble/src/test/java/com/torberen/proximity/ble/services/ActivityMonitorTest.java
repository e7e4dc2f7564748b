/*
 * Drives ActivityMonitor through a run of detected activities and checks, after each, the single
 * heartbeat alarm it leaves as an interval and duration pair, with the filter carried in the
 * intent as a set. On foot gives 60000 and 5000 ms, tilting 75000 and 8000, which four STILL
 * results at 90 keep; a fifth STILL at 61 gives 300000 and 10000, which UNKNOWN then keeps. The
 * first heartbeat is also run to check its broadcasts.
 */
package com.torberen.proximity.ble.services;

import static com.torberen.proximity.ble.BleManagerTest.UUID_A;
import static com.torberen.proximity.ble.BleManagerTest.heartbeatAlarm;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.torberen.proximity.ble.BleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * ActivityMonitor keeps its mode and count of still results in static fields. Only this test runs
 * it, and it starts with a moving activity and leaves the count at zero, so it holds when run again.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMonitorTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Built once per test instance; every update is handed to it directly.
     */
    private final ActivityMonitor monitor = Robolectric.buildService(ActivityMonitor.class).create().get();

    /**
     * The phone detects an activity, and ActivityMonitor is run with the update
     */
    private void detect(int type, int confidence) throws PendingIntent.CanceledException {
        ActivityRecognitionClient.detectActivity(context, new DetectedActivity(type, confidence));
        // The update is taken from the started services and handled synchronously on the test
        // thread.
        monitor.onHandleIntent(shadowOf(context).getNextStartedService());
    }

    @Test
    public void activityReschedulesTheHeartbeat() throws Exception {
        BleManager.getInstance().uuids(context, UUID_A);
        // Updates are aimed at ActivityMonitor through this PendingIntent, which is how detect
        // finds them among started services.
        PendingIntent updates = PendingIntent.getService(context, 0, new Intent(context, ActivityMonitor.class), PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityRecognitionClient client = new ActivityRecognitionClient(context, null, null);
        client.requestActivityUpdates(BleManager.DETECTION_INTERVAL_MILLISECONDS, updates);
        try {
            detect(DetectedActivity.ON_FOOT, 90);
            // The alarm intent carries the filter as a Set under EXTRA_UUIDS.
            Intent heartbeat = heartbeatAlarm(context, 60000, 5000);
            assertEquals(Collections.singleton(UUID_A), heartbeat.getSerializableExtra(BleManager.EXTRA_UUIDS));
            // no alarm was set before, so the heartbeat has only ActivityMonitor's extras
            BleHeartbeatTest.assertBroadcasts(context.getPackageName(), BleHeartbeatTest.runHeartbeat(context, heartbeat));

            detect(DetectedActivity.TILTING, 90);
            heartbeatAlarm(context, 75000, 8000);
            for (int i = 0; i < 4; i++) {
                // Confident STILL results leave the alarm unchanged.
                detect(DetectedActivity.STILL, 90);
                heartbeatAlarm(context, 75000, 8000);
            }
            // The fifth STILL in a row, at confidence 61, moves to the longest interval and
            // duration.
            detect(DetectedActivity.STILL, 61);
            heartbeatAlarm(context, 300000, 10000);
            // UNKNOWN leaves the last schedule in place.
            detect(DetectedActivity.UNKNOWN, 90);
            heartbeatAlarm(context, 300000, 10000);
        } finally {
            // Removing the updates and emptying the filter keep later tests from getting
            // ActivityMonitor starts or a leftover filter.
            client.removeActivityUpdates(updates);
            BleManager.getInstance().uuids(context, "");
        }
    }
}
