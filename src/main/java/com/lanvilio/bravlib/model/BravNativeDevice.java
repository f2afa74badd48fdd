/*
 * Wraps one scan result: an Android BluetoothDevice, its ScanRecord and the signal strength. It
 * exposes the address, the name and the vendor advertisement bytes that profiles inspect to accept
 * a device and that handlers decode.
 */
package com.lanvilio.bravlib.model;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

/**
 * 蓝牙设备的Android原本的Device对象
 */
@SuppressLint("MissingPermission")
public class BravNativeDevice {

    /**
     * 设备
     */
    private BluetoothDevice device;
    /**
     * 扫描数据
     */
    private ScanRecord scanRecord;

    /**
     * 蓝牙设备信息强度
     */
    private int rssi;

    public BravNativeDevice(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    /**
     * Leaves rssi at 0.
     */
    public BravNativeDevice(BluetoothDevice device, ScanRecord scanRecord) {
        this.device = device;
        this.scanRecord = scanRecord;
    }

    /**
     * 获取蓝牙设备的名称
     * @return 名称，可能为空
     */
    public String getName() {
        return device.getName();
    }

    /**
     * 获取蓝牙设备MAC
     * @return Mac地址
     */
    public String getMac() {
        // getMac and getDeviceId both return the BluetoothDevice address.
        return device.getAddress();
    }

    /**
     * 获取设备的ID
     * 对于BLE来说，是mac地址
     */
    public String getDeviceId() {
        return device.getAddress();
    }

    /**
     * 获取蓝牙设备的信号强度
     * @return 信号强度
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * 获取广播中厂商定义的部分
     * @return 数据
     */
    public byte[] getManufacturerSpecificData() {
        // Looks up manufacturer data under id 0xffff. It returns an empty array when there is no
        // ScanRecord or no manufacturer data at all. The keyed lookup returns null when the record
        // has no entry for 0xffff, and callers check for that.
        return scanRecord != null && scanRecord.getManufacturerSpecificData() != null ? scanRecord.getManufacturerSpecificData(0xffff) : new byte[0];
    }

    /**
     * 获取原始的Android蓝牙设备对象
     * @return 蓝牙设备
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * 获取原始的Android蓝牙ScanRecord对象
     * @return ScanRecord
     */
    public ScanRecord getScanRecord() {
        return scanRecord;
    }

}
