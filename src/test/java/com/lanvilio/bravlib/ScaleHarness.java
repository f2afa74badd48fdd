package com.lanvilio.bravlib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.lanvilio.bravlib.api.BravBleApi;
import com.lanvilio.bravlib.api.BravBleEventListener;
import com.lanvilio.bravlib.blenative.BleNativeImpl;
import com.lanvilio.bravlib.model.BravDevice;
import com.lanvilio.bravlib.model.BravScanOptions;
import com.lanvilio.bravlib.scale.BravScaleEventListener;
import com.lanvilio.bravlib.scale.model.BravScaleData;
import com.lanvilio.bravlib.scale.model.BravScaleOriginData;
import com.lanvilio.bravlib.types.BravBleEnableState;
import com.lanvilio.bravlib.types.BravDeviceConnectionState;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's side of a test: the library from BravApiProvider on Robolectric's phone, with every
 * event recorded. The scale's side is the scan results that feed() hands to the scanner.
 */
public class ScaleHarness implements BravBleEventListener, BravScaleEventListener {
    public static final String MAC = "C0:11:22:33:44:55";

    public final List<BravBleEnableState> enableStates = new ArrayList<>();
    public final List<BravDevice> found = new ArrayList<>();
    public final List<BravDeviceConnectionState> states = new ArrayList<>();
    public final List<Double> unsteady = new ArrayList<>();
    public final List<BravScaleData> measured = new ArrayList<>();
    public final List<BravScaleOriginData[]> offline = new ArrayList<>();

    public final Context context = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter =
            ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    public BravBleApi api;

    /**
     * Inits the provider afresh (its instance outlives a test in Robolectric's sandbox), with the
     * adapter on or off and this harness as the app's listener.
     */
    public static ScaleHarness start(boolean enabled) throws Exception {
        Field initFlag = BravApiProvider.class.getDeclaredField("initFlag");
        initFlag.setAccessible(true);
        initFlag.set(null, false);
        ScaleHarness harness = new ScaleHarness();
        shadowOf(harness.adapter).setEnabled(enabled);
        BravApiProvider.initSharedBleApi(harness.context);
        harness.api = BravApiProvider.sharedBleApi();
        harness.api.setBleEventListener(harness);
        return harness;
    }

    public static ScaleHarness scanning(BravScanOptions options) throws Exception {
        ScaleHarness harness = start(true);
        harness.api.startScan(options);
        return harness;
    }

    /**
     * A scale's manufacturer data: 0x35 0x36, its mac, the weight in hundredths of a kg, no
     * impedance, app mac 00 00, the status, model id 0A B1 and counter 0.
     */
    public static byte[] packet(int weight, int status) {
        byte[] data = new byte[24];
        data[0] = 0x35;
        data[1] = 0x36;
        for (int i = 2; i < 8; i++) {
            data[i] = (byte) (0x10 + i);
        }
        data[8] = (byte) (weight >> 8);
        data[9] = (byte) weight;
        data[17] = (byte) status;
        data[18] = 0x0A;
        data[19] = (byte) 0xB1;
        return data;
    }

    /**
     * Hands the data, under company id 0xFFFF, to every scan callback, as the scanner does.
     */
    public static void feed(BluetoothAdapter adapter, String mac, int rssi, byte[] data) {
        byte[] record = new byte[data.length + 4];
        record[0] = (byte) (data.length + 3);
        record[1] = record[2] = record[3] = (byte) 0xFF;
        System.arraycopy(data, 0, record, 4, data.length);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), rssi, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public void feed(byte[] data) {
        feed(adapter, MAC, -50, data);
    }

    /**
     * The 16 bytes of the library's latest advertisement, from the uuid BleNativeImpl logs as it
     * starts it (Robolectric's advertiser keeps no data that the four-argument start passes).
     */
    public static byte[] lastAdvert() {
        String uuid = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BleNativeImpl.tag)) {
            if (item.msg.startsWith("advertise:,")) {
                uuid = item.msg.substring("advertise:,".length());
            }
        }
        UUID advert = UUID.fromString(uuid);
        return ByteBuffer.allocate(16).putLong(advert.getMostSignificantBits()).putLong(advert.getLeastSignificantBits()).array();
    }

    @Override
    public void onBleEnableStateChange(BravBleEnableState bleEnableState) {
        enableStates.add(bleEnableState);
    }

    @Override
    public void onBravDeviceFound(BravDevice device) {
        found.add(device);
    }

    @Override
    public void onConnectionChange(String deviceId, BravDeviceConnectionState connectionState) {
        states.add(connectionState);
    }

    @Override
    public void onGetUnsteadyWeight(String deviceId, double weight) {
        unsteady.add(weight);
    }

    @Override
    public void onMeasureComplete(String deviceId, BravScaleData scaleData) {
        measured.add(scaleData);
    }

    @Override
    public void onGetOfflineData(String deviceId, BravScaleOriginData[] originDataList) {
        offline.add(originDataList);
    }
}
