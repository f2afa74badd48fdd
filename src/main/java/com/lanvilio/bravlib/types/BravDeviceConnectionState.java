/*
 * Lists the four connection states a device can be in, with a converter from integer codes.
 */
package com.lanvilio.bravlib.types;

public enum BravDeviceConnectionState {
    /**
     * Disconnected
     */
    Disconnected,
    /**
     * Connecting
     */
    Connecting,
    /**
     * connected
     */
    Connected,
    /**
     * Disconnecting state
     */
    Disconnecting;


    /**
     * Codes 1, 2 and 3 give Connecting, Connected and Disconnecting; any other value, e.g. 0 or 7,
     * gives Disconnected.
     */
    public static BravDeviceConnectionState from(int state) {
        switch(state) {
            case 1:
                return Connecting;
            case 2:
                return Connected;
            case 3:
                return Disconnecting;
            default:
                return Disconnected;
        }
    }

}
