/*
 * Builds one process-wide Ble over a BleNativeImpl on the first initSharedBleApi call and hands it
 * out afterwards. sharedBleApi throws a RuntimeException until then, and later initialization
 * calls return at once.
 */
package com.lanvilio.bravlib;

import android.content.Context;

import com.lanvilio.bravlib.api.Ble;
import com.lanvilio.bravlib.api.BravBleApi;
import com.lanvilio.bravlib.blenative.BleNative;
import com.lanvilio.bravlib.blenative.BleNativeImpl;

public class BravApiProvider {

    private static boolean initFlag = false;

    private static BravBleApi _api = null;

    static public BravBleApi sharedBleApi() {
        if (!initFlag) {
            throw new RuntimeException("需要先调用初始化，才能获取API");
        }
        return _api;
    }

    static public void initSharedBleApi(Context context) {
        if (initFlag) {
            return;
        }
        BleNative bleNative = new BleNativeImpl();
        Ble ble = new Ble(context, bleNative);
        ble.init(context);

        // The listener is attached only after init, so adapter events that arrive before this line
        // reach no one.
        bleNative.onNativeEventListener(ble);
        _api = ble;
        initFlag = true;
    }
}
