/*
 * Follows one heartbeat from start to broadcast: startScanning in eager mode is let start its
 * BleHeartbeat service, the captured intent is checked and then run by hand while beacons B and A
 * advertise, and the main looper is advanced through the scan's duration. The run must broadcast a
 * FOUND intent for A and then a FINISH intent holding one result, both with actions prefixed by
 * the app's package.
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

    @Test
    public void heartbeatScansAndBroadcastsUnderAppPackage() throws InterruptedException {
        Application context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BleManagerTest.bluetoothOn(context);
        BleManager.getInstance().uuids(context, UUID_A);
        BleManager.getInstance().startScanning(context, BleManager.SCAN_MODE_EAGER);
        Intent intent = BleManagerTest.nextStartedService(context);
        // Stopping and emptying the filter right after capture keep the thread from starting more
        // and leave the singleton clean; B is still dropped later, so the filter set before
        // startScanning reaches this run.
        BleManager.getInstance().stopScanning(context);
        BleManager.getInstance().uuids(context, "");
        assertEquals(BleHeartbeat.class.getName(), intent.getComponent().getClassName());
        // The duration travels as a long extra; 0 is only the default for a missing extra.
        assertEquals(BleManager.DURATION_EAGER, intent.getLongExtra(BleManager.EXTRA_DURATION, 0));

        BleHeartbeat heartbeat = Robolectric.buildService(BleHeartbeat.class, intent).create().get();
        // Called directly, so the scan is registered on the test thread before the advertisements.
        heartbeat.onHandleIntent(intent);
        advertise(adapter, beacon(UUID_B, 1, 2));
        advertise(adapter, beacon(UUID_A, 1, 2));
        // Advancing by exactly the eager duration ends the scan and sends FINISH.
        ShadowLooper.idleMainLooper(BleManager.DURATION_EAGER, TimeUnit.MILLISECONDS);

        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        assertEquals(2, broadcasts.size());
        assertEquals(context.getPackageName() + BleManager.BROADCAST_FOUND_SUFFIX, broadcasts.get(0).getAction());
        assertEquals(UUID_A, ((BleData) broadcasts.get(0).getSerializableExtra(BleManager.EXTRA_BLE_DATA)).uuid);
        assertEquals(context.getPackageName() + BleManager.BROADCAST_FINISH_SUFFIX, broadcasts.get(1).getAction());
        // FINISH carries its results as a List.
        assertEquals(1, ((List<?>) broadcasts.get(1).getSerializableExtra(BleManager.EXTRA_BLE_DATA)).size());
    }
}
