/*
 * Checks BravUtils' weight decoding and unit conversions against fixed values, each with a delta
 * of zero, so results must match exactly.
 */
package com.lanvilio.bravlib.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The worked examples in BravUtils' comments.
 */
public class BravUtilsTest {

    @Test
    public void weightIsBigEndianHundredthsWithoutSign() {
        // 0x1D4C is 7500, read as hundredths giving 75.00.
        assertEquals(75.00, BravUtils.buildWeight((byte) 0x1D, (byte) 0x4C), 0);
        // 0xFFFF giving 655.35 shows both bytes are read unsigned.
        assertEquals(655.35, BravUtils.buildWeight((byte) 0xFF, (byte) 0xFF), 0);
    }

    @Test
    public void unitConversionsFollowTheirExamples() {
        assertEquals(100.0, BravUtils.kg2jin(50), 0);
        assertEquals(25.0, BravUtils.jin2kg(50), 0);
        assertEquals(110.2, BravUtils.kg2lb(50), 0);
        // Returns 49.99, not 50, so kg2lb then lb2kg is not an exact round trip.
        assertEquals(49.99, BravUtils.lb2kg(110.2), 0);
        assertEquals(110.2, BravUtils.jin2lb(100), 0);
        assertEquals(100.0, BravUtils.lb2jin(110.2), 0);
    }
}
