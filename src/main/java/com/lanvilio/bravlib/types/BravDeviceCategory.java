/*
 * Kinds of device the library handles; Scale is the only one.
 */
package com.lanvilio.bravlib.types;

public enum BravDeviceCategory {
    Scale;
}
