package com.torberen.proximity.ble.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.torberen.proximity.ble.BleData;
import com.torberen.proximity.ble.BleManager;
import com.torberen.proximity.ble.utils.BleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This will be fired off on an interval to scan for ble for the requested duration and broadcast
 * the results.
 */
public class BleHeartbeat extends IntentService {

    /**
     * The logger
     */
    private static final String TAG = BleHeartbeat.class.getSimpleName();

    /**
     * Set to ensure we only have one scanning thread
     */
    private static volatile boolean scanning = false;

    /**
     * All the ble data found
     */
    private Set<BleData> foundBleData;

    /**
     * Just to ensure the scan stop happens on the main thread
     */
    private Handler handler;

    /**
     * What is the broadcast action name
     */
    private String broadcastAction = BleManager.class.getName();

    /**
     * UUIDs to filter by
     */
    private HashSet<String> uuidStrings;

    /**
     * Ble scanning
     */
    private BluetoothAdapter bluetoothAdapter;

    public BleHeartbeat() {
        // The name is used for the IntentService worker thread.
        super("HeartbeatService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The stop is posted to the main thread, so it runs after onHandleIntent returns instead
        // of blocking the worker thread for the whole scan.
        this.handler = new Handler(Looper.getMainLooper());
        // Created once per service instance and not cleared between intents, so results build up
        // while the instance lives.
        this.foundBleData = Collections.synchronizedSet(new HashSet<BleData>());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onHandleIntent(final Intent intent) {
        final Context context = getApplicationContext();
        if (context == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // log an issue if it has ended up here
            Log.w(TAG, "Device does not support BLE");
        } else {
            // set up the scan callback
            final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanData) {

                    // scanning is static and shared by all instances. It drops callbacks that
                    // arrive after the stop, and it blocks overlapping scans.
                    if (!scanning) {
                        // ignore any calls that come through during the cancel
                        return;
                    }
                    BleData bleData = BleUtils.extractBleData(device, scanData);
                    if (bleData != null
                            && (uuidStrings == null || uuidStrings.isEmpty() || uuidStrings.contains(bleData.uuid))
                            && foundBleData.add(bleData)) {
                        // ensure it's unique and can be included
                        Log.d(TAG, "Found " + bleData.uuid + " " + bleData.major + " " + bleData.minor);
                        // The action is the requestor package or, by default, the BleManager class
                        // name, followed by the found suffix.
                        Intent iRegion = new Intent(broadcastAction + BleManager.BROADCAST_FOUND_SUFFIX);
                        iRegion.putExtra(BleManager.EXTRA_BLE_DATA, bleData);
                        sendBroadcast(iRegion);
                    }
                }
            };

            // get the adapter
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            // check bluetooth is on
            if (!bluetoothAdapter.isEnabled()) {
                // bluetooth is turned off
                Log.d(TAG, "Bluetooth is off");
            } else {
                // A heartbeat that arrives while a scan is still running is skipped. The stop is
                // scheduled after the duration extra, 5000ms if absent.
                if (!scanning) {
                    scanning = true;
                    // set off the stop scanning thread after the requested duration, 5s by default
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // cancel and notify
                            scanning = false;
                            Log.i(TAG, "Stop scan");
                            bluetoothAdapter.stopLeScan(scanCallback);
                            Intent iFinish = new Intent(broadcastAction + BleManager.BROADCAST_FINISH_SUFFIX);
                            ArrayList<BleData> bleData = new ArrayList<>(foundBleData);
                            // Copied into an ArrayList because that type is Serializable for the
                            // extra, and it freezes the results as they stand at stop time.
                            iFinish.putExtra(BleManager.EXTRA_BLE_DATA, bleData);
                            sendBroadcast(iFinish);
                        }
                    }, intent.getLongExtra(BleManager.EXTRA_DURATION, 5000L));

                    // The filter and the action are set before startLeScan, so the first callbacks
                    // already use them. A null filter accepts every beacon.
                    this.uuidStrings = (HashSet<String>) intent.getSerializableExtra(BleManager.EXTRA_UUIDS);
                    String packageOverride = intent.getStringExtra(BleManager.EXTRA_REQUESTOR_PACKAGE);
                    // A missing or empty package keeps the previous action prefix, which starts as
                    // the BleManager class name.
                    if (!TextUtils.isEmpty(packageOverride)) {
                        broadcastAction = packageOverride;
                    }
                    // fire off the scan
                    boolean started = bluetoothAdapter.startLeScan(scanCallback);
                    // log result
                    Log.d(TAG, "Start scan: " + started);
                } else {
                    Log.d(TAG, "Skip scan as there is already a scan in progress");
                }
            }
        }
    }
}
