/*
 * Holds the optional MAC and minimum RSSI for a manual scan. Constructors without minRssi leave it
 * at 0, and the no-argument constructor also leaves mac null.
 */
package com.lanvilio.bravlib.model;

/**
 * 手动扫描的时候给到的扫描条件
 */
public class BravScanOptions {
    /**
     * 是否指定某个蓝牙MAC，为空都不过滤
     */
    public String mac;
    /**
     * 设置最小信号强度下限，小于这个强度的不扫描，控制扫描范围
     * 不设置都不过滤
     */
    public int minRssi;

    /**
     * 扫描指定的设备，并限制广播信号强度下限
     */
    public BravScanOptions(String mac, int minRssi) {
        this.mac = mac;
        this.minRssi = minRssi;
    }
    /**
     * 扫描指定的设备，但不限制广播信号强度
     */
    public BravScanOptions(String mac) {
        this.mac = mac;
    }

    /**
     * 不指定设备，也不限制广播信号强度
     */
    public BravScanOptions() {
    }
}
