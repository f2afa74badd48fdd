/*
 * Holds the UUID that identifies one Bluetooth LE characteristic.
 */
package com.lanvilio.bravlib.types;

import java.util.UUID;

public class BravBleCharacteristic {
    public UUID uuid;
}
