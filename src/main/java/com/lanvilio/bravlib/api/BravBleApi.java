/*
 * Declares the public Bluetooth LE surface: adapter state, an app-wide event listener, scanning,
 * connecting by device object or by id, and disconnecting.
 */
package com.lanvilio.bravlib.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvilio.bravlib.model.BravDevice;
import com.lanvilio.bravlib.model.BravScanOptions;
import com.lanvilio.bravlib.profile.BravDeviceHandler;
import com.lanvilio.bravlib.types.BravBleEnableState;
import com.lanvilio.bravlib.types.BravResult;

public interface BravBleApi {

    /**
     * 获取当前蓝牙活跃状态
     */
    BravBleEnableState getBleEnableState();

    void setBleEventListener(BravBleEventListener listener);
    void close();

    /**
     * 开始扫描设备
     */
    BravResult<Void> startScan(BravScanOptions option);
    void stopScan();

    /**
     * Connects a device found by a scan. The result carries the profile's handler, or an error
     * code when no profile matches.
     */
    @Nullable  <Device extends BravDevice, Options, EventListener> BravResult<BravDeviceHandler> connectDevice(
            Device device,
            Options options,
            EventListener eventListener,
            BravBleConnectionChangeListener connectionChangeListener);

    /**
     * Same as above, but looks the device up by id among those a scan has accepted.
     */
    @NonNull <Options, EventListener> BravResult<BravDeviceHandler> connectDevice(
            String deviceId,
            Options options,
            EventListener eventListener,
            BravBleConnectionChangeListener connectionChangeListener);

    void disconnectDevice(String deviceId);
}
