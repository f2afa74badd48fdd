/*
 * Callback for connection state changes of one device, identified by its id.
 */
package com.lanvilio.bravlib.api;

import com.lanvilio.bravlib.types.BravDeviceConnectionState;

public interface BravBleConnectionChangeListener {
    void onConnectionChange(String deviceId, BravDeviceConnectionState connectionState);
}
