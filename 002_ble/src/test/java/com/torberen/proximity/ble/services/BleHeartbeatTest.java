/*
 * Checks that the alarm startScanning schedules leads to the right broadcasts: the alarm's intent
 * is run through BleHeartbeat while beacons B and A advertise, and only A may be reported.
 * runHeartbeat and assertBroadcasts are shared with ActivityMonitorTest. Actions are a package
 * name plus the FOUND or FINISH suffix, and the package is the app's own unless startScanning is
 * given another.
 */
package com.torberen.proximity.ble.services;

import static com.torberen.proximity.ble.BleManagerTest.UUID_A;
import static com.torberen.proximity.ble.BleManagerTest.UUID_B;
import static com.torberen.proximity.ble.BleManagerTest.advertise;
import static com.torberen.proximity.ble.BleManagerTest.beacon;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.torberen.proximity.ble.BleData;
import com.torberen.proximity.ble.BleManager;
import com.torberen.proximity.ble.BleManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleHeartbeatTest {

    /**
     * Runs BleHeartbeat with the intent while beacons A and B advertise, until its scan ends
     *
     * @return the broadcasts it sent
     */
    public static List<Intent> runHeartbeat(Application context, Intent intent) {
        // Bluetooth is turned on here, so the helper also works for callers that did not do it.
        BluetoothAdapter adapter = BleManagerTest.bluetoothOn(context);
        // Broadcasts from earlier runs are cleared so the returned list holds only this run's.
        shadowOf(context).clearBroadcastIntents();
        BleHeartbeat heartbeat = Robolectric.buildService(BleHeartbeat.class, intent).create().get();
        // Called directly, so the scan is registered before the advertisements below.
        heartbeat.onHandleIntent(intent);
        advertise(adapter, beacon(UUID_B, 1, 2), -60);
        advertise(adapter, beacon(UUID_A, 1, 2), -60);
        // Idles for the intent's own duration so the scan ends and FINISH is sent.
        ShadowLooper.idleMainLooper(intent.getLongExtra(BleManager.EXTRA_DURATION, 0), TimeUnit.MILLISECONDS);
        return shadowOf(context).getBroadcastIntents();
    }

    /**
     * Checks a FOUND broadcast of beacon A, then a FINISH one, under the package
     */
    public static void assertBroadcasts(String packageName, List<Intent> broadcasts) {
        // Exactly one FOUND for A and one FINISH holding one result, in that order.
        assertEquals(2, broadcasts.size());
        assertEquals(packageName + BleManager.BROADCAST_FOUND_SUFFIX, broadcasts.get(0).getAction());
        assertEquals(UUID_A, ((BleData) broadcasts.get(0).getSerializableExtra(BleManager.EXTRA_BLE_DATA)).uuid);
        assertEquals(packageName + BleManager.BROADCAST_FINISH_SUFFIX, broadcasts.get(1).getAction());
        assertEquals(1, ((List<?>) broadcasts.get(1).getSerializableExtra(BleManager.EXTRA_BLE_DATA)).size());
    }

    @Test
    public void heartbeatAlarmScansAndBroadcasts() {
        Application context = RuntimeEnvironment.getApplication();
        BleManagerTest.bluetoothOn(context);
        BleManager.getInstance().uuids(context, UUID_A);
        try {
            BleManager.getInstance().startScanning(context, BleManager.SCAN_MODE_NORMAL);
            Intent intent = BleManagerTest.heartbeatAlarm(context, BleManager.INTERVAL_NORMAL, BleManager.DURATION_NORMAL);
            assertBroadcasts(context.getPackageName(), runHeartbeat(context, intent));

            // A second startScanning replaces the first alarm, since heartbeatAlarm finds only
            // one, and the package given becomes the prefix of the broadcast actions.
            BleManager.getInstance().startScanning(context, 90000, 3000, "com.example.override");
            intent = BleManagerTest.heartbeatAlarm(context, 90000, 3000);
            assertBroadcasts("com.example.override", runHeartbeat(context, intent));
        } finally {
            // Empties the filter even on failure, since the singleton keeps it for later tests.
            BleManager.getInstance().uuids(context, "");
        }
    }
}
