/*
 * Plays one weighing from start to end, as an app would write it: initialise the provider, take
 * the shared API, set a device listener and a scale listener, start a scan, then connect to the
 * first scale the scan reports. Broadcasts fed to the shadow scanner act as the scale, and each
 * one passes through the scan callback to the handler. Nothing is asserted; the listeners print
 * what they receive, so the output shows the order of events. Closing the API at the end stops the
 * scan and ends the connection.
 */
package com.lanvilio.bravlib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.lanvilio.bravlib.api.BravBleApi;
import com.lanvilio.bravlib.api.BravBleEventListener;
import com.lanvilio.bravlib.model.BravDevice;
import com.lanvilio.bravlib.model.BravScanOptions;
import com.lanvilio.bravlib.scale.BravScaleEventListener;
import com.lanvilio.bravlib.scale.model.BravScaleData;
import com.lanvilio.bravlib.scale.model.BravScaleDataOptions;
import com.lanvilio.bravlib.scale.model.BravScaleOriginData;
import com.lanvilio.bravlib.scale.model.BravScaleUser;
import com.lanvilio.bravlib.scale.typs.BravScaleUnit;
import com.lanvilio.bravlib.types.BravBleEnableState;
import com.lanvilio.bravlib.types.BravDeviceConnectionState;
import com.lanvilio.bravlib.types.BravGender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app weighing one person on a broadcast scale: mvn -B test -Dtest=ScaleExample. Robolectric is
 * the phone; the scale is played by the broadcasts fed to the scanner below.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample {

    @Test
    public void weighOnePerson() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter has to be on before the scan starts, or startScan fails with
        // BluetoothDisabled and no broadcast is ever delivered.
        shadowOf(adapter).setEnabled(true);

        // The app's part
        BravApiProvider.initSharedBleApi(context);
        // Only valid after initSharedBleApi; called earlier, it throws.
        BravBleApi api = BravApiProvider.sharedBleApi();
        BravScaleDataOptions options =
                new BravScaleDataOptions(new BravScaleUser(BravGender.Female, 165, 35), BravScaleUnit.kg);
        BravScaleEventListener scaleListener = new BravScaleEventListener() {
            @Override
            public void onGetUnsteadyWeight(String deviceId, double weight) {
                System.out.println("weighing: " + weight + " kg");
            }

            @Override
            public void onMeasureComplete(String deviceId, BravScaleData data) {
                // The impedance comes from the raw reading kept on the result, not from a computed
                // figure.
                System.out.println("weight " + data.weight + " kg, impedance " + data.getOriginData().getImpedance()
                        + " ohm, bmi " + data.bmi + ", body fat " + data.bodyfatRate + " % (" + data.bodyfatMass
                        + " kg), subcutaneous fat " + data.subfatRate + " %, visceral fat " + data.visfat
                        + ", water " + data.waterRate + " % (" + data.waterMass + " kg), muscle " + data.muscleRate
                        + " % (" + data.muscleMass + " kg), skeletal muscle " + data.skeletalMuscleRate + " % ("
                        + data.skeletalMuscleMass + " kg), fat-free " + data.lbm + " kg, bone " + data.bone
                        + " kg, protein " + data.proteinRate + " % (" + data.proteinMass + " kg), bmr " + data.bmr
                        + " kcal, score " + data.score + ", body age " + data.bodyAge + ", shape " + data.bodyShape);
            }

            @Override
            public void onGetOfflineData(String deviceId, BravScaleOriginData[] records) {
                // Offline records arrive together as one array, not one call per record.
                System.out.println(records.length + " offline records");
            }
        };
        // A one-element array, because a local captured by the anonymous listener must be
        // effectively final, yet the listener has to store the device in it.
        BravDevice[] found = new BravDevice[1];
        api.setBleEventListener(new BravBleEventListener() {
            @Override
            public void onBleEnableStateChange(BravBleEnableState state) {
                System.out.println("bluetooth " + state);
            }

            @Override
            public void onBravDeviceFound(BravDevice device) {
                // every broadcast is a sighting; the scan goes on, since it carries the weights
                if (found[0] == null) {
                    System.out.println("found scale " + device.getMac() + ", model " + device.getModelId());
                    found[0] = device;
                }
            }

            @Override
            public void onConnectionChange(String deviceId, BravDeviceConnectionState state) {
                System.out.println(deviceId + " " + state);
            }
        });
        // With the adapter on, this prints the success code.
        System.out.println("scan: " + api.startScan(new BravScanOptions()).getCode());

        // The scale's part: unbound, so its weight is plain; a few unsteady weights, then a steady
        // weighing with impedance (byte 10) and measurement counter 1 (byte 23)
        ScaleHarness.feed(adapter, ScaleHarness.MAC, -55, ScaleHarness.packet(2150, 0x00));
        // The scale listener passed here is the one that receives the weights and the measurement.
        api.connectDevice(found[0].getDeviceId(), options, scaleListener, null);
        for (int weight : new int[]{4820, 5870, 6010}) {
            // These arrive as 48.2, 58.7 and 60.1 kg, each one reported through
            // onGetUnsteadyWeight.
            ScaleHarness.feed(adapter, ScaleHarness.MAC, -55, ScaleHarness.packet(weight, 0x00));
        }
        // Status 0x02 marks the steady weighing, here 60.2 kg.
        byte[] steady = ScaleHarness.packet(6020, 0x02);
        steady[10] = 0x01;
        steady[23] = 0x01;
        ScaleHarness.feed(adapter, ScaleHarness.MAC, -55, steady);

        // Ends the connection and stops the scan, so no scan callback stays registered after the
        // test.
        api.close();
    }
}
