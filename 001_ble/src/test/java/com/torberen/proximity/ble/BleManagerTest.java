/*
 * Exercises the BleManager singleton under Robolectric: BLE support and the adapter are set
 * through shadows, advertisements are fed straight into the registered scan callbacks, and the
 * main looper is advanced to make a scan reach its end. One-shot scans are checked for
 * de-duplication, per-scan results, UUID filtering and the removal of their callback, while
 * startScanning is checked through the services its heartbeat thread starts. The public static
 * helpers are reused by BleHeartbeatTest, and tearDown empties the filter because the singleton
 * outlives each test.
 */
package com.torberen.proximity.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.torberen.proximity.ble.exceptions.DeviceNotSupportedException;
import com.torberen.proximity.ble.utils.BleUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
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
        // Every test starts with BLE present and Bluetooth on; a test that needs otherwise
        // switches it off itself.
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
        // scan returns false while the adapter is disabled, as scanNeedsBluetoothOnAndBle checks.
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
            // parseInt gives 0..255 and the cast wraps values above 127, which is how the final C5
            // becomes -59.
            record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return record;
    }

    /**
     * Plays the radio: hands the record to every scan callback
     */
    public static void advertise(BluetoothAdapter adapter, byte[] record) {
        // Iterates over a copy, so a callback removed or added while the record is delivered does
        // not disturb the loop.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // Every record comes from this one address at RSSI -60, the bluetoothAddress the tests
            // expect.
            callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record);
        }
    }

    /**
     * Waits for the heartbeat thread to start a service
     */
    public static Intent nextStartedService(Application context) throws InterruptedException {
        // Up to 500 polls 10 ms apart, about five seconds, because the heartbeat starts services
        // from its own thread.
        for (int i = 0; i < 500; i++) {
            Intent intent = shadowOf(context).getNextStartedService();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no service started");
    }

    /**
     * found keeps every report in order, repeats included, so its size shows de-duplication;
     * finished stays null until onScanFinish, which tells a running scan from a finished one.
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
    public void scanReportsEachBeaconOnceThenFinishes() {
        Recorder recorder = new Recorder();
        // The scan without a duration is the default one, which the idle steps below pin to 5000
        // ms.
        assertTrue(BleManager.getInstance().scan(context, recorder));
        advertise(adapter, beacon(UUID_A, 1, 2));
        // The same beacon a second time; only one report is expected for it.
        advertise(adapter, beacon(UUID_A, 1, 2));
        // 65535 checks that major is read unsigned.
        advertise(adapter, beacon(UUID_B, 65535, 4));

        // 4999 ms leaves the scan running; one more millisecond reaches 5000 and delivers
        // onScanFinish.
        ShadowLooper.idleMainLooper(4999, TimeUnit.MILLISECONDS);
        assertNull(recorder.finished);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);

        assertEquals(2, recorder.found.size());
        BleData first = recorder.found.get(0);
        assertEquals(UUID_A, first.uuid);
        assertEquals(1, first.major);
        assertEquals(2, first.minor);
        assertEquals(-59, first.txPower);
        assertEquals("00:11:22:33:44:55", first.bluetoothAddress);
        assertEquals(65535, recorder.found.get(1).major);
        // The finish set holds exactly the beacons reported one by one.
        assertEquals(new HashSet<>(recorder.found), recorder.finished);
        // No callbacks left means the finished scan has unregistered from the adapter.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void overlappingScansEachKeepTheirResults() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // Scans of 1000 and 2000 ms run at once; the advertisement at 1000 ms comes after the
        // first has finished, so only the second sees it.
        BleManager.getInstance().scan(context, 1000, first);
        BleManager.getInstance().scan(context, 2000, second);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        advertise(adapter, beacon(UUID_A, 1, 2));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        // A scan that saw nothing finishes with an empty set, not null.
        assertTrue(first.finished.isEmpty());
        assertEquals(1, second.found.size());
        assertEquals(1, second.finished.size());
    }

    @Test
    public void uuidsFilterScansAndAreSaved() {
        // Entries are trimmed and upper-cased, the empty one is dropped and the rest joined with
        // commas, giving UUID_A,OTHER; a value that is not a UUID is still kept.
        BleManager.getInstance().uuids(context, " " + UUID_A.toLowerCase() + " ", "", "other");
        assertEquals(UUID_A + ",OTHER", context.getSharedPreferences(BleManager.class.getName(), 0)
                .getString(BleManager.SHARED_PREFS_UUIDS, null));

        Recorder recorder = new Recorder();
        BleManager.getInstance().scan(context, 1000, recorder);
        // B is outside the filter and must not be reported.
        advertise(adapter, beacon(UUID_B, 1, 2));
        advertise(adapter, beacon(UUID_A, 1, 2));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        assertEquals(1, recorder.found.size());
        assertEquals(UUID_A, recorder.found.get(0).uuid);
        assertEquals(1, recorder.finished.size());
    }

    @Test
    public void noHeartbeatStartsAfterStopScanning() throws InterruptedException {
        // One started service is enough to show the heartbeat thread is running.
        BleManager.getInstance().startScanning(context, BleManager.SCAN_MODE_PASSIVE);
        assertNotNull(nextStartedService(context));
        BleManager.getInstance().stopScanning(context);
        // the looper thread ends after its current sleep
        Thread.sleep(200);
        // Drops starts made before the thread saw the stop, so only a later start can fail the
        // check.
        shadowOf(context).clearStartedServices();
        Thread.sleep(200);
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void heartbeatGoesOnAfterARefusedStart() throws InterruptedException {
        // Throws on the first startService, as Android does when a start is not allowed, then lets
        // later ones through.
        Context refusing = new ContextWrapper(context) {
            boolean refused;

            @Override
            public ComponentName startService(Intent service) {
                if (!refused) {
                    refused = true;
                    throw new IllegalStateException("Not allowed to start service");
                }
                return super.startService(service);
            }
        };
        // Interval 100 ms and duration 50 ms keep the retry quick; the later start goes through
        // super.startService to the application, where nextStartedService finds it.
        BleManager.getInstance().startScanning(refusing, 100, 50);
        assertNotNull(nextStartedService(context));
        BleManager.getInstance().stopScanning(context);
    }

    @Test
    public void scanNeedsBluetoothOnAndBle() {
        shadowOf(adapter).setEnabled(false);
        // Bluetooth off gives a false return, not an exception.
        assertFalse(BleManager.getInstance().scan(context, new Recorder()));

        // The exception comes though Bluetooth is still off, so the BLE feature check comes before
        // the adapter check.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        try {
            BleManager.getInstance().scan(context, new Recorder());
            fail();
        } catch (DeviceNotSupportedException expected) {
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void intervalBelowDurationThrows() {
        // An interval shorter than the duration is rejected.
        BleManager.getInstance().startScanning(context, 1000, 2000);
    }

    @Test
    public void extractBleDataGivesNullWithoutACompleteBeacon() {
        byte[] record = beacon(UUID_A, 1, 2);
        assertNull(BleUtils.extractBleData(null, null));
        // Only the flags structure is left, so the loop runs out without a match.
        assertNull(BleUtils.extractBleData(null, Arrays.copyOf(record, 3)));
        // One byte short, so the beacon structure's last byte lies past the end.
        assertNull(BleUtils.extractBleData(null, Arrays.copyOf(record, record.length - 1)));
        // Changes a byte of the 0x02 0x15 prefix, so the structure is skipped.
        record[8] = 0x16;
        assertNull(BleUtils.extractBleData(null, record));
    }
}
