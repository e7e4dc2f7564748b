package com.torberen.proximity.ble;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.torberen.proximity.ble.exceptions.DeviceNotSupportedException;
import com.torberen.proximity.ble.services.ActivityMonitor;
import com.torberen.proximity.ble.services.BleHeartbeat;
import com.torberen.proximity.ble.utils.BleUtils;
import com.torberen.proximity.ble.utils.ServiceUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Helps scan for Bluetooth LE devices, but also helps schedule the scanning.
 */
public class BleManager {

    /**
     * Log tag.
     */
    final static private String TAG = BleManager.class.getSimpleName();

    /**
     * BLE Data Intent extra.
     */
    public final static String EXTRA_BLE_DATA = BleManager.class.getName() + ".EXTRA_BLE_DATA";

    /**
     * Suffix (after the client package name) for the broadcast action sent out when
     * BLE scanning finishes.
     */
    public static final String BROADCAST_FINISH_SUFFIX = ".LOCALZ_BLE_SCAN_FINISH";

    /**
     * Suffix (after the client package name) for the broadcast action sent out while
     * BLE scanning, when a beacon device is found.
     */
    public static final String BROADCAST_FOUND_SUFFIX = ".LOCALZ_BLE_SCAN_FOUND";

    /**
     * Number of milliseconds that must elapse between scans to use the eager scan mode.
     */
    public static final long INTERVAL_EAGER = 1000 * 60;

    /**
     * Number of milliseconds that must elapse between scans to use the normal scan mode.
     */
    public static final long INTERVAL_NORMAL = 1000 * 75;

    /**
     * Number of milliseconds that must elapse between scans to use the passive scan mode.
     */
    public static final long INTERVAL_PASSIVE = 1000 * 120;

    /**
     * Number of milliseconds that must elapse between scans to use the maximum passive
     * scan mode.
     */
    public static final long INTERVAL_SLEEP = 1000 * 60 * 5;

    /**
     * Minimum scanning duration for eager mode (in ms)
     */
    public static final long DURATION_EAGER = 1000 * 5;

    /**
     * Minimum scanning duration for normal mode (in ms)
     */
    public static final long DURATION_NORMAL = 1000 * 8;

    /**
     * Minimum scanning duration for passive mode (in ms)
     */
    public static final long DURATION_PASSIVE = 1000 * 10;

    /**
     * Minimum scanning duration for sleep mode (in ms)
     */
    public static final long DURATION_SLEEP = 1000 * 10;
    
    /**
     * SharedPreferences key to persist all 
     * the UUIDs around the current install
     */
    public static final String SHARED_PREFS_UUIDS = "uuids";

    /**
     * Intent keys
     */
    public static final String EXTRA_UUIDS = "EXTRA_UUIDS";
    public static final String EXTRA_REQUESTOR_PACKAGE = "EXTRA_REQUESTOR_PACKAGE";
    public static final String EXTRA_DURATION = "EXTRA_DURATION";

    /**
     * Scan modes to be passed into {@link #startScanning(android.content.Context, int)}.
     */
    public static final int SCAN_MODE_PASSIVE = 0;
    public static final int SCAN_MODE_NORMAL = 1;
    public static final int SCAN_MODE_EAGER = 2;
    public static final int SCAN_MODE_SMART = 3;

    public static final int MILLISECONDS_PER_SECOND = 1000;
    public static final int DETECTION_INTERVAL_SECONDS = 20;
    /**
     * 1000 * 20 = 20000 ms between activity-recognition updates in smart mode.
     */
    public static final int DETECTION_INTERVAL_MILLISECONDS = MILLISECONDS_PER_SECOND * DETECTION_INTERVAL_SECONDS;

