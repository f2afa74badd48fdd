/*
 * Routes Bluetooth LE traffic between the app and the platform layer: app calls pass through to a
 * BleNative, and native events come back through the BravNativeDeviceListener methods. Each scan
 * result is offered to the registered profiles, and the first profile that accepts it yields a
 * BravDevice, which is cached by id so it can later be connected by id alone. Connecting asks the
 * matching profile for a BravDeviceHandler and keeps it per device id until disconnection.
 * Connection, readiness and notify events are dispatched to that handler. Broadcast devices skip
 * the native link: they count as connected at once and receive raw scan results instead.
 */
package com.lanvilio.bravlib.api;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lanvilio.bravlib.blenative.BleNative;
import com.lanvilio.bravlib.blenative.BleNativeImpl;
import com.lanvilio.bravlib.blenative.BravNativeDeviceListener;
import com.lanvilio.bravlib.model.BravDevice;
import com.lanvilio.bravlib.model.BravNativeDevice;
import com.lanvilio.bravlib.model.BravScanOptions;
import com.lanvilio.bravlib.profile.BravDeviceHandler;
import com.lanvilio.bravlib.profile.BravDeviceHandlerBle;
import com.lanvilio.bravlib.profile.BravDeviceProfile;
import com.lanvilio.bravlib.scale.broadcast.BroadcastScaleProfile;
import com.lanvilio.bravlib.types.BravBleEnableState;
import com.lanvilio.bravlib.types.BravBleService;
import com.lanvilio.bravlib.types.BravDeviceConnectionState;
import com.lanvilio.bravlib.types.BravErrorCode;
import com.lanvilio.bravlib.types.BravResult;
import com.lanvilio.bravlib.utils.BravLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Ble implements BravBleApi, BravNativeDeviceListener, BravDeviceHandlerBle {
    public static final String tag = "BravBle";

    private Context context;

    private final BleNative bleNative;
    private BravScanOptions scanOptions;

    /**
     * Live handlers keyed by device id. An entry exists from connectDevice until a Disconnected
     * state is reported or the device is closed, and native events for ids not held here are
     * dropped.
     */
    private final Map<String, BravDeviceHandler> handlerMaps = new HashMap<>();
    private final List<BravDeviceProfile> profiles;
    private BravBleEventListener bleEventListener;

    /**
     * Every BravDevice that a profile has accepted, keyed by its id. The id overload of
     * connectDevice resolves through it, and entries are replaced but never removed.
     */
    private final Map<String, BravDevice> deviceCached = new HashMap<>();

    public Ble(Context context) {
        this(context, new BleNativeImpl());
    }

    public Ble(Context context, BleNative bleNative) {
        this.context = context;
        this.bleNative = bleNative;
        // BroadcastScaleProfile is the only registered profile, so only devices it accepts are
        // reported or can be connected.
        profiles = new ArrayList<>();
        profiles.add(new BroadcastScaleProfile());
    }

    @Override
    public BravBleEnableState getBleEnableState() {
        return this.bleNative.getBleEnableState();
    }

    public void init(@NonNull Context context) {
        this.context = context.getApplicationContext();
        this.bleNative.init(context);
    }

    @Override
    public void setBleEventListener(BravBleEventListener listener) {
        this.bleEventListener = listener;
    }

    @Override
    public void close() {
        // Closes and forgets every handler without reporting a Disconnected state, then stops
        // scanning.
        if (handlerMaps.size() > 0) {
            for (BravDeviceHandler handler : handlerMaps.values()) {
                handler.close();
            }
            handlerMaps.clear();
        }
        stopScan();
    }

    @Override
    public BravResult<Void> startScan(BravScanOptions options) {
        // Kept for onNativeDeviceFound, which filters results by these options; stopScan clears
        // it, so later results pass unfiltered.
        this.scanOptions = options;
        return this.bleNative.startScan(options);
    }

    @Override
    public void stopScan() {
        this.scanOptions = null;
        this.bleNative.stopScan();
    }

    @Override
    public <Device extends BravDevice, Options, EventListener> BravResult<BravDeviceHandler> connectDevice(
            Device bravDevice,
            Options options,
            EventListener eventListener,
            BravBleConnectionChangeListener connectionChangeListener) {
        // Picks the profile whose id equals the device's profile id. If none matches,
        // DeviceProfileNotFind is returned and nothing is stored.
        BravDeviceProfile profile = null;
        for (BravDeviceProfile _profile : this.profiles) {
            if (_profile.getProfileId().equals(bravDevice.getProfileId())) {
                profile = _profile;
                break;
            }
        }
        if (profile == null) {
            return BravResult.errorResult(BravErrorCode.DeviceProfileNotFind);
        }

        BravDeviceHandler handler = profile.generateHandler(context, this, bravDevice, options, eventListener, connectionChangeListener);
        // Stored before the first state is reported, so onConnectionChange also reaches this
        // handler's own listener. An existing entry for the same id is replaced.
        handlerMaps.put(bravDevice.getDeviceId(), handler);

        BravLogger.log(tag, "connecting:", bravDevice.getTransferType(), bravDevice.isBroadcast());
        // Broadcast devices report Connected and get onDeviceReady with no services straight away,
        // since their data arrives through scan results passed on in onNativeDeviceFound.
        if (bravDevice.isBroadcast()) {
           //直接返回就是连接上了
            this.onConnectionChange(bravDevice.getDeviceId(), BravDeviceConnectionState.Connected);
            handler.onDeviceReady(new BravBleService[0]);
        }
        else {
            // Other devices report Connecting, and Connected and readiness follow from the native
            // callbacks. Either way the returned result is Success, given before the link exists.
            this.onConnectionChange(bravDevice.getDeviceId(), BravDeviceConnectionState.Connecting);
            this.bleNative.connectDevice(bravDevice.getDeviceId());
        }
        return new BravResult<>(BravErrorCode.Success, handler);
    }

    @Override
    public <Options, EventListener> BravResult<BravDeviceHandler> connectDevice(
            String deviceId,
            Options options,
            EventListener eventListener,
            BravBleConnectionChangeListener connectionChangeListener
    ) {
        // Only devices already accepted from a scan are known here; any other id gives
        // DeviceNotFound.
        BravDevice device = this.deviceCached.get(deviceId);
        if (device == null) {
           return BravResult.errorResult(BravErrorCode.DeviceNotFound);
        }
        return connectDevice(device, options, eventListener, connectionChangeListener);
    }

    @Override
    public void disconnectDevice(String deviceId) {
        BravDeviceHandler handler = handlerMaps.get(deviceId);
        if (handler == null) {
            return;
        }
        // A broadcast device has no link to tear down, so it is closed, reported Disconnected and
        // dropped at once.
        if (handler.getDevice().isBroadcast()) {
            handler.close();
            onConnectionChange(deviceId, BravDeviceConnectionState.Disconnected);
            handlerMaps.remove(deviceId);
        }
        else {
            // A linked device only reports Disconnecting here. Its handler stays until the native
            // layer reports Disconnected, and onNativeDeviceConnectionChange then removes it.
            onConnectionChange(deviceId, BravDeviceConnectionState.Disconnecting);
            this.bleNative.disconnectDevice(deviceId);
        }
    }

    @Override
    public void doAdvertising(byte[] advertiseData) {
        bleNative.doAdvertising(advertiseData);
    }

    @Override
    public void stopAdvertising() {
        bleNative.stopAdvertising();
    }

    @Override
    public void closeDevice(String deviceId) {
        this.disconnectDevice(deviceId);
    }

    @Override
    public void notify(String deviceId, UUID serviceUuid, UUID notifyUUID) {
        this.bleNative.notify(deviceId, serviceUuid, notifyUUID);
    }

    @Override
    public void indicate(String deviceId, UUID serviceUuid, UUID notifyUUID) {
        this.bleNative.indicate(deviceId, serviceUuid, notifyUUID);
    }

    @Override
    public void writeData(String deviceId, UUID serviceUuid, UUID notifyUUID, byte[] data) {
        this.bleNative.writeData(deviceId, serviceUuid, notifyUUID, data);
    }

    @Override
    public void onNativeBleEnableChange(BravBleEnableState bleEnableState) {
        if (this.bleEventListener != null) {
            this.bleEventListener.onBleEnableStateChange(bleEnableState);
        }
    }

    @Override
    public void onNativeDeviceFound(BravNativeDevice nativeDevice) {
        // A connected broadcast device gets every scan result for its id, before the scan filters
        // below are applied.
        BravDeviceHandler handler = this.handlerMaps.get(nativeDevice.getDeviceId());
        if (handler != null) {
            if (handler.getDevice().isBroadcast()) {
                handler.onFoundNativeDevice(nativeDevice);
            }
        }

        Log.d(tag, "扫描到设备：" + nativeDevice.getMac());
        //检查是否是需要的设备
        if (this.scanOptions != null) {

            // A null or empty mac in the options matches every device.
            if (scanOptions.mac != null && scanOptions.mac.length() > 0) {
                if (!scanOptions.mac.equals(nativeDevice.getMac())) {
                    return;
                }
            }
            // The RSSI floor applies only when negative. With minRssi -70, a result at -80 is
            // dropped and one at -60 passes; a value of zero or above turns the floor off.
            if (scanOptions.minRssi < 0) {
                if(scanOptions.minRssi > nativeDevice.getRssi()) {
                    return;
                }
            }
        }
        // Only the first accepting profile reports the device, and the cached entry is refreshed
        // on each accepted result.
        for (BravDeviceProfile profile : this.profiles) {
            BravDevice bravDevice = profile.acceptDevice(nativeDevice);
            if (bravDevice != null) {
                this.deviceCached.put(bravDevice.getDeviceId(), bravDevice);
                if (bleEventListener != null) {
                    this.bleEventListener.onBravDeviceFound(bravDevice);
                }
                break;
            }
        }
    }

    @Override
    public void onNativeDeviceConnectionChange(String deviceId, BravDeviceConnectionState connectionState) {
        BravDeviceHandler handler = this.handlerMaps.get(deviceId);
        if (handler == null) {
            return;
        }
        // Reported before removal, so the handler's own listener still hears Disconnected.
        this.onConnectionChange(deviceId, connectionState);
        if (connectionState == BravDeviceConnectionState.Disconnected) {
            handlerMaps.remove(deviceId);
        }
    }

    @Override
    public void onNativeDeviceReady(String deviceId, BravBleService[] services) {
        BravDeviceHandler handler = this.handlerMaps.get(deviceId);
        if (handler == null) {
            return;
        }
        handler.onDeviceReady(services);
    }

    @Override
    public void onNativeDeviceNotify(String deviceId, byte[] data, UUID serviceUuid, UUID notifyUUID) {
        BravDeviceHandler handler = this.handlerMaps.get(deviceId);
        if (handler == null) {
            return;
        }
        handler.decodeData(data, serviceUuid, notifyUUID);
    }

    /**
     * Notifies the handler's listener first, when a handler exists for the id, then the global
     * event listener, which hears every state change routed through here.
     */
    private void onConnectionChange(String deviceId, BravDeviceConnectionState connectionState) {
        BravDeviceHandler handler = handlerMaps.get(deviceId);
        if (handler != null) {
            if (handler.getConnectionChangeListener() != null) {
                handler.getConnectionChangeListener().onConnectionChange(deviceId, connectionState);
            }
        }
        if (this.bleEventListener != null) {
            this.bleEventListener.onConnectionChange(deviceId, connectionState);
        }
    }

}
