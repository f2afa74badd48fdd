/*
 * App-wide listener that adds adapter on/off changes and accepted scan results to the inherited
 * connection callback.
 */
package com.lanvilio.bravlib.api;

import com.lanvilio.bravlib.model.BravDevice;
import com.lanvilio.bravlib.types.BravBleEnableState;

public interface BravBleEventListener extends BravBleConnectionChangeListener {

    void onBleEnableStateChange(BravBleEnableState bleEnableState);

    /**
     * 找到符合条件的设备时
     */
    void onBravDeviceFound(BravDevice device);

}
