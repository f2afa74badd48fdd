/*
 * Platform Bluetooth layer behind Ble. It reports events to the listener set through
 * onNativeEventListener and inherits the per-device GATT operations from BravDeviceHandlerBle.
 * init must run before the other calls, since BleNativeImpl obtains the adapter there.
 */
package com.lanvilio.bravlib.blenative;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanvilio.bravlib.model.BravScanOptions;
import com.lanvilio.bravlib.profile.BravDeviceHandlerBle;
import com.lanvilio.bravlib.types.BravBleEnableState;
import com.lanvilio.bravlib.types.BravResult;

public interface BleNative extends BravDeviceHandlerBle {
    BravBleEnableState getBleEnableState();
    void onNativeEventListener(BravNativeDeviceListener listener);
    void init(@NonNull Context context);
    BravResult<Void> startScan(BravScanOptions options);
    void stopScan();
    BravResult<Void> connectDevice(String deviceId);
    void disconnectDevice(String deviceId);
}
