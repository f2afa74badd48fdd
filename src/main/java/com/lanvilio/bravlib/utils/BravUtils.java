/*
 * Static helpers for scale data: decoding a two-byte weight, random test values, hex dumps, and
 * kg, jin and lb conversions. Each conversion rounds half up through toPrecision, and jin to lb
 * goes through kg.
 */
package com.lanvilio.bravlib.utils;

import java.math.BigDecimal;

public class BravUtils {
    /**
     * h is the high byte and l the low one, both read unsigned; e.g. 0x1A, 0x2B gives 6699 / 100 =
     * 66.99.
     */
    public static double buildWeight(byte h, byte l) {
        int h1 = h & 0xFF;
        int l1 = l & 0xFF;
        return ((h1 << 8) + l1) / 100.0;
    }

    public static byte randomByte() {
        return (byte) (Math.random() * 256);
    }

    public static int randomImpedance() {
        // The cast truncates, so results run from 480 to 519.
        return (int) (Math.random() * (520 - 480) + 480);
    }

    public static String toFormatHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            sb.append(String.format("%02X ", aByte));
        }
        return sb.toString();
    }

    // =================== Data conversion methods ====================
    // precision convert
    public static double toPrecision(double curData, int precision) {
        // Rounds half up to the given number of decimal places, from the shortest decimal form of
        // curData, so 1.005 gives 1.01.
        return BigDecimal.valueOf(curData).setScale(precision, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static double kg2jin(double kg) {
        return BravUtils.toPrecision(kg * 2, 1);
    }

    public static double jin2kg(double jin) {
        return BravUtils.toPrecision(jin / 2, 2);
    }

    public static double kg2lb(double kg) {
        double lb = kg * 100;
        // Example for 70 kg: 7000 * 11023 + 50000 = 77211000, and dividing by 100000 truncates to
        // 772; 2 * 772 / 10.0f gives 154.4 as a float, which toPrecision then rounds back to one
        // decimal.
        lb = 2 * (int) ((lb * 11023 + 50000) / 100000) / 10.0f;
        return BravUtils.toPrecision(lb, 1);
    }

    public static double lb2kg(double lb) {
        double kg = (lb * 10000 / 11023) / 2;
        return BravUtils.toPrecision(kg, 2);
    }

    public static double jin2lb(double jin) {
        return kg2lb(jin2kg(jin));
    }

    public static double lb2jin(double lb) {
        return kg2jin(lb2kg(lb));
    }
}
