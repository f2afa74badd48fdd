/*
 * Whether a device sends data over a connection or by broadcast.
 */
package com.lanvilio.bravlib.types;

public enum BravBleTransferType {
    BleConnection,
    Broadcast
}
