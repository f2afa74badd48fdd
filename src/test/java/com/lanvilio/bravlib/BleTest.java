/*
 * Robolectric tests of the shared library API, driven from the app's side. Each test builds a
 * ScaleHarness, which resets the provider and registers itself as listener, then switches the
 * adapter, calls the API or feeds broadcasts, and checks the events the harness recorded.
 * Broadcasts reach the library only through callbacks registered with the shadow scanner, so any
 * test that feeds data must start a scan first. Timeouts are tested by advancing the main looper.
 * The last test joins Ble and BleNativeImpl by hand to reach GATT writes and notifications.
 */
package com.lanvilio.bravlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.lanvilio.bravlib.api.Ble;
import com.lanvilio.bravlib.api.BravLoggerListener;
import com.lanvilio.bravlib.blenative.BleNativeImpl;
import com.lanvilio.bravlib.model.BravScanOptions;
import com.lanvilio.bravlib.profile.BravDeviceHandler;
import com.lanvilio.bravlib.scale.model.BravScaleDataOptions;
import com.lanvilio.bravlib.scale.model.BravScaleDevice;
import com.lanvilio.bravlib.scale.model.BravScaleUser;
import com.lanvilio.bravlib.scale.typs.BravScaleUnit;
import com.lanvilio.bravlib.types.BravBleEnableState;
import com.lanvilio.bravlib.types.BravBleTransferType;
import com.lanvilio.bravlib.types.BravDeviceConnectionState;
import com.lanvilio.bravlib.types.BravErrorCode;
import com.lanvilio.bravlib.types.BravGender;
import com.lanvilio.bravlib.types.BravResult;
import com.lanvilio.bravlib.utils.BravLogger;
import com.lanvilio.bravlib.utils.BravUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleTest {

    /**
     * Shared by every connect below; none of the body figures this user would drive are asserted
     * in this class.
     */
    static final BravScaleDataOptions OPTIONS =
            new BravScaleDataOptions(new BravScaleUser(BravGender.Male, 175, 30), BravScaleUnit.kg);

    @Test
    public void enableStateFollowsTheAdapterAndItsBroadcast() throws Exception {
        // The adapter starts off, so the first reading is Disable and no enable event has been
        // recorded yet.
        ScaleHarness harness = ScaleHarness.start(false);
        assertEquals(BravBleEnableState.Disable, harness.api.getBleEnableState());

        shadowOf(harness.adapter).setEnabled(true);
        harness.context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Robolectric delivers the broadcast on the main looper, so without idling it the listener
        // list would still be empty at the next assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BravBleEnableState.Enable, harness.api.getBleEnableState());
        // Exactly one event: the Disable seen at start was read, not reported, and only the change
        // reaches the listener.
        assertEquals(Arrays.asList(BravBleEnableState.Enable), harness.enableStates);
    }

    @Test
    public void startScanWithTheAdapterOffStartsNoScan() throws Exception {
        ScaleHarness harness = ScaleHarness.start(false);

        BravResult<Void> result = harness.api.startScan(new BravScanOptions());

        // With the adapter off the call fails with BluetoothDisabled and registers no scan
        // callback, so a later feed() would reach nothing.
        assertEquals(BravErrorCode.BluetoothDisabled, result.getCode());
        assertTrue(shadowOf(harness.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aScaleBroadcastIsReportedWithItsModelAndWeight() throws Exception {
        ScaleHarness harness = ScaleHarness.scanning(new BravScanOptions());
        byte[] other = ScaleHarness.packet(7000, 0);
        // This packet differs from a scale packet only in its first byte, so it is not reported,
        // and found holds one device, not two.
        other[0] = 0x12;

        harness.feed(other);
        harness.feed(ScaleHarness.packet(7000, 0));

        assertEquals(1, harness.found.size());
        BravScaleDevice device = (BravScaleDevice) harness.found.get(0);
        assertEquals(ScaleHarness.MAC, device.getDeviceId());
        // Bytes 18 and 19 of the packet, 0x0A and 0xB1, come back as the four hex digits "0AB1".
        assertEquals("0AB1", device.getModelId());
        // Bytes 8 and 9 hold 7000 hundredths of a kg, big-endian, which reads as 70.0 kg.
        assertEquals(70.0, device.getWeight(), 0);
    }

    @Test
    public void scanFiltersDropWeakSignalsAndOtherMacs() throws Exception {
        ScaleHarness harness = ScaleHarness.scanning(new BravScanOptions(null, -70));
        // The -70 floor drops a sighting at -80 and keeps the one at -60.
        ScaleHarness.feed(harness.adapter, ScaleHarness.MAC, -80, ScaleHarness.packet(7000, 0));
        assertTrue(harness.found.isEmpty());
        ScaleHarness.feed(harness.adapter, ScaleHarness.MAC, -60, ScaleHarness.packet(7000, 0));
        assertEquals(1, harness.found.size());

        // Restarting the scan with a filter on another mac means the broadcast from MAC adds
        // nothing, so found stays at one.
        harness.api.startScan(new BravScanOptions("C0:00:00:00:00:01"));
        harness.feed(ScaleHarness.packet(7000, 0));
        assertEquals(1, harness.found.size());
    }

    @Test
    public void aScaleBoundToAnAppIsFoundWithoutItsWeight() throws Exception {
        ScaleHarness harness = ScaleHarness.scanning(new BravScanOptions());
        byte[] bound = ScaleHarness.packet(7000, 0);
        // A nonzero byte in the app-mac field (bytes 11 and 12) marks the scale as bound to an
        // app, so its weight is no longer plain.
        bound[12] = 0x05;

        harness.feed(bound);

        // The device is still reported, but its weight reads 0.
        assertEquals(0.0, ((BravScaleDevice) harness.found.get(0)).getWeight(), 0);
    }

    @Test
    public void connectByIdReportsConnectedAtOnceAndUnknownIdsAreNotFound() throws Exception {
        ScaleHarness harness = ScaleHarness.scanning(new BravScanOptions());
        // Connecting by id only works for a device a scan has already reported.
        harness.feed(ScaleHarness.packet(7000, 0));

        BravResult<BravDeviceHandler> result = harness.api.connectDevice(ScaleHarness.MAC, OPTIONS, harness, null);
        BravResult<BravDeviceHandler> unknown = harness.api.connectDevice("C0:00:00:00:00:01", OPTIONS, harness, null);

        assertTrue(result.isSuccess());
        assertEquals(ScaleHarness.MAC, result.getData().getDevice().getDeviceId());
        // A broadcast scale goes straight to Connected, with no Connecting step; compare the GATT
        // connection at the end of this class.
        assertEquals(Arrays.asList(BravDeviceConnectionState.Connected), harness.states);
        // An id never seen in a scan fails with DeviceNotFound and adds no state.
        assertEquals(BravErrorCode.DeviceNotFound, unknown.getCode());
    }

    @Test
    public void disconnectSilenceAndCloseEachEndTheHandler() throws Exception {
        ScaleHarness harness = ScaleHarness.scanning(new BravScanOptions());
        harness.feed(ScaleHarness.packet(7000, 0));

        harness.api.connectDevice(ScaleHarness.MAC, OPTIONS, harness, null);
        harness.api.disconnectDevice(ScaleHarness.MAC);
        harness.feed(ScaleHarness.packet(7100, 0));
        assertEquals(Arrays.asList(BravDeviceConnectionState.Connected, BravDeviceConnectionState.Disconnected), harness.states);
        // After the disconnect the 71 kg broadcast reaches no handler, so no unsteady weight is
        // recorded.
        assertTrue(harness.unsteady.isEmpty());

        harness.api.connectDevice(ScaleHarness.MAC, OPTIONS, harness, null);
        // States so far: Connected, Disconnected, Connected; 7 s of silence is not yet enough to
        // end the connection.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        harness.feed(ScaleHarness.packet(7100, 0));
        // The broadcast at 7 s restarts the silence timer and records 71.0, so 7 s later the state
        // count is still three.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(3, harness.states.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One more second makes 8 s since the last broadcast, and the handler reports Disconnected
        // at index 3.
        assertEquals(BravDeviceConnectionState.Disconnected, harness.states.get(3));

        harness.api.connectDevice(ScaleHarness.MAC, OPTIONS, harness, null);
        harness.api.close();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // Close ends the fifth connection without a further state: after 8 s the list holds five
        // states, with no Disconnected after the last Connected.
        assertEquals(5, harness.states.size());
        // Only the broadcast fed while connected, 7100 hundredths, was ever reported as an
        // unsteady weight.
        assertEquals(Arrays.asList(71.0), harness.unsteady);
        // Close also stops the scan, leaving no scan callbacks registered.
        assertTrue(shadowOf(harness.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aLoggedLineReachesTheLoggerListener() throws Exception {
        List<String> lines = new ArrayList<>();
        BravLogger.setLoggerListener(new BravLoggerListener() {
            @Override
            public void onLog(String type, String message) {
                // The log tag arrives as the type, so the line reads "tag:message".
                lines.add(type + ":" + message);
            }

            @Override
            public void onError(String type, String message) {
                lines.add("error " + type + ":" + message);
            }
        });
        ScaleHarness harness = ScaleHarness.start(false);

        harness.api.startScan(new BravScanOptions());
        // The listener is static in BravLogger, so it is cleared here to keep later tests from
        // feeding this list.
        BravLogger.setLoggerListener(null);

        // Only one line arrives, written with log rather than error, so init and the enable check
        // logged nothing through the listener before it.
        assertEquals(Arrays.asList("BleNativeImpl:Bluetooth is disabled"), lines);
    }

    @Test
    public void aConnectedDeviceIsWrittenSubscribedAndNotified() throws Exception {
        // The 16-bit ids FFF0 and FFF1 written out on the Bluetooth base uuid.
        UUID serviceUuid = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
        UUID characteristicUuid = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
        ScaleHarness harness = new ScaleHarness();
        // The provider is not used here, so the adapter is switched on directly instead of through
        // ScaleHarness.start.
        shadowOf(harness.adapter).setEnabled(true);
        List<String> notified = new ArrayList<>();
        // joined as BravApiProvider joins them, with the notifications the handler gets recorded
        BleNativeImpl bleNative = new BleNativeImpl();
        Ble ble = new Ble(harness.context, bleNative) {
            @Override
            public void onNativeDeviceNotify(String deviceId, byte[] data, UUID service, UUID characteristic) {
                notified.add(deviceId + " " + BravUtils.toFormatHexString(data) + characteristic);
                // Calling super keeps the device handler's notification path running after the
                // data is recorded.
                super.onNativeDeviceNotify(deviceId, data, service, characteristic);
            }
        };
        ble.init(harness.context);
        bleNative.onNativeEventListener(ble);
        ble.setBleEventListener(harness);
        ble.startScan(new BravScanOptions());
        harness.feed(ScaleHarness.packet(7000, 0));
        // With BleConnection as its transfer type the device is connected over GATT rather than
        // through broadcasts.
        harness.found.get(0).setTransferType(BravBleTransferType.BleConnection);

        ble.connectDevice(harness.found.get(0), OPTIONS, harness, null);
        // A GATT connection reports Connecting first and opens a GATT on the remote device, which
        // the next lines fetch from the shadow.
        assertEquals(Arrays.asList(BravDeviceConnectionState.Connecting), harness.states);
        ShadowBluetoothDevice device = shadowOf(harness.adapter.getRemoteDevice(ScaleHarness.MAC));
        ShadowBluetoothGatt gatt = shadowOf(device.getBluetoothGatts().get(0));
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The client characteristic configuration descriptor (0x2902) is what notify() writes to,
        // as the check after it shows.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        // The service is only returned once discovery runs, so it has to be added before the
        // connection is simulated.
        gatt.addDiscoverableService(service);
        device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Idling 600 ms runs the work the connection posted to the main looper, so the service is
        // known before the write below.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

        ble.writeData(ScaleHarness.MAC, serviceUuid, characteristicUuid, new byte[]{0x01, 0x02});
        // The bytes reach the characteristic as given.
        assertArrayEquals(new byte[]{0x01, 0x02}, gatt.getLatestWrittenBytes());
        ble.notify(ScaleHarness.MAC, serviceUuid, characteristicUuid);
        // Enabling notifications writes ENABLE_NOTIFICATION_VALUE to the descriptor, which becomes
        // the latest written value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getLatestWrittenBytes());
        characteristic.setValue(new byte[]{0x7F});
        gatt.getGattCallback().onCharacteristicChanged(device.getBluetoothGatts().get(0), characteristic, new byte[]{0x7F});
        // toFormatHexString gives "7F " with a trailing space, which is why the recorded line has
        // no separator before the uuid.
        assertEquals(Arrays.asList(ScaleHarness.MAC + " 7F " + characteristicUuid), notified);

        // the handler, made ready by the discovery, closes the device after 8 s of silence
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // After the silence the handler has already reported Disconnecting; the simulated link
        // loss completes the disconnect.
        device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList(BravDeviceConnectionState.Connecting, BravDeviceConnectionState.Connected,
                BravDeviceConnectionState.Disconnecting, BravDeviceConnectionState.Disconnected), harness.states);
        // The GATT is closed once the device is disconnected.
        assertTrue(gatt.isClosed());
    }
}
