/*
 * Builds BravScaleData directly from a user and a raw reading, with no Bluetooth involved, and
 * compares each derived figure with values worked out by hand. Weight and height stay fixed at 70
 * kg and 175 cm while sex, athlete type, algorithm method and impedance vary. The figures are
 * compared at 1e-9, so they must already be rounded to one decimal.
 */
package com.lanvilio.bravlib.scale.model;

import static org.junit.Assert.assertEquals;

import com.lanvilio.bravlib.scale.typs.BravScaleAlgorithmMethod;
import com.lanvilio.bravlib.types.BravGender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The figures that scale_algorithm computes, against the rules worked by hand, for 70 kg and
 * 175 cm (bmi 22.86) at 30 years and 500 ohms.
 */
@RunWith(RobolectricTestRunner.class)
public class BravScaleDataTest {

    private static BravScaleData weigh(BravGender gender, int athleteType, BravScaleAlgorithmMethod method, int impedance) {
        // Height 175 and age 30 are fixed; only the arguments vary between tests.
        BravScaleUser user = new BravScaleUser(gender, 175, 30, athleteType, method);
        return new BravScaleData(user, new BravScaleOriginData(70.0, impedance, "C0:11:22:33:44:55"));
    }

    @Test
    public void everyFigureFollowsItsRule() {
        BravScaleData data = weigh(BravGender.Male, 0, BravScaleAlgorithmMethod.common, 500);

        // lbm = -10.678 + 0.262 * 70 + 0.652 * 175^2 / 500 + 0.015 * 500 = 55.097, fat 21.29 %
        double[] expected = {70.0, 22.9, 21.3, 14.9, 55.1, 40.2, 57.5, 3.1, 52.0, 74.3, 11.8, 16.8, 31.4, 44.8, 19.2, 6, 97.0};
        double[] actual = {data.weight, data.bmi, data.bodyfatRate, data.bodyfatMass, data.lbm, data.waterMass,
                data.waterRate, data.bone, data.muscleMass, data.muscleRate, data.proteinMass, data.proteinRate,
                data.skeletalMuscleMass, data.skeletalMuscleRate, data.subfatRate, data.visfat, data.score};
        for (int i = 0; i < expected.length; i++) {
            // The index in the message tells which figure failed.
            assertEquals("figure " + i, expected[i], actual[i], 1e-9);
        }
        // 370 + 21.6 * 55.103; 30 + (21.29 - 14) / 2; fat and muscle both above their ranges
        assertEquals(1560, data.bmr);
        assertEquals(34, data.bodyAge);
        assertEquals(9, data.bodyShape);
    }

    @Test
    public void withoutImpedanceOnlyWeightAndBmiAreSet() {
        // Impedance 0 means there is no body-composition input.
        BravScaleData data = weigh(BravGender.Male, 0, BravScaleAlgorithmMethod.common, 0);

        assertEquals(70.0, data.weight, 0);
        assertEquals(22.9, data.bmi, 1e-9);
        // Every figure that needs impedance is left at 0, including the whole numbers bmr and
        // bodyShape.
        assertEquals(0, data.bodyfatRate, 0);
        assertEquals(0, data.skeletalMuscleMass, 0);
        assertEquals(0, data.bmr);
        assertEquals(0, data.bodyShape);
    }

    @Test
    public void aWomanUsesHerOwnEquationsAndRanges() {
        BravScaleData data = weigh(BravGender.Female, 0, BravScaleAlgorithmMethod.common, 500);

        // lbm = -9.529 + 0.168 * 70 + 0.696 * 175^2 / 500 + 0.016 * 500 = 52.861, fat 24.48 %
        assertEquals(24.5, data.bodyfatRate, 1e-9);
        // Skeletal muscle also changes with sex: 27.5 kg here against 31.4 kg for the man.
        assertEquals(27.5, data.skeletalMuscleMass, 1e-9);
        assertEquals(98.3, data.score, 1e-9);
        assertEquals(29, data.bodyAge);
        assertEquals(6, data.bodyShape);
    }

    @Test
    public void theAsiaModelAddsThreePointsOfFat() {
        // 21.29 + 3 = 24.29, rounded to 24.3.
        assertEquals(24.3, weigh(BravGender.Male, 0, BravScaleAlgorithmMethod.asia, 500).bodyfatRate, 1e-9);
    }

    @Test
    public void anAthleteCarriesLessFat() {
        // 21.29 * 0.85
        assertEquals(18.1, weigh(BravGender.Male, 1, BravScaleAlgorithmMethod.common, 500).bodyfatRate, 1e-9);
    }
}
