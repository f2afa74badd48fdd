/*
 * Result codes for library operations, each carrying a fixed English detail message readable only
 * inside this package.
 */
package com.lanvilio.bravlib.types;

public enum BravErrorCode {
    Success("success"),
    DeviceNotFound("device not found,please do startScan or check if the deviceId is correct"),
    BluetoothDisabled("bluetooth is disabled, please open it and do again."),
    DeviceProfileNotFind("device profile not find");

    String detail;

    BravErrorCode(String detail) {
        this.detail = detail;
    }
}
