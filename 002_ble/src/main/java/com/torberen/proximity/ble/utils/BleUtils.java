/*
 * Finds the first manufacturer-data structure in a raw advertisement record that carries the 0x02
 * 0x15 prefix and a full 21-byte beacon body, and turns it into a BleData with a dashed upper-case
 * UUID, unsigned major and minor, signed txPower, the sender's address and the rssi the caller
 * passes in unchanged. Structures are walked in order by their length bytes and others skipped;
 * null comes back when the record is null, reaches a zero length, or holds no complete beacon.
 */
package com.torberen.proximity.ble.utils;

import android.bluetooth.BluetoothDevice;

import com.torberen.proximity.ble.BleData;

import java.util.Locale;

/**
 * Reads beacon data out of raw BLE advertisements
 */
public final class BleUtils {

    /**
     * Manufacturer specific data AD type
     */
    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;

    /**
     * Beacon bytes after the 0x02 0x15 prefix: 16 UUID, 2 major, 2 minor, 1 txPower
     */
    private static final int BEACON_DATA_LENGTH = 21;

    /**
     * Only static helpers, so no instances are made.
     */
    private BleUtils() {
    }

    /**
     * Extract the beacon data from an advertisement record
     *
     * @param device   the device that sent the advertisement
     * @param scanData the raw advertisement record, a run of [length][type][data] structures
     * @param rssi     the signal strength it came in at
     * @return the beacon data, or null when the record holds no complete beacon
     */
    public static BleData extractBleData(BluetoothDevice device, byte[] scanData, int rssi) {
        if (scanData == null) {
            return null;
        }
        int index = 0;
        // Each structure is a length byte that counts the type byte and the data after it
        while (index + 1 < scanData.length) {
            // Masking reads the length as 0..255, so a byte such as 0x80 counts 128 instead of
            // going negative.
            int length = scanData[index] & 0xFF;
            if (length == 0) {
                // zero length marks the end of the significant part
                return null;
            }
            int type = scanData[index + 1] & 0xFF;
            // type, 2 byte company id, 0x02 0x15 and the beacon bytes must all be in the record
            int start = index + 6;
            if (type == AD_TYPE_MANUFACTURER_DATA
                    && length >= 5 + BEACON_DATA_LENGTH
                    && index + length < scanData.length
                    && scanData[index + 4] == 0x02
                    && scanData[index + 5] == 0x15) {
                StringBuilder uuid = new StringBuilder();
                for (int i = 0; i < 16; i++) {
                    // dashes make the 8-4-4-4-12 form
                    if (i == 4 || i == 6 || i == 8 || i == 10) {
                        uuid.append('-');
                    }
                    uuid.append(String.format(Locale.US, "%02X", scanData[start + i] & 0xFF));
                }
                // Big-endian, each byte masked, so 0xFF 0xFF gives 65535 rather than a negative
                // number.
                int major = ((scanData[start + 16] & 0xFF) << 8) | (scanData[start + 17] & 0xFF);
                int minor = ((scanData[start + 18] & 0xFF) << 8) | (scanData[start + 19] & 0xFF);
                // txPower is signed
                int txPower = scanData[start + 20];
                // rssi is not read from the record; it is whatever the scan callback reported.
                return new BleData(uuid.toString(), device.getAddress(), major, minor, txPower, rssi);
            }
            // Steps over the length byte plus the bytes it counts.
            index += length + 1;
        }
        return null;
    }
}
