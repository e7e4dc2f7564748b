/*
 * Holds one decoded beacon reading: identity (uuid, major, minor) plus device address, transmit
 * power and signal strength. Equality and hashing use only uuid, major and minor, so repeated
 * readings of one beacon collapse to one entry in a hash set.
 */
package com.torberen.proximity.ble;

import android.text.TextUtils;

import java.io.Serializable;

public class BleData implements Serializable {

    public final String uuid;

    public final int major;

    public final int minor;

    public final int txPower;

    public final String bluetoothAddress;

    public final int rssi;

    public BleData(final String uuid,
                   final String bluetoothAddress,
                   final int major,
                   final int minor,
                   final int txPower,
                   final int rssi) {
        // A null or empty uuid is stored as null. Any other is uppercased, so the case-insensitive
        // equals and the case-sensitive hashCode agree.
        this.uuid = TextUtils.isEmpty(uuid) ? null : uuid.toUpperCase();
        this.bluetoothAddress = bluetoothAddress;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == null) {
            return false;
        }

        if (object instanceof BleData == false) {
            return false;
        }

        final BleData other = (BleData) object;

        // Do not check rssi or txPower because we want to know if this object necessarily
        // represents the same device.
        return (uuid == null ? other.uuid == null : uuid.equalsIgnoreCase(other.uuid))
                && major == other.major
                && minor == other.minor;
    }

    @Override
    public int hashCode() {
        // A null uuid hashes as the text "null", e.g. major 1, minor 2 gives "null|1|2".
        return (uuid + "|" + major + "|" + minor).hashCode();
    }
}
