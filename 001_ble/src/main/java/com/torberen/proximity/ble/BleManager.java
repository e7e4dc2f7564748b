package com.torberen.proximity.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.torberen.proximity.ble.exceptions.DeviceNotSupportedException;
import com.torberen.proximity.ble.services.BleHeartbeat;
import com.torberen.proximity.ble.utils.BleUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This is the main entry and exit point for BLE scanning. It encapsulates two options.
 * <p>
 * Heartbeat: A looper running on its own thread starts an intent service at an interval,
 * triggering a scan that lasts for a duration. Results are then broadcast.
 * </p>
 * <p>
 * Ad hoc scan: A single scan that lasts for a duration, results are emitted to a listener.
 * </p>
 */
public final class BleManager {

    /**
     * Load the logger
     */
    private static final String TAG = BleManager.class.getSimpleName();

    /**
     * The instance to pass data into the receiver with
     */
    public static final String EXTRA_BLE_DATA = BleManager.class.getName() + ".EXTRA_BLE_DATA";

    /**
     * The broadcast action for finish, this gets post fixed with the requesting package name
     */
    public static final String BROADCAST_FINISH_SUFFIX = ".LOCALZ_BLE_SCAN_FINISH";

    /**
     * The broadcast action for found, this gets post fixed with the requesting package name
     */
    public static final String BROADCAST_FOUND_SUFFIX = ".LOCALZ_BLE_SCAN_FOUND";

    /**
     * 8s
     */
    public static final long INTERVAL_EAGER = 8 * 1000L;

    /**
     * 30s
     */
    public static final long INTERVAL_NORMAL = 30 * 1000L;

    /**
     * 60s
     */
    public static final long INTERVAL_PASSIVE = 60 * 1000L;

    /**
     * eager is 4s
     */
    public static final long DURATION_EAGER = 4 * 1000L;

    /**
     * Normal is 6s
     */
    public static final long DURATION_NORMAL = 6 * 1000L;

    /**
     * Passive is 8s
     */
    public static final long DURATION_PASSIVE = 8 * 1000L;

    /**
     * The shared prefs variable name
     */
    public static final String SHARED_PREFS_UUIDS = "uuids";

    /**
     * UUID strings
     */
    public static final String EXTRA_UUIDS = "EXTRA_UUIDS";

    /**
     * Extra package name
     */
    public static final String EXTRA_REQUESTOR_PACKAGE = "EXTRA_REQUESTOR_PACKAGE";

    /**
     * Extra scan duration
     */
    public static final String EXTRA_DURATION = "EXTRA_DURATION";

    /**
     * passive scanning, every minute or so, essentially ambient awareness
     */
    public static final int SCAN_MODE_PASSIVE = 0;

    /**
     * normal scanning, approx every 30s, essentially it's where you want to be when an app is in use
     */
    public static final int SCAN_MODE_NORMAL = 1;

    /**
     * become~ more aware when proximity is detected
     */
    public static final int SCAN_MODE_EAGER = 2;

    /**
     * Get the singleton instance
     */
    public static BleManager getInstance() {
        // The holder class is only loaded on first call, so the instance is created lazily and the
        // class loader makes that creation thread-safe.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder of the singleton instance
     */
    private static class SingletonHolder {
        private static final BleManager INSTANCE = new BleManager();
    }

    /**
     * to prevent spawning more than one looper
     */
    private BleLooper bleLooper;

    /**
     * The callbacks of the ad hoc scans in progress
     */
    private final Set<BluetoothAdapter.LeScanCallback> adHocScans = Collections.synchronizedSet(new HashSet<BluetoothAdapter.LeScanCallback>());

    /**
     * Main thread handler
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * UUIDs to filter by
     */
    protected HashSet<String> uuidStrings = new HashSet<>();

    /**
     * Singleton
     */
    private BleManager() {
    }

    /**
     * Fire off an interval based scan
     *
     * @param context  The application context, never use an activity context
     * @param scanMode the scan mode, can be any of the following {@link #SCAN_MODE_EAGER},
     *                 {@link #SCAN_MODE_NORMAL} or {@link #SCAN_MODE_PASSIVE}
     */
    public void startScanning(Context context, int scanMode) {
        startScanning(context, scanMode, null);
    }

    /**
     * Fire off an interval based scan
     *
     * @param context        The application context, never use an activity context
     * @param scanMode       The scan mode, can be one of the following: {@link #SCAN_MODE_EAGER},
     *                       {@link #SCAN_MODE_NORMAL}, {@link #SCAN_MODE_PASSIVE}
     * @param packageOveride This can override what the receiver package is, useful for testing
     */
    public void startScanning(Context context,
                              int scanMode,
                              String packageOveride) {
        // Any scanMode other than the three constants passes this check but starts nothing.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // there is no ble on the device
            throw new DeviceNotSupportedException("Ble is only supported from Android SDK version 18+");
        } else {
            // ok go!
            if (scanMode == SCAN_MODE_EAGER) {
                // Eager gives an 8000ms interval with a 4000ms scan. Every preset keeps duration
                // at or below interval, as startBluetoothService requires.
                startScanning(context, INTERVAL_EAGER, DURATION_EAGER, packageOveride);
            } else if (scanMode == SCAN_MODE_PASSIVE) {
                startScanning(context, INTERVAL_PASSIVE, DURATION_PASSIVE, packageOveride);
            } else if (scanMode == SCAN_MODE_NORMAL) {
                startScanning(context, INTERVAL_NORMAL, DURATION_NORMAL, packageOveride);
            }
        }
    }

