package com.torberen.proximity.ble.exceptions;

/**
 * Thrown when the device does not support the Android SDK inbuilt ble
 */
public class DeviceNotSupportedException extends RuntimeException {
    /**
     * Unchecked, so callers of BleManager are not forced to catch it.
     */
    public DeviceNotSupportedException(String detailMessage) {
        super(detailMessage);
    }
}
