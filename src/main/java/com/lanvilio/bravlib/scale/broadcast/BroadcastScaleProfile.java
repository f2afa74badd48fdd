/*
 * Recognizes broadcast scales from scanned manufacturer data and turns an accepted scan into a
 * BravScaleDevice carrying this profile's id. It also creates one BroadcastScaleHandler per device
 * to process that device's later broadcasts. acceptDevice is the gate: it returns null for any
 * scan without the expected header, so only matching scans reach buildScaleDevice.
 */
package com.lanvilio.bravlib.scale.broadcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvilio.bravlib.api.BravBleConnectionChangeListener;
import com.lanvilio.bravlib.model.BravNativeDevice;
import com.lanvilio.bravlib.profile.BravDeviceHandler;
import com.lanvilio.bravlib.profile.BravDeviceHandlerBle;
import com.lanvilio.bravlib.profile.BravDeviceProfile;
import com.lanvilio.bravlib.scale.BravScaleEventListener;
import com.lanvilio.bravlib.scale.model.BravScaleDataOptions;
import com.lanvilio.bravlib.scale.model.BravScaleDevice;
import com.lanvilio.bravlib.types.BravBleTransferType;
import com.lanvilio.bravlib.types.BravDeviceCategory;
import com.lanvilio.bravlib.utils.BravUtils;

/**
 * 广播的蓝牙体脂仪
 * 回复给秤的广播数据16byte：
 * 0~5： 秤的mac
 * 6： 0x00心跳、0x01连接、0x02离线数据确认、0x03称重数据确认
 * 7，8：app mac
 */
public class BroadcastScaleProfile
        implements BravDeviceProfile<BravScaleDevice, BravScaleDataOptions, BravScaleEventListener> {

    public static final String tag = "BroadcastScaleProfile";

    @Override
    public String getProfileId() {
        // Stored on each accepted device through setProfileId, which ties the device back to this
        // profile.
        return "BroadcastScaleProfile";
    }

    @Override
    @Nullable
    public BravScaleDevice acceptDevice(BravNativeDevice nativeDevice) {
        byte[] manufacturerData = nativeDevice.getManufacturerSpecificData();
        if (manufacturerData == null || manufacturerData.length == 0) {
            return null;
        }
        // Needs at least 20 bytes, so that bytes 18-19 read by buildScaleDevice exist, plus the
        // two header bytes 0x35 and 0x36.
        if (manufacturerData.length >= 20 &&
                manufacturerData[0] == (byte)0x35 &&
                manufacturerData[1] == (byte)0x36) {
            return buildScaleDevice(nativeDevice);
        }

        return null;
    }


    @Override
    public BravDeviceHandler<BravScaleDevice, BravScaleDataOptions, BravScaleEventListener> generateHandler(
            @NonNull Context context,
            @NonNull BravDeviceHandlerBle handlerBle,
            @NonNull BravScaleDevice device,
            @NonNull BravScaleDataOptions scaleDataOption,
            @NonNull BravScaleEventListener scaleEventListener,
            @Nullable BravBleConnectionChangeListener connectionChangeListener) {

        return new BroadcastScaleHandler(context, handlerBle, device, scaleDataOption, scaleEventListener, connectionChangeListener);
    }


    private BravScaleDevice buildScaleDevice(BravNativeDevice nativeDevice) {
        byte[] manufacturerData = nativeDevice.getManufacturerSpecificData();
        
        BravScaleDevice device = new BravScaleDevice();
        device.setNativeDevice(nativeDevice);
        device.setMac(nativeDevice.getMac());
        device.setScreenOn(true);
        device.setProfileId(getProfileId());
        device.setTransferType(BravBleTransferType.Broadcast);
        device.setCategory(BravDeviceCategory.Scale);
        // The model id is bytes 18-19 as four uppercase hex digits; for example, 0x12 and 0xAB
        // give "12AB".
        device.setModelId(String.format("%02X%02X", manufacturerData[18], manufacturerData[19]));
        // App MAC the scale is advertising; 00 00 means it is unbound, and the handler answers
        // that with a connect packet.
        device.setAppMac(new byte[]{manufacturerData[11], manufacturerData[12]});
        // Weight is taken from bytes 8-9 as received, without the XOR key that the handler applies
        // for bound scales.
        if (!device.isConnected()) {
            double weight = BravUtils.buildWeight(manufacturerData[8], manufacturerData[9]);
            device.setWeight(weight);
        }

        return device;
    }
}
