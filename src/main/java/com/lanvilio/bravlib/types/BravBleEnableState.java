/*
 * Whether Bluetooth is on, off, or not yet known.
 */
package com.lanvilio.bravlib.types;

public enum BravBleEnableState {
    Unknown,
    Enable,
    Disable
}
