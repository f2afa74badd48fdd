/*
 * A Bluetooth LE service UUID with the characteristics it exposes.
 */
package com.lanvilio.bravlib.types;

import java.util.UUID;

public class BravBleService {
    public UUID uuid;
    public BravBleCharacteristic[] characteristics;
}