    public static BleManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE lazily and only once, on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final BleManager INSTANCE = new BleManager();
    }

    private enum RequestType {
        START, STOP
    }

    /**
     * Bound to the main looper, so scan timeouts and connect retries always run on the main
     * thread, whichever thread called in.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected HashSet<String> uuidStrings = new HashSet<String>();

    // Start and stop enum
    private RequestType requestType;
    private ActivityRecognitionClient activityRecognitionClient;
    private PendingIntent activityRecognitionPendingIntent;
    private boolean activityRecognitionInProgress;
    /**
     * The callbacks of the ad-hoc scans in progress, from scan and scanOnce. A callback's results
     * are only accepted while it is here.
     */
    private final Set<LeScanCallback> adHocScans = Collections.synchronizedSet(new HashSet<LeScanCallback>());

    private BleManager() {
    }

    /**
     * Callback when scanning a BLE device.
     */
    public interface OnBleScanResultListener {

        /**
         * Called when a BLE device has been found.
         *
         * @param bleData The found BLE.
         */
        public void onScanFound(BleData bleData);

        /**
         * Called when scanning finished. You receive a set containing all beacons found
         * after calling scan(...).
         *
         * @param bleDataSet Set containing all seen beacons.
         */
        public void onScanFinish(Set<BleData> bleDataSet);

    }

    /**
     * Initiates BLE scanning based on one of the scan mode constants declared in this class.
     *
     * @param context The context
     * @param scanMode The scanning mode which determines how frequently (and for how long) to scan
     */
    public void startScanning(Context context, int scanMode) {
        startScanning(context, scanMode, null);
    }

    /**
     * Initiates BLE scanning.
     *
     * @param context The context
     * @param interval The scanning interval in milliseconds
     * @param duration The minimum scanning duration in milliseconds.
     */
    public void startScanning(final Context context, final long interval, final long duration) {
        startScanning(context, interval, duration, null);
    }

    /**
     * Initiates BLE scanning.
     *
     * @param context The context
     * @param interval The scanning interval in milliseconds
     * @param duration The minimum scanning duration in milliseconds.
     * @param packageOverride Specify to filter broadcast messages
     */
    public void startScanning(final Context context, final long interval, final long duration, final String packageOverride) {
        // Below API 18 this throws instead of scheduling anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startBluetoothService(context, interval, duration, packageOverride);
        } else {
            throw new DeviceNotSupportedException("Ble is only supported from Android SDK version 18+");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean scanOnce(final Context context, final long duration, final OnBleScanResultListener listener) {
        // Throws when the device lacks the BLE feature. Returns false, with no callbacks, when the
        // adapter is turned off.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            if (!bluetoothAdapter.isEnabled()) {
                return false;
            }

            final Set<BleData> bleDataSet = new HashSet<>();
            final LeScanCallback leScanCallback = new LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                    // Drops results that arrive after the timeout has removed this callback.
                    if (adHocScans.contains(this)) {
                        BleData bleData = BleUtils.extractBleData(bluetoothDevice, scanRecord, rssi);
                        if (bleData != null) {
                            // An empty or null filter accepts every beacon. Otherwise the
                            // upper-cased uuid must be in the upper-cased set.
                            if (uuidStrings == null || uuidStrings.isEmpty() || uuidStrings.contains(bleData.uuid)) {
                                // add is false for a beacon already seen, so onScanFound fires
                                // once per beacon per scan even as rssi changes.
                                if (bleDataSet.add(bleData)) {
                                    listener.onScanFound(bleData);
                                }
                            }
                        }
                    }
                }
            };

            // Posted before scanning starts. After duration ms the scan stops and onScanFinish
            // receives every beacon collected.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adHocScans.remove(leScanCallback);
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    listener.onScanFinish(bleDataSet);
                }
            }, duration);

            // Added before startLeScan so the earliest results are not dropped by the gate.
            adHocScans.add(leScanCallback);
            bluetoothAdapter.startLeScan(leScanCallback);
            return true;
        } else {
            throw new DeviceNotSupportedException("Ble is only supported from Android SDK version 18+");
        }
    }

    public boolean scan(final Context context, final OnBleScanResultListener listener) {
        // Defaults to DURATION_EAGER, i.e. 5000 ms.
        return scan(context, DURATION_EAGER, listener);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean scan(final Context context, final long duration, final OnBleScanResultListener listener) {
        // Unlike scanOnce, this checks only the API level, not the BLE feature.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            if (!bluetoothAdapter.isEnabled()) {
                return false;
            }

            final Set<BleData> bleDataSet = new HashSet<>();
            final LeScanCallback leScanCallback = new LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                    if (adHocScans.contains(this)) {
                        BleData bleData = BleUtils.extractBleData(bluetoothDevice, scanRecord, rssi);
                        if (bleData != null) {
                            if (uuidStrings == null || uuidStrings.isEmpty() || uuidStrings.contains(bleData.uuid)) {
                                if (bleDataSet.add(bleData)) {
                                    listener.onScanFound(bleData);
                                }
                            }
                        }
                    }
                }
            };

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adHocScans.remove(leScanCallback);
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    listener.onScanFinish(bleDataSet);
                }
            }, duration);

            adHocScans.add(leScanCallback);
            bluetoothAdapter.startLeScan(leScanCallback);
            return true;
        } else {
            throw new DeviceNotSupportedException("Ble is only supported from Android SDK version 18+");
        }
    }

    /**
     * Initiates BLE scanning based on one of the scan mode constants declared in this class.
     *
     * @param context The context
     * @param scanMode The scanning mode which determines how frequently (and for how long) to scan
     * @param packageOverride Specify to filter broadcast messages
     */
    public void startScanning(Context context, int scanMode, String packageOverride) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Modes map to fixed interval/duration pairs: eager 60 s/5 s, passive 120 s/10 s,
            // normal 75 s/8 s. Any other value does nothing.
            if (scanMode == SCAN_MODE_EAGER) {
                Log.i(TAG, "Start eager mode scanning");
                startScanning(context, INTERVAL_EAGER, DURATION_EAGER, packageOverride);
            } else if (scanMode == SCAN_MODE_PASSIVE) {
                Log.i(TAG, "Start passive mode scanning");
                startScanning(context, INTERVAL_PASSIVE, DURATION_PASSIVE, packageOverride);
            } else if (scanMode == SCAN_MODE_NORMAL) {
                Log.i(TAG, "Start normal mode scanning");
                startScanning(context, INTERVAL_NORMAL, DURATION_NORMAL, packageOverride);
            } else if (scanMode == SCAN_MODE_SMART &&
                    ServiceUtils.isGooglePlayServicesAvailable(context)) {
                // Cleared so startSmartUpdates connects directly rather than taking the
                // disconnect-and-retry branch.
                activityRecognitionInProgress = false;
                Log.i(TAG, "Start smart mode scanning");
                activityRecognitionClient = new ActivityRecognitionClient(context,
                        new GooglePlayServicesClientConnectionCallback(),
                        new GooglePlayServicesClientOnConnectionFailedListener());
                // Request code 0 on a different service class, so it does not match the heartbeat
                // PendingIntent.
                activityRecognitionPendingIntent = PendingIntent.getService(context, 0, new Intent(context, ActivityMonitor.class), PendingIntent.FLAG_UPDATE_CURRENT);
                startSmartUpdates(context, packageOverride);

            }
        } else {
            throw new DeviceNotSupportedException("Ble is only supported from Android SDK version 18+");
        }
    }

    /**
     * Stops BLE scanning.
     *
     * @param context The context
     */
    public void stopScanning(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stopBluetoothService(context);
            // A client only exists after smart mode was started and before onDisconnected cleared
            // it.
            if (activityRecognitionClient != null)
                stopActivityRecognition(context);
        } else {
            throw new DeviceNotSupportedException("Ble is only supported from Android SDK version 18+");
        }
    }

    /**
     * Manually set the UUIDs of beacons we're interested in.
     *
     * @param context The context.
     * @param uuids UUID strings; null or empty ones are skipped.
     */
    public BleManager uuids(Context context, String... uuids) {
        if (uuids != null) {
            // The set is replaced outright. If every entry is empty, the set ends up empty and
            // ad-hoc scans then accept all beacons. A null argument leaves the previous set in
            // place.
            uuidStrings = new HashSet<>(uuids.length);
            StringBuilder uuidStringBuilder = new StringBuilder();
            for (String s : uuids) {
                if (!TextUtils.isEmpty(s)) {
                    try {
                        // Upper-cased to match BleData.uuid, which is stored upper-cased.
                        s = s.trim().toUpperCase();
                        uuidStrings.add(s);
                        uuidStringBuilder.append(s).append(",");
                    } catch (IllegalArgumentException iae) {
                        // Uh, oh... invalid UUID given
                        Log.w(TAG, "Invalid UUID " + s);
                    }
                }
            }

            // Backup new UUID set
            if (uuidStringBuilder.length() > 0) {
                // Only written when at least one UUID was kept, so an all-empty call leaves the
                // earlier saved list as it was.
                SharedPreferences sp = context.getSharedPreferences(BleManager.class.getName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Drops the trailing comma, e.g. "A,B," is stored as "A,B".
                editor.putString(SHARED_PREFS_UUIDS, uuidStringBuilder.substring(0, uuidStringBuilder.length() - 1));
                editor.apply();
            }
        }

        return this;
    }

    /**
     * Starts the service which schedules the beacon scanning.
     *
     * @param context The context
     * @param interval The scanning interval in milliseconds
     * @param duration The minimum scanning duration in milliseconds.
     * @param packageOverride Specify to filter broadcast messages
     */
    private void startBluetoothService(final Context context, final long interval, final long duration, final String packageOverride) {
        Intent iHeartBeatService = new Intent(context, BleHeartbeat.class);
        // This package name is the prefix for the FOUND and FINISH broadcast actions. An empty
        // override falls back to the caller's own package.
        if (TextUtils.isEmpty(packageOverride)) {
            iHeartBeatService.putExtra(EXTRA_REQUESTOR_PACKAGE, context.getPackageName());
        } else {
            iHeartBeatService.putExtra(EXTRA_REQUESTOR_PACKAGE, packageOverride);
        }

        iHeartBeatService.putExtra(EXTRA_DURATION, duration);

        // Left out when empty, and the service then gets no UUID extra at all. HashSet is
        // Serializable, so it fits the Serializable putExtra.
        if (!uuidStrings.isEmpty()) {
            iHeartBeatService.putExtra(EXTRA_UUIDS, uuidStrings);
        }

        // It's used to match PendingIntent to corresponding service (so remember to keep request code
        // always the same)
        PendingIntent piHeartBeatService = PendingIntent.getService(context, 0, iHeartBeatService, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Clears any earlier schedule so only one repeating alarm exists. Extras are not part of
        // PendingIntent matching, so a changed interval or UUID set still replaces the old one.
        alarmManager.cancel(piHeartBeatService);
        // The first trigger time is now, so a heartbeat fires at once and then every interval ms.
        // RTC_WAKEUP wakes the device for it.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                interval, piHeartBeatService);
    }

    /**
     * Stops the service scheduling the Bluetooth LE scanning.
     *
     * @param context The context
     */
    private void stopBluetoothService(Context context) {
        Intent iHeartBeatService = new Intent(context, BleHeartbeat.class);
        // Same component and request code 0 as in startBluetoothService. Intent matching ignores
        // extras, so this refers to the same alarm.
        PendingIntent piHeartBeatService = PendingIntent.getService(context, 0, iHeartBeatService, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(piHeartBeatService);
    }

    private void startSmartUpdates(final Context context, String packageOverride) {

        // Read by onConnected to choose between requesting and removing updates, so it must be set
        // before connect.
        requestType = RequestType.START;

        if (!ServiceUtils.isGooglePlayServicesAvailable(context)) {
            return;
        } else if (!activityRecognitionInProgress) {
            // If request is not in progress, then call connect to receive activity updates
            activityRecognitionInProgress = true;
            // The flag stays true until the connection callback or a failure clears it.
            activityRecognitionClient.connect();
        } else { // if a request is already in progress.
            // A connection is already pending. Drop it and re-enter after 1000 ms, when the flag
            // is false and a fresh connect is made.
            activityRecognitionInProgress = false;
            activityRecognitionClient.disconnect();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startSmartUpdates(context, packageOverride);
                }
            }, 1000);
        }

        // Smart mode scans every 75 s for 5 s. This runs on each retry too, and each run replaces
        // the previous alarm.
        startBluetoothService(context, INTERVAL_NORMAL, DURATION_EAGER, packageOverride);

    }

    private void stopActivityRecognition(final Context context) {

        // Makes the next onConnected remove updates instead of requesting them.
        requestType = RequestType.STOP;

        if (!ServiceUtils.isGooglePlayServicesAvailable(context)) {
            return;
        } else if (!activityRecognitionInProgress) {
            activityRecognitionInProgress = true;
            // Removal happens in onConnected once this connect succeeds.
            activityRecognitionClient.connect();
        } else {
            activityRecognitionInProgress = false;
            activityRecognitionClient.disconnect();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopActivityRecognition(context);
                }
            }, 1000);
        }
    }

    private class GooglePlayServicesClientOnConnectionFailedListener implements GooglePlayServicesClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log.i(TAG, "Failed to monitor activity");
            // Clearing the flag lets the next start or stop connect again instead of looping
            // through disconnect and retry.
            activityRecognitionInProgress = false;
        }

    }

    private class GooglePlayServicesClientConnectionCallback implements GooglePlayServicesClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle bundle) {
            // Any value other than START is treated as a stop request.
            switch (requestType) {

                case START:
                    // Updates are only requested on a live connection. Otherwise nothing is sent
                    // and the flag stays set.
                    if (activityRecognitionClient.isConnected()) {
                        Log.i(TAG, "Start monitoring activity");
                        activityRecognitionClient.requestActivityUpdates(
                                DETECTION_INTERVAL_MILLISECONDS,
                                activityRecognitionPendingIntent
                                );
                        // Disconnects straight after the request, and clears the flag so a later
                        // start or stop connects again.
                        activityRecognitionInProgress = false;
                        activityRecognitionClient.disconnect();
                    }
                    break;

                default:
                    Log.i(TAG, "Stop monitoring activity");
                    // Uses the same PendingIntent that was passed when updates were requested.
                    activityRecognitionClient.removeActivityUpdates(activityRecognitionPendingIntent);
                    // Disconnect the activity recognition client
                    activityRecognitionInProgress = false;
                    activityRecognitionClient.disconnect();
                    break;
            }
        }

        @Override
        public void onDisconnected() {
            activityRecognitionInProgress = false;
            // Once this is null, stopScanning skips activity recognition until smart mode creates
            // a new client.
            activityRecognitionClient = null;
        }
    }
}
