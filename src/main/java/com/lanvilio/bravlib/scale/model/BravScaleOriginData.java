package com.lanvilio.bravlib.scale.model;

import java.util.Date;

/**
 * One raw weighing as the scale sent it: weight in kg, impedance, the scale's mac and when it was
 * measured.
 */
public class BravScaleOriginData {
    private double weight;
    private int impedance;
    private String mac;
    private Date measureTime;

    /**
     * Measured now.
     */
    public BravScaleOriginData(double weight, int impedance, String mac) {
        this(weight, impedance, mac, new Date());
    }

    /**
     * Offline records pass the time they were measured.
     */
    public BravScaleOriginData(double weight, int impedance, String mac, Date measureTime) {
        this.weight = weight;
        this.impedance = impedance;
        this.mac = mac;
        this.measureTime = measureTime;
    }

    public double getWeight() {
        return weight;
    }

    public int getImpedance() {
        return impedance;
    }

    public String getMac() {
        return mac;
    }

    public Date getMeasureTime() {
        return measureTime;
    }
}
