/*
 * Tests the BleManager singleton under Robolectric, where startScanning works through a repeating
 * AlarmManager alarm that starts BleHeartbeat, and smart mode also relies on Play Services
 * activity recognition. Advertisements with a chosen RSSI are fed straight into the adapter's scan
 * callbacks, and the main looper is advanced to end one-shot scans. heartbeatAlarm is the shared
 * check for that alarm, reused by the services tests, and tearDown empties the filter because the
 * singleton outlives each test.
 */
package com.torberen.proximity.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.torberen.proximity.ble.exceptions.DeviceNotSupportedException;
import com.torberen.proximity.ble.services.ActivityMonitor;
import com.torberen.proximity.ble.services.BleHeartbeat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    /**
     * Upper case with dashes, the form BleUtils produces, so they compare directly with parsed
     * uuids.
     */
    public static final String UUID_A = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    public static final String UUID_B = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    private Application context;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every test starts with BLE present and Bluetooth on.
        adapter = bluetoothOn(context);
    }

    @After
    public void tearDown() {
        // the manager is a singleton: leave its filter empty for the next test
        BleManager.getInstance().uuids(context, "");
    }

    /**
     * Gives the device BLE and turns Bluetooth on
     */
    public static BluetoothAdapter bluetoothOn(Application context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /**
     * An advertisement record: a flags structure, then an iBeacon one with txPower -59
     */
    public static byte[] beacon(String uuid, int major, int minor) {
        // The UUID loses its dashes to give 32 hex digits, and %04X writes major and minor as two
        // bytes each, so they must lie in 0..65535.
        String hex = "0201061AFF4C000215" + uuid.replace("-", "") + String.format("%04X%04XC5", major, minor);
        byte[] record = new byte[hex.length() / 2];
        for (int i = 0; i < record.length; i++) {
            // The cast wraps values above 127, which is how the final C5 becomes -59.
            record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return record;
    }

    /**
     * Plays the radio: hands the record to every scan callback
     */
    public static void advertise(BluetoothAdapter adapter, byte[] record, int rssi) {
        // Iterates over a copy, so a callback removed or added during delivery does not disturb
        // the loop.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // The caller chooses the RSSI, so a test can see which sighting's value a report
            // keeps.
            callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, record);
        }
    }

    /**
     * Checks that the one alarm set is the heartbeat's, with the interval and duration given
     *
     * @return the Intent the alarm starts
     */
    public static Intent heartbeatAlarm(Application context, long interval, long duration) {
        // Exactly one alarm must exist, a wall-clock wakeup alarm repeating at the interval given.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        assertEquals(interval, alarms.get(0).getIntervalMs());
        // The alarm's PendingIntent must start BleHeartbeat with the duration as a long extra.
        Intent intent = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(BleHeartbeat.class.getName(), intent.getComponent().getClassName());
        assertEquals(duration, intent.getLongExtra(BleManager.EXTRA_DURATION, 0));
        return intent;
    }

    /**
     * found keeps every report in order, repeats included; finished stays null until onScanFinish,
     * which tells a running scan from a finished one.
     */
    private static class Recorder implements BleManager.OnBleScanResultListener {
        final List<BleData> found = new ArrayList<>();
        Set<BleData> finished;

        @Override
        public void onScanFound(BleData bleData) {
            found.add(bleData);
        }

        @Override
        public void onScanFinish(Set<BleData> bleDataSet) {
            finished = bleDataSet;
        }
    }

    @Test
    public void scanAndScanOnceReportBeaconsWithRssiThenFinish() {
        Recorder recorder = new Recorder();
        // scan without a duration runs for DURATION_EAGER, as the idle steps below show.
        assertTrue(BleManager.getInstance().scan(context, recorder));
        advertise(adapter, beacon(UUID_A, 1, 2), -71);
        // The same beacon again at a stronger -50; the single report keeps the first sighting's
        // -71.
        advertise(adapter, beacon(UUID_A, 1, 2), -50);
        // One millisecond short of the duration leaves the scan open, and the last millisecond
        // finishes it.
        ShadowLooper.idleMainLooper(BleManager.DURATION_EAGER - 1, TimeUnit.MILLISECONDS);
        assertNull(recorder.finished);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(1, recorder.found.size());
        assertEquals(UUID_A, recorder.found.get(0).uuid);
        assertEquals(-71, recorder.found.get(0).rssi);
        assertEquals(new HashSet<>(recorder.found), recorder.finished);

        recorder = new Recorder();
        // scanOnce takes an explicit 1000 ms and leaves no callback on the adapter when done.
        assertTrue(BleManager.getInstance().scanOnce(context, 1000, recorder));
        advertise(adapter, beacon(UUID_B, 3, 4), -80);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(4, recorder.found.get(0).minor);
        assertEquals(-80, recorder.found.get(0).rssi);
        assertEquals(1, recorder.finished.size());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void overlappingScansEachKeepTheirResults() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // The 1000 ms scanOnce ends before the advertisement, so only the 2000 ms scan reports it.
        BleManager.getInstance().scanOnce(context, 1000, first);
        BleManager.getInstance().scan(context, 2000, second);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        advertise(adapter, beacon(UUID_A, 1, 2), -60);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        // A scan that saw nothing finishes with an empty set, not null.
        assertTrue(first.finished.isEmpty());
        assertEquals(1, second.found.size());
        assertEquals(1, second.finished.size());
    }

    @Test
    public void uuidsFilterScansAndAreSaved() {
        // Entries are trimmed and upper-cased, the empty one dropped and the rest joined with
        // commas, giving UUID_A,OTHER.
        BleManager.getInstance().uuids(context, " " + UUID_A.toLowerCase() + " ", "", "other");
        assertEquals(UUID_A + ",OTHER", context.getSharedPreferences(BleManager.class.getName(), 0)
                .getString(BleManager.SHARED_PREFS_UUIDS, null));

        Recorder recorder = new Recorder();
        BleManager.getInstance().scan(context, 1000, recorder);
        // B is outside the filter and must not be reported.
        advertise(adapter, beacon(UUID_B, 1, 2), -60);
        advertise(adapter, beacon(UUID_A, 1, 2), -60);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        assertEquals(1, recorder.found.size());
        assertEquals(UUID_A, recorder.found.get(0).uuid);
    }

    @Test
    public void stopScanningCancelsTheHeartbeat() {
        // Eager mode schedules the alarm with INTERVAL_EAGER and DURATION_EAGER, and stopScanning
        // removes it.
        BleManager.getInstance().startScanning(context, BleManager.SCAN_MODE_EAGER);
        heartbeatAlarm(context, BleManager.INTERVAL_EAGER, BleManager.DURATION_EAGER);
        BleManager.getInstance().stopScanning(context);
        assertTrue(shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void smartModeNeedsPlayServicesAndSendsActivitiesUntilStopped() throws Exception {
        // Without the Play Services package installed, smart mode sets no alarm at all.
        BleManager.getInstance().startScanning(context, BleManager.SCAN_MODE_SMART);
        // Lets anything the manager posted to the main looper run before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(playServices);
        BleManager.getInstance().startScanning(context, BleManager.SCAN_MODE_SMART);
        // Once the package is there, smart mode sets the alarm with INTERVAL_NORMAL but
        // DURATION_EAGER.
        heartbeatAlarm(context, BleManager.INTERVAL_NORMAL, BleManager.DURATION_EAGER);
        ShadowLooper.idleMainLooper();

        // A detected activity arrives as a started ActivityMonitor service carrying an
        // ActivityRecognitionResult.
        ActivityRecognitionClient.detectActivity(context, new DetectedActivity(DetectedActivity.ON_FOOT, 90));
        Intent update = shadowOf(context).getNextStartedService();
        assertEquals(ActivityMonitor.class.getName(), update.getComponent().getClassName());
        assertEquals(DetectedActivity.ON_FOOT, ActivityRecognitionResult.extractResult(update).getMostProbableActivity().getType());

        // After stopping, detection starts nothing and no alarm is left, so activity updates end
        // along with the alarm.
        BleManager.getInstance().stopScanning(context);
        ShadowLooper.idleMainLooper();
        ActivityRecognitionClient.detectActivity(context, new DetectedActivity(DetectedActivity.ON_FOOT, 90));
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test(expected = DeviceNotSupportedException.class)
    public void scanOnceWithoutBleThrows() {
        // scanOnce checks the BLE feature as scan does and throws.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BleManager.getInstance().scanOnce(context, 1000, new Recorder());
    }
}
