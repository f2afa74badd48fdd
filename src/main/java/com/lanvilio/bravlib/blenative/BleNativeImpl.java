/*
 * Wraps the Android Bluetooth adapter for scanning, GATT links, notification subscription, writes
 * and non-connectable advertising. Scan results are cached per id and forwarded to the listener,
 * and connectDevice can only open a GATT link to a device in that cache. Link, discovery and
 * characteristic events come back through one shared BluetoothGattCallback, which schedules
 * service discovery after connecting and drops and closes the GATT on disconnection. init must run
 * before any other call, since it obtains the manager and adapter and registers for adapter state
 * broadcasts.
 */
package com.lanvilio.bravlib.blenative;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.lanvilio.bravlib.model.BravNativeDevice;
import com.lanvilio.bravlib.model.BravScanOptions;
import com.lanvilio.bravlib.types.BravBleEnableState;
import com.lanvilio.bravlib.types.BravBleService;
import com.lanvilio.bravlib.types.BravDeviceConnectionState;
import com.lanvilio.bravlib.types.BravErrorCode;
import com.lanvilio.bravlib.types.BravResult;
import com.lanvilio.bravlib.utils.BravLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class BleNativeImpl implements BleNative {

    public static final String tag = "BleNativeImpl";

    /**
     * The client characteristic configuration descriptor, 0x2902.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private Context context;

    private BravNativeDeviceListener listener;

    /**
     * Keyed by device id. Every scan result replaces its entry, and only cached devices can be
     * connected. Synchronized, since the GATT callback reads it on a binder thread.
     */
    private Map<String, BravNativeDevice> deviceCached = Collections.synchronizedMap(new HashMap<>());
    /**
     * One GATT per id. It is removed and closed when Disconnected is reported, on a binder thread.
     */
    private Map<String, BluetoothGatt> gattCached = Collections.synchronizedMap(new HashMap<>());

    /**
     * Forwards only the final on and off states, re-reading the adapter instead of using the
     * extra. Turning-on and turning-off steps are ignored, and so is a missing extra, which reads
     * as 0.
     */
    private BroadcastReceiver enableStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener == null) {
                return;
            }
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueState) {
                    case BluetoothAdapter.STATE_OFF:
                        listener.onNativeBleEnableChange(getBleEnableState());
                        break;
                    case BluetoothAdapter.STATE_ON:
                        listener.onNativeBleEnableChange(getBleEnableState());
                        break;
                }
            }
        }
    };

    private ScanCallback scannerCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // While no listener is set, results are dropped before caching, so devices seen then
            // cannot be connected.
            if (result == null || listener == null) {
                return;
            }

            // A new snapshot is made per result, so the cached entry always holds the latest scan
            // record and RSSI.
            BravNativeDevice nativeDevice = new BravNativeDevice(result.getDevice(), result.getScanRecord(), result.getRssi());
            deviceCached.put(nativeDevice.getDeviceId(), nativeDevice);

            listener.onNativeDeviceFound(nativeDevice);
        }
    };

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BravNativeDevice device = deviceCached.get(gatt.getDevice().getAddress());
            if (device == null) {
                gatt.disconnect();
            }

            BravDeviceConnectionState connectionState = BravDeviceConnectionState.from(newState);

            if (connectionState == BravDeviceConnectionState.Connected) {
                // Service discovery starts 600 ms after Connected, on the main thread. The
                // listener hears Connected first, and readiness follows from onServicesDiscovered.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gatt.discoverServices();
                    }
                }, 600);
            }

            else if (connectionState == BravDeviceConnectionState.Disconnected) {
                // Dropped from the cache before the listener hears Disconnected, so writes and
                // subscriptions issued from that callback find no GATT and return.
                gattCached.remove(gatt.getDevice().getAddress());
                gatt.close();
            }
            if (listener != null) {
                // The remote address serves as the device id for every GATT event, so it has to
                // match the id used when connecting, or the cleanup above misses the entry.
                listener.onNativeDeviceConnectionChange(gatt.getDevice().getAddress(), connectionState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (listener == null) {
                return;
            }

            // Success reports readiness with an empty service list, so handlers receive no
            // discovered services. A failed discovery disconnects instead of reporting readiness.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                listener.onNativeDeviceReady(gatt.getDevice().getAddress(), new BravBleService[0]);
            }
            else {
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (listener == null) {
                return;
            }
            // Passes the characteristic's current value along with its service and characteristic
            // UUIDs, which Ble hands to the device's handler for decoding.
            listener.onNativeDeviceNotify(gatt.getDevice().getAddress(), characteristic.getValue(),
                    characteristic.getService().getUuid(), characteristic.getUuid());
        }
    };

    /**
     * Only logs the outcome of startAdvertising; no result reaches the listener.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.d(tag, "广播启动成功");

        }
        public void onStartFailure(int errorCode) {
            BravLogger.error(tag, "start advertise fail :" ,errorCode);
        }
    };

    @Override
    public BravBleEnableState getBleEnableState() {
        // init must have run first, since the manager is set there.
        return bluetoothManager.getAdapter().isEnabled() ? BravBleEnableState.Enable : BravBleEnableState.Disable;
    }

    @Override
    public void onNativeEventListener(BravNativeDeviceListener listener) {
        this.listener = listener;
    }

    @Override
    public void init(Context context) {
        // Keeps the application context for connectGatt and the receiver, so an Activity passed in
        // is not held.
        this.context = context.getApplicationContext();
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From here on, adapter on/off changes reach enableStateListener.
        this.context.registerReceiver(enableStateListener, filter);
    }

    @Override
    public BravResult<Void> startScan(BravScanOptions options) {
        // A disabled adapter gives BluetoothDisabled and starts no scan.
        if (getBleEnableState() == BravBleEnableState.Disable) {
            BravLogger.log(tag, "Bluetooth is disabled");
            return BravResult.errorResult(BravErrorCode.BluetoothDisabled);
        }
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();

        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // No scan filters are set, so every advertisement in range is reported, and filtering by
        // mac and RSSI happens in the listener.
        scanner.startScan(null, scanSettings, scannerCallback);
        return BravResult.successResult();
    }

    @Override
    public void stopScan() {
        // The same callback instance identifies the scan to stop.
        bluetoothAdapter.getBluetoothLeScanner().stopScan(scannerCallback);
    }

    @Override
    public BravResult<Void> connectDevice(String deviceId) {

        // Only devices seen by a scan can be connected; others give DeviceNotFound.
        BravNativeDevice device = deviceCached.get(deviceId);
        if (device == null) {
            BravLogger.error(tag, " Device with ", deviceId, " not exists, please pass a correct deviceId");
            return BravResult.errorResult(BravErrorCode.DeviceNotFound);
        }
        BluetoothGatt gatt;
        // Direct connection, with autoConnect false. From API 23 the overload that takes a
        // transport exists, and the LE transport is requested explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        else {
            gatt = device.getDevice().connectGatt(context, false, gattCallback);
        }
        // Replaces and closes any earlier GATT for the same id.
        BluetoothGatt earlier = gattCached.put(deviceId, gatt);
        if (earlier != null) {
            earlier.close();
        }


        // Success only means the attempt started; the outcome arrives in onConnectionStateChange.
        return BravResult.successResult();
    }

    @Override
    public void disconnectDevice(String deviceId) {
        // Only requests the disconnect; an id with no GATT is ignored.
        BluetoothGatt gatt = gattCached.get(deviceId);
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
    }

    @Override
    public void doAdvertising(byte[] advertiseData) {
        // Turns the first 16 bytes into a 128-bit UUID string in byte order, grouped 4-2-2-2-6, so
        // bytes 00 01 … 0F give 00010203-0405-0607-0809-0A0B0C0D0E0F. Formatter prints a Byte as
        // unsigned hex, so byte -1 gives FF. Any later bytes are ignored, and fewer than 16 throw
        // ArrayIndexOutOfBoundsException.
        String uuidString = String.format(
                "%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                advertiseData[0], advertiseData[1], advertiseData[2], advertiseData[3],
                advertiseData[4], advertiseData[5],
                advertiseData[6], advertiseData[7],
                advertiseData[8], advertiseData[9],
                advertiseData[10], advertiseData[11], advertiseData[12], advertiseData[13],advertiseData[14], advertiseData[15]
        );

        BravLogger.log(tag, "advertise:", uuidString);
        UUID uuid = UUID.fromString(uuidString);

        // The advertisement carries only that service UUID, without the device name or transmit
        // power.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(new ParcelUuid(uuid))
                .setIncludeTxPowerLevel(false)
                .build();

        bluetoothAdapter.getBluetoothLeAdvertiser().startAdvertising(buildSettings(), data, buildResponseData(), advertiseCallback);
    }

    @Override
    public void stopAdvertising() {
        // Stops the advertising started with this same callback.
        bluetoothAdapter.getBluetoothLeAdvertiser().stopAdvertising(advertiseCallback);
    }

    @Override
    public void closeDevice(String deviceId) {

    }

    /**
     * Takes the same subscription path as indicate and differs only in the descriptor value
     * written.
     */
    @Override
    public void notify(String deviceId, UUID serviceUuid, UUID notifyUUID) {
        subscribe(deviceId, serviceUuid, notifyUUID, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    @Override
    public void indicate(String deviceId, UUID serviceUuid, UUID notifyUUID) {
        subscribe(deviceId, serviceUuid, notifyUUID, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    @Override
    public void writeData(String deviceId, UUID serviceUuid, UUID notifyUUID, byte[] data) {
        // Does nothing without a GATT for the id. The characteristic written is the one named by
        // notifyUUID, using its default write type.
        BluetoothGatt gatt = gattCached.get(deviceId);
        if (gatt == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(notifyUUID);
        characteristic.setValue(data);
        // Android's BluetoothGatt runs one operation at a time per link, so a write issued while
        // another operation is pending is refused, and callers need to space them out.
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Turns on notifications or indications, as the value written to the descriptor 0x2902 says.
     */
    private void subscribe(String deviceId, UUID serviceUuid, UUID notifyUUID, byte[] configValue) {
        BluetoothGatt gatt = gattCached.get(deviceId);
        if (gatt == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(notifyUUID);
        // This turns on local delivery to onCharacteristicChanged, and the descriptor write below
        // tells the device itself to start sending. Data arrives only when both are done.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        descriptor.setValue(configValue);
        gatt.writeDescriptor(descriptor);
    }

    private AdvertiseSettings buildSettings() {
        // Non-connectable, so centrals cannot open a link. Low latency and high power are set, and
        // a timeout of 0 keeps advertising until stopAdvertising.
        return new AdvertiseSettings.Builder()
                .setConnectable(false)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setTimeout(0)
                .build();
    }

    private AdvertiseData buildResponseData() {
        // Empty scan response, with no name or transmit power.
        return new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build();
    }
}
