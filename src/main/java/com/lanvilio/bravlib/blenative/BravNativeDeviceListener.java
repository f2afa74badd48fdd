/*
 * Events the platform layer raises toward Ble: adapter on/off changes, each scan result, link
 * state changes, readiness after service discovery, and characteristic notifications with their
 * service and characteristic UUIDs. BleNativeImpl identifies the device in GATT events by its
 * remote address.
 */
package com.lanvilio.bravlib.blenative;

import com.lanvilio.bravlib.model.BravNativeDevice;
import com.lanvilio.bravlib.types.BravBleEnableState;
import com.lanvilio.bravlib.types.BravBleService;
import com.lanvilio.bravlib.types.BravDeviceConnectionState;

import java.util.UUID;

/**
 * 设备的原生事件回调
 */
public interface BravNativeDeviceListener {
    void onNativeBleEnableChange(BravBleEnableState bleEnableState);
    void onNativeDeviceFound(BravNativeDevice nativeDevice);
    void onNativeDeviceConnectionChange(
            String deviceId, BravDeviceConnectionState connectionState);
    void onNativeDeviceReady(String deviceId, BravBleService[] services);
    void onNativeDeviceNotify(String deviceId, byte[] data, UUID serviceUuid, UUID notifyUUID);
}
