/*
 * Holds the beacon fields parsed from one advertisement as an immutable, serializable value.
 * Identity rests on uuid, major and minor only.
 */
package com.torberen.proximity.ble;

import java.io.Serializable;

/**
 * Class that contains all the raw data from a BLE advertisement
 */
public class BleData implements Serializable {

    /**
     * Beacon UUID, null when none was given
     */
    public final String uuid;

    /**
     * The bluetooth address
     */
    public final String bluetoothAddress;

    /**
     * Major
     */
    public final int major;

    /**
     * Minor
     */
    public final int minor;

    /**
     * Transmission power
     */
    public final int txPower;

    public BleData(String uuid,
                   String bluetoothAddress,
                   int major,
                   int minor,
                   int txPower) {
        // Empty and null both become null, and other values are upper-cased, so "abc" is stored as
        // "ABC".
        this.uuid = uuid == null || uuid.isEmpty() ? null : uuid.toUpperCase();
        this.bluetoothAddress = bluetoothAddress;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof BleData)) {
            return false;
        }
        BleData other = (BleData) o;
        // The address and txPower are left out, so two advertisements with equal uuid, major and
        // minor collapse into one entry in a HashSet.
        return (this.uuid == null ? other.uuid == null : this.uuid.equalsIgnoreCase(other.uuid))
                && this.major == other.major
                && this.minor == other.minor;
    }

    @Override
    public int hashCode() {
        // This matches equals because uuid is already upper-case. A null uuid hashes as "null|1|2"
        // for major 1 and minor 2.
        return (this.uuid + "|" + this.major + "|" + this.minor).hashCode();
    }


}
