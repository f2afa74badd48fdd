package com.lanvilio.bravlib.scale.model;

import com.lanvilio.bravlib.model.BravDevice;

/**
 * Scale state: the last weight, whether the screen is on, and the app MAC bytes.
 */
public class BravScaleDevice extends BravDevice {
    private double weight;
    private boolean isScreenOn;
    private byte[] appMac;

    /**
     * appMac must be set and hold two bytes before calling this. Otherwise the array access throws.
     * Either byte being nonzero means the scale is bound to an app.
     */
    public Boolean isConnected() {
        return this.appMac[0] != 0 || this.appMac[1] != 0;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public boolean isScreenOn() {
        return isScreenOn;
    }

    public void setScreenOn(boolean screenOn) {
        isScreenOn = screenOn;
    }

    public byte[] getAppMac() {
        return appMac;
    }

    /**
     * The array is kept by reference, so later changes by the caller show through.
     */
    public void setAppMac(byte[] appMac) {
        this.appMac = appMac;
    }

}
