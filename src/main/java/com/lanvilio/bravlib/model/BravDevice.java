package com.lanvilio.bravlib.model;

import com.lanvilio.bravlib.types.BravBleTransferType;
import com.lanvilio.bravlib.types.BravDeviceCategory;
import com.lanvilio.bravlib.types.BravDeviceProfileType;

/**
 * 蓝牙设备对象，用户抽象各种设备的操作方式
 */
public class BravDevice {
    /**
     * 传输类型，广播、连接等等
     */
    private BravBleTransferType transferType;
    /**
     * 原始的安卓设备
     */
    private BravNativeDevice nativeDevice;
    /**
     * 设备的唯一标记，连接连接过程中BLE使用该标记
     */
    private String mac;
    /**
     * 设备型号，一般是个4位的Hex字符串
     */
    private String modelId;

    /**
     * 判断是不是广播
     * @return true if is broadcast
     */
    public boolean isBroadcast(){
        // False while transferType is unset (null).
        return transferType == BravBleTransferType.Broadcast;
    }

    /**
     * 获取设备的ID或者序列号
     * @return id
     */
    public String getDeviceId() {
        // Same field as getMac: the mac doubles as the device id.
        return mac;
    }

    /**
     * 获取设备的传输类型
     * @return 传输类型
     */
    public BravBleTransferType getTransferType() {
        return transferType;
    }

    /**
     * 设置传输类型
     * @param transferType 传输类型
     */
    public void setTransferType(BravBleTransferType transferType) {
        this.transferType = transferType;
    }

    /**
     * 获取扫描到的原始设备对象，
     * @return 设备对象
     */
    public BravNativeDevice getNativeDevice() {
        return nativeDevice;
    }

    /**
     * 设置原始的扫描设备，一般在扫描到并且通过Profile解析后设置
     * @param nativeDevice 扫描的时候描到的BLE设备
     */
    public void setNativeDevice(BravNativeDevice nativeDevice) {
        this.nativeDevice = nativeDevice;
    }

    /**
     * 获取BLE的Mac，
     * @return mac地址
     */
    public String getMac() {
        return mac;
    }

    /**
     * 设置一个MAC，一般是通过广播和扫描结果规整后再来修改
     * @param mac mac地址
     */
    public void setMac(String mac) {
        // Also changes getDeviceId, since both read this field.
        this.mac = mac;
    }

    /**
     * 获取设备的型号id
     * @return 设备型号，这个在解析数据的时候会用到
     */
    public String getModelId() {
        return modelId;
    }

    /**
     * 设置设备的型号id
     * @param modelId id，一般是4位的Hex
     */
    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    /**
     * 获取当前的设备的Profile，具体的扫描和连接规则需要使用到这个字段
     */
    private String profileId;

    /**
     * 设置设备类型，该字段决定了扫描到的设备如何进行连接，非常重要，不要随意设置
     * @param profileId 所属设备Id
     */
    public void setProfileId(String profileId) {
        // BroadcastScaleProfile stores its own getProfileId here when it accepts a device.
        this.profileId = profileId;
    }

    /**
     * 读取设备型号
     * @return 设备Profile
     */
    public String getProfileId() {
        return profileId;
    }

    /**
     * 记录当前的蓝牙设备的类型（功能归类），在调用的时候用于方便理解该蓝牙设备是做什么用的，但和实际功能无关
     */
    private BravDeviceProfileType profileType = BravDeviceProfileType.BravBroadcastScale;

    /**
     * 设置设备类型
     * @param profileType 设备类型
     */
    public void setProfileType(BravDeviceProfileType profileType) {
        this.profileType = profileType;
    }

    /**
     * 获取设备类型
     * @return 获取设备所属Profile的类型Id
     */
    public BravDeviceProfileType getProfileType() {
        // Defaults to BravBroadcastScale until set.
        return profileType;
    }

    /**
     * 设备品类
     */
    private BravDeviceCategory category = BravDeviceCategory.Scale;

    /**
     * 设置设备的品类，一般在扫描该设备的时候进行设置
     * @param category 设备品类
     */
    public void setCategory(BravDeviceCategory category) {
        this.category = category;
    }

    /**
     * Defaults to Scale until set.
     */
    public BravDeviceCategory getCategory() {
        return category;
    }

}
