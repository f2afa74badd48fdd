/*
 * Drives a connected broadcast scale through unsteady weights, offline records and a steady
 * weighing, then checks what the library reports and the advertisements it sends back. The setup
 * connects the scale and keeps the connect advertisement, read back through lastAdvert from the
 * library's log. bound() rebuilds packets the way a scale bound to this app sends them, using the
 * app mac and keys taken from that advertisement. Later advertisements are read the same way to
 * check each acknowledgement.
 */
package com.lanvilio.bravlib.scale.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvilio.bravlib.ScaleHarness;
import com.lanvilio.bravlib.model.BravScanOptions;
import com.lanvilio.bravlib.scale.model.BravScaleData;
import com.lanvilio.bravlib.scale.model.BravScaleDataOptions;
import com.lanvilio.bravlib.scale.model.BravScaleOriginData;
import com.lanvilio.bravlib.scale.model.BravScaleUser;
import com.lanvilio.bravlib.scale.typs.BravScaleUnit;
import com.lanvilio.bravlib.types.BravGender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BroadcastScaleHandlerTest {

    private ScaleHarness harness;
    /**
     * The connect advertisement that answered the scale's first, unsteady packet.
     */
    private byte[] connect;

    @Before
    public void connectTheScale() throws Exception {
        harness = ScaleHarness.scanning(new BravScanOptions());
        // Sent before any connect, so it only makes the scale found; the single unsteady weight
        // asserted below shows it was not reported.
        harness.feed(ScaleHarness.packet(6990, 0x01));
        BravScaleDataOptions options =
                new BravScaleDataOptions(new BravScaleUser(BravGender.Male, 175, 30), BravScaleUnit.kg);
        harness.api.connectDevice(ScaleHarness.MAC, options, harness, null);
        // Reaches the handler: it is reported as 69.9 kg and answered with the connect
        // advertisement.
        harness.feed(ScaleHarness.packet(6990, 0x01));
        connect = ScaleHarness.lastAdvert();
    }

    /**
     * The packet as a scale bound to this app sends it: our app mac, the weight XORed with our keys.
     */
    private byte[] bound(byte[] data) {
        data[11] = connect[7];
        data[12] = connect[8];
        // XORing with advertisement bytes 13 and 14 hides the weight; the library decodes it with
        // the same keys, as the 70.0 reading in the first test confirms.
        data[8] ^= connect[13];
        data[9] ^= connect[14];
        return data;
    }

    @Test
    public void anUnsteadyWeightIsReportedAndAnsweredWithTheConnectPacket() {
        // 6990 hundredths gives 69.9, recorded once.
        assertEquals(Arrays.asList(69.9), harness.unsteady);
        assertEquals(16, connect.length);
        // The first six bytes repeat the scale mac from packet bytes 2 to 7 (0x10 + i, giving 0x12
        // to 0x17), followed by 0x01.
        assertArrayEquals(new byte[]{0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x01}, Arrays.copyOf(connect, 7));
        // Bytes 9 to 12 hold a little-endian count of seconds.
        long seconds = (connect[9] & 0xFF) | (connect[10] & 0xFF) << 8 | (connect[11] & 0xFF) << 16 | (long) (connect[12] & 0xFF) << 24;
        // The count runs from a fixed base of 1577808000 Unix seconds and may be up to 5 s off.
        assertEquals(System.currentTimeMillis() / 1000 - 1577808000, seconds, 5);
        assertEquals(0x09, connect[15]);

        harness.feed(bound(ScaleHarness.packet(7000, 0x00)));
        // A bound packet with status 0 decodes to 70.0, so the XOR with the keys round-trips.
        assertEquals(Arrays.asList(69.9, 70.0), harness.unsteady);
    }

    @Test
    public void offlineRecordsAreReportedOnceAllTogetherAndAcknowledged() {
        byte[] second = bound(ScaleHarness.packet(6000, 0x23));
        second[15] = 0x0E;
        // Bytes 15 and 16, read big-endian as 0x0E10 = 3600, date this record one hour before
        // receipt, as the check on hourAgo shows.
        second[16] = 0x10;
        byte[] last = bound(ScaleHarness.packet(6100, 0x13));

        harness.feed(second);
        assertTrue(harness.offline.isEmpty());
        // The first record is held back and only acknowledged: advertisement bytes 6 to 9 read
        // 0x02, the app mac, then 0x02.
        assertArrayEquals(new byte[]{0x02, connect[7], connect[8], 0x02}, Arrays.copyOfRange(ScaleHarness.lastAdvert(), 6, 10));
        harness.feed(last);
        // A repeated last packet does not produce a second report.
        harness.feed(last);

        assertEquals(1, harness.offline.size());
        BravScaleOriginData[] records = harness.offline.get(0);
        assertEquals(2, records.length);
        // The order of the records in the array is not assumed, so each is picked out by its
        // weight.
        BravScaleOriginData hourAgo = records[0].getWeight() == 60.0 ? records[0] : records[1];
        BravScaleOriginData now = records[0] == hourAgo ? records[1] : records[0];
        assertEquals(61.0, now.getWeight(), 0);
        assertEquals(System.currentTimeMillis() - 3600 * 1000, hourAgo.getMeasureTime().getTime(), 5000);
        assertEquals(System.currentTimeMillis(), now.getMeasureTime().getTime(), 5000);
        // Once all the records are in, the final acknowledgement carries 0x01 in byte 9.
        assertEquals(0x01, ScaleHarness.lastAdvert()[9]);
    }

    @Test
    public void aSteadyWeighingIsReportedOnceWithItsFiguresAndConfirmed() {
        byte[] steady = bound(ScaleHarness.packet(7000, 0x02));
        steady[10] = 0x01;
        // Impedance byte 1 and measurement counter 5; the counter comes back in the confirmation.
        steady[23] = 0x05;

        harness.feed(steady);
        // The same steady packet sent twice still gives only one measurement.
        harness.feed(steady);

        assertEquals(1, harness.measured.size());
        BravScaleData data = harness.measured.get(0);
        assertEquals(70.0, data.weight, 0);
        // 70 / 1.75² = 22.86, rounded to 22.9.
        assertEquals(22.9, data.bmi, 0);
        // Sun et al. 2003 for a man of 175 cm and 70 kg, at the impedance the scale reported
        double impedance = data.getOriginData().getImpedance();
        // Uses the impedance the library stored for the reading, so the check does not depend on
        // how the raw byte is scaled.
        double lbm = -10.678 + 0.262 * 70 + 0.652 * 175 * 175 / impedance + 0.015 * impedance;
        // The 0.051 tolerance allows for the library rounding to one decimal.
        assertEquals((70 - lbm) / 70 * 100, data.bodyfatRate, 0.051);
        // The confirmation reads 0x03, the app mac, then the measurement counter 5.
        assertArrayEquals(new byte[]{0x03, connect[7], connect[8], 0x05}, Arrays.copyOfRange(ScaleHarness.lastAdvert(), 6, 10));
    }
}
