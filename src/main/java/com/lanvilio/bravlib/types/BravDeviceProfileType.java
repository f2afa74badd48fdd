/*
 * Device profiles the library knows; the broadcast scale is the only one.
 */
package com.lanvilio.bravlib.types;

public enum BravDeviceProfileType {
    BravBroadcastScale;
}
