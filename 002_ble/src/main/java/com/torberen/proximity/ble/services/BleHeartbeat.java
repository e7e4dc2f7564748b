/*
 * Runs one timed Bluetooth LE scan per intent, broadcasting each newly seen matching device and
 * then, when the scan time ends, the whole set seen. The scan callback, the delayed stop runnable
 * and onHandleIntent share the UUID filter, the found set and the broadcast action. The stop is
 * posted to the main looper because onHandleIntent returns as soon as the scan starts. The static
 * scanning flag makes intents that arrive during a scan skip it.
 */
package com.torberen.proximity.ble.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torberen.proximity.ble.BleData;
import com.torberen.proximity.ble.BleManager;
import com.torberen.proximity.ble.utils.BleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BleHeartbeat extends IntentService {

    private static final String TAG = BleHeartbeat.class.getSimpleName();
    /**
     * Volatile because it is written on the worker and main threads and read from the scan
     * callback.
     */
    private static volatile boolean scanning = false;
    private Handler handler;
    private BluetoothAdapter bluetoothAdapter;
    private HashSet<String> uuidStrings;
    private Set<BleData> foundBleData;
    private String broadcastAction = BleManager.class.getName();

    public BleHeartbeat() {
        super("HeartbeatService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // Synchronized because the scan callback adds entries while the main-thread runnable
        // copies them.
        foundBleData = Collections.synchronizedSet(new HashSet<BleData>());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onHandleIntent(Intent intent) {
        // LE scanning through startLeScan needs API 18, so older devices only log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Drops results that arrive after the stop runnable has cleared the flag.
                    if (!scanning)
                        return;
                    BleData bleData = BleUtils.extractBleData(device, scanRecord, rssi);

                    // A missing or empty filter accepts any parsed device. Otherwise the device's
                    // uuid must be in the set.
                    if (bleData != null && (uuidStrings == null || uuidStrings.isEmpty() || uuidStrings.contains(bleData.uuid))) {
                        // add returns false for an element already present, so each equal BleData
                        // is broadcast once.
                        if (foundBleData.add(bleData)) {
                            Intent intent = new Intent(broadcastAction + BleManager.BROADCAST_FOUND_SUFFIX);
                            intent.putExtra(BleManager.EXTRA_BLE_DATA, bleData);
                            sendBroadcast(intent);
                        }
                    }
                }
            };

            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter.isEnabled()) {
                if (!scanning) {
                    scanning = true;
                    // Scheduled before the scan starts. The duration defaults to 5000 ms when the
                    // intent has no EXTRA_DURATION.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanning = false;
                            Log.i(TAG, "Stop scan");
                            bluetoothAdapter.stopLeScan(scanCallback);

                            Intent intent = new Intent(broadcastAction + BleManager.BROADCAST_FINISH_SUFFIX);
                            intent.putExtra(BleManager.EXTRA_BLE_DATA, new ArrayList<>(foundBleData));
                            sendBroadcast(intent);
                        }
                    }, intent.getLongExtra(BleManager.EXTRA_DURATION, 5000L));

                    // Set before startLeScan so the callback sees the current filter. It is null
                    // when the extra is absent.
                    uuidStrings = (HashSet<String>) intent.getSerializableExtra(BleManager.EXTRA_UUIDS);

                    // From here on, broadcast actions are the requestor package followed by a
                    // suffix. ActivityMonitor passes its own package name.
                    broadcastAction = intent.getStringExtra(BleManager.EXTRA_REQUESTOR_PACKAGE);

                    boolean scanStarted = bluetoothAdapter.startLeScan(scanCallback);

                    Log.i(TAG, "Start scan: " + scanStarted);
                } else {
                    Log.i(TAG, "Skip scan as there is already a scan in progress");
                }
            } else {
                Log.i(TAG, "Bluetooth is off");
            }
        } else {
            Log.i(TAG, "Android sdk < 18");
        }
    }
}
