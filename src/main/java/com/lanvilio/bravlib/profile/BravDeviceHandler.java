/*
 * Contract for the per-device object that a profile's generateHandler creates once acceptDevice
 * takes a scan. It is fed advertisements through onFoundNativeDevice, connection readiness through
 * onDeviceReady and characteristic data through decodeData, and close releases it.
 */
package com.lanvilio.bravlib.profile;

import com.lanvilio.bravlib.api.BravBleConnectionChangeListener;
import com.lanvilio.bravlib.model.BravDevice;
import com.lanvilio.bravlib.model.BravNativeDevice;
import com.lanvilio.bravlib.types.BravBleService;

import java.util.UUID;

/**
 * 设备处理器，当扫描到设备，并且验证是代理支持的设备之后，需要生成对应的Handler去处理后续的过程
 */
public interface BravDeviceHandler<Device extends BravDevice, Options, EventListener> {
    
    /**
     * Returns the listener given to generateHandler.
     */
    public EventListener getEventListener();

    public Device getDevice();

    public BravBleConnectionChangeListener getConnectionChangeListener();

    //============== 供调用方操作的方法 ================

    /**
     * 当设备已经连接上准备好的时候
     *
     */
    public void onDeviceReady(BravBleService[] services);

    /**
     * 当扫描到设备的时候，一般是蓝牙广播设备需要用到
     */
    public void onFoundNativeDevice(BravNativeDevice nativeDevice);

    /**
     * 解析数据为对象的过程，会先从SDK调用过来后，再向应用层回调
     */
    public void decodeData(byte[] data, UUID serviceUuid, UUID notifyUUID);

    /**
     * 关闭使用结束，如果是蓝牙则需要关闭蓝牙，其他的仅作回收
     */
    public void close();
}