    /**
     * Send a scan online, this is done via a heart beat service of sorts
     *
     * @param context          The application context, never use an activity context
     * @param intervalInMillis The interval of the scan in millis
     * @param durationMillis   The scan duration in millis, must not be more than the interval
     */
    public void startScanning(Context context,
                              long intervalInMillis,
                              long durationMillis) {
        startScanning(context, intervalInMillis, durationMillis, null);
    }

    /**
     * Send a scan online, this is done vi a heart beat service of sorts
     *
     * @param context          The application context, never use an activity context
     * @param intervalInMillis The interval of the scan in millis
     * @param durationMillis   The scan duration in millis, must not be more than the interval
     * @param packageOverride  This can override what the receiver package is, useful for testing
     */
    public void startScanning(Context context,
                              long intervalInMillis,
                              long durationMillis,
                              String packageOverride) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // there is no ble on the device
            throw new DeviceNotSupportedException("Ble is only supported from Android SDK version 18+");
        } else {
            // fire off an intent service on an interval
            startBluetoothService(context, intervalInMillis, durationMillis, packageOverride);
        }
    }

    /**
     * Stop the interval scan, this will kill the heartbeat looper
     *
     * @param context The application context, never use an activity context
     */
    public void stopScanning(Context context) {
        // This also runs at the start of every heartbeat start, so the feature check is repeated
        // there.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // there is no ble on the device
            throw new DeviceNotSupportedException("Ble is only supported from Android SDK version 18+");
        } else {
            // cancel the interval scan
            stopBluetoothService(context);
        }
    }

    /**
     * Scan for bluetooth devices, emit any results to the listener. This will scan
     * for 5s.
     *
     * @param context  the application context, never use an activity context
     * @param listener listener for results and finished callbacks
     * @return true if the system has bluetooth and bluetooth is on, otherwise false
     */
    public boolean scan(Context context,
                        OnBleScanResultListener listener) {
        // Default ad hoc scan length is 5000ms.
        return scan(context, 5000L, listener);
    }

    /**
     * Do ad hoc ble scan
     *
     * @param context            The application context, never use an activity context
     * @param scanDurationMillis the duration to scan for
     * @param listener           the listener for results and finished callbacks
     * @return true if an ad hoc scan was started, false if bluetooth is off
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean scan(final Context context,
                        long scanDurationMillis,
                        final OnBleScanResultListener listener) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // there is no ble on the device
            throw new DeviceNotSupportedException("Ble is only supported from Android SDK version 18+");
        } else {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                return false;
            }
            // A fresh set per scan. It dedupes by BleData equality (uuid, major, minor), and the
            // same set is handed to onScanFinish.
            final Set<BleData> bleDataSet = new HashSet<>();
            final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                    // The callback is added just before startLeScan and removed before stopLeScan,
                    // so callbacks that arrive after the finish are dropped. The listener never
                    // hears onScanFound after onScanFinish.
                    if (!adHocScans.contains(this)) {
                        // ignore any calls that come through during the cancel
                        return;
                    }
                    BleData bleData = BleUtils.extractBleData(device, scanRecord);
                    // A null or empty filter accepts every beacon. Otherwise the upper-cased uuid
                    // must be in the set. add returns false for repeats, so onScanFound fires once
                    // per beacon.
                    if (bleData != null
                            && (uuidStrings == null || uuidStrings.isEmpty() || uuidStrings.contains(bleData.uuid))
                            && bleDataSet.add(bleData)) {
                        // ensure it's unique and can be included
                        listener.onScanFound(bleData);
                    }
                }
            };

            // set off the stop scanning thread after x millis
            handler.postDelayed(new Runnable() {
                // Posted on the main-thread handler, so the stop and onScanFinish run on the main
                // thread after scanDurationMillis.
                @Override
                public void run() {
                    // cancel and notify
                    adHocScans.remove(leScanCallback);
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    listener.onScanFinish(bleDataSet);
                }
            }, scanDurationMillis);

            // set up the adhoc scanning
            adHocScans.add(leScanCallback);

            // fire off the scan
            bluetoothAdapter.startLeScan(leScanCallback);
            return true;
        }
    }

    /**
     * UUIDs for matching
     *
     * @param context the application context
     * @param uuids   the UUIDs to filter by
     * @return this same manager for chaining
     */
    public BleManager uuids(Context context, String... uuids) {
        // A null array keeps the previous filter. Otherwise the filter is replaced, and if every
        // entry is empty it becomes empty, which accepts all beacons.
        if (uuids != null) {
            this.uuidStrings = new HashSet<>(uuids.length);

            StringBuilder uuidStringBuilder = new StringBuilder();
            for (String uuid : uuids) {
                // Null and empty entries are skipped and never stored.
                if (!TextUtils.isEmpty(uuid)) {
                    try {
                        // Upper-casing matches BleData, which upper-cases its uuid. E.g. " abc "
                        // becomes "ABC".
                        String trimmed = uuid.trim().toUpperCase();
                        this.uuidStrings.add(trimmed);
                        uuidStringBuilder.append(trimmed).append(",");
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "Invalid UUID " + uuid);
                    }
                }
            }

            // Prefs are written only when at least one UUID was kept; otherwise the stored value
            // stays as it was.
            if (uuidStringBuilder.length() > 0) {
                // put the UUIDs to shared prefs
                SharedPreferences sp = context.getSharedPreferences(BleManager.class.getName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Drops the trailing comma, e.g. "A,B," becomes "A,B".
                editor.putString(SHARED_PREFS_UUIDS, uuidStringBuilder.substring(0, uuidStringBuilder.length() - 1));
                // apply() commits to memory at once and writes to disk in the background.
                editor.apply();
            }
        }
        return this;
    }

    /**
     * Set a heart beat in motion
     *
     * @param context        The application context
     * @param intervalMillis the interval at which to scan
     * @param durationMillis how long to scan for
     * @param packageOverride  This will override what the receiver package is, useful for testing
     */
    protected void startBluetoothService(Context context,
                                         final long intervalMillis,
                                         final long durationMillis,
                                         String packageOverride) {
        // clean up any old threads
        stopScanning(context);
        // Equal values are allowed, e.g. 8000/8000. stopScanning has already run above, so a
        // rejected call still stops the current heartbeat.
        if (intervalMillis < durationMillis) {
            throw new IllegalArgumentException("Interval can't be less than duration");
        }
        // create a heart beat intent
        Intent iHeartBeatService = new Intent(context, BleHeartbeat.class);
        // This package becomes the prefix of the broadcast actions, e.g.
        // "<package>.LOCALZ_BLE_SCAN_FOUND", so receivers must register for that exact prefix.
        if (TextUtils.isEmpty(packageOverride)) {
            iHeartBeatService.putExtra(EXTRA_REQUESTOR_PACKAGE, context.getPackageName());
        } else {
            iHeartBeatService.putExtra(EXTRA_REQUESTOR_PACKAGE, packageOverride);
        }
        iHeartBeatService.putExtra(EXTRA_DURATION, durationMillis);
        // Left out when empty, so the service reads null and accepts every beacon. HashSet is
        // Serializable, which putExtra needs.
        if (!uuidStrings.isEmpty()) {
            iHeartBeatService.putExtra(EXTRA_UUIDS, uuidStrings);
        }

        if (bleLooper == null) {
            // create a new looper
            bleLooper = new BleLooper(context, iHeartBeatService, intervalMillis);
            // fire off the ol bounce bounce bounce!
            new Thread(bleLooper).start();
        } else {
            // update the current looper and start again on a delay
            bleLooper.kill();
            bleLooper = new BleLooper(context, iHeartBeatService, intervalMillis);

            // start the new looper after one interval
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // fire off the ol bounce bounce bounce!
                    new Thread(bleLooper).start();
                }
            }, intervalMillis);
        }
    }

    /**
     * Remove the heartbeat
     *
     * @param context the application context
     */
    protected void stopBluetoothService(Context context) {
        // kill only clears the flag. The thread exits when it wakes from its current sleep,
        // without starting another scan.
        if (bleLooper != null) {
            // kill and null the looper
            bleLooper.kill();
            bleLooper = null;
        }
    }

    /**
     * This runs on its own thread and can be killed just as easily
     */
    private class BleLooper implements Runnable {

        /**
         * The intent to run
         */
        private final Intent intent;

        /**
         * The application context
         */
        private final Context context;

        /**
         * The amount of time to sleep
         */
        private final long sleepTime;

        /**
         * To allow for killing
         */
        private volatile boolean alive = true;

        private BleLooper(Context context,
                          Intent intent,
                          long sleepTime) {
            this.context = context;
            this.intent = intent;
            this.sleepTime = sleepTime;
        }

        /**
         * Makes the loop in run() stop after its current sleep.
         */
        public void kill() {
            this.alive = false;
        }

        @Override
        public void run() {
            // The first scan starts at once, then one every sleepTime, plus however long
            // startService takes.
            while (alive) {
                try {
                    // start the intent service
                    this.context.startService(this.intent);
                    // sleep
                    SystemClock.sleep(this.sleepTime);
                } catch (Throwable t) {
                    // A refused start skips only this beat. The next one comes after sleepTime.
                    Log.e(TAG, "Heartbeat start failed", t);
                    SystemClock.sleep(this.sleepTime);
                }
            }
        }
    }

    /**
     * Listener class for ad hoc ble scans
     */
    public interface OnBleScanResultListener {

        /**
         * Triggered when ble data is found
         *
         * @param bleData the ble data
         */
        void onScanFound(BleData bleData);

        /**
         * Called when the scan has finished
         *
         * @param bleDataSet the set of all found ble
         */
        void onScanFinish(Set<BleData> bleDataSet);
    }
}
