/*
 * Turns a user's profile and a raw scale reading into body-composition figures while the object is
 * being built. Each constructor stores the user, the reading and the unit, then calls
 * generateBodyData. That method maps the profile to integer codes and passes them, with the
 * reading's weight and impedance, to a NativeLib call. It then copies every field of the returned
 * ScaleMeasurement into the public fields, which are the results to read after construction.
 */
package com.lanvilio.bravlib.scale.model;

import com.lanvilio.bravlib.scale.algorithm.NativeLib;
import com.lanvilio.bravlib.scale.algorithm.ScaleMeasurement;
import com.lanvilio.bravlib.scale.typs.BravScaleAlgorithmMethod;
import com.lanvilio.bravlib.scale.typs.BravScaleUnit;
import com.lanvilio.bravlib.types.BravGender;

public class BravScaleData {
    private BravScaleUser user;
    private BravScaleOriginData originData;
    /**
     * Stays kg when the two-argument constructor is used.
     */
    private BravScaleUnit weightUnit = BravScaleUnit.kg;

    // weight
    public double weight;
    // bmi
    public double bmi = 0;

    // body fat
    public double bodyfatRate = 0;
    public double bodyfatMass = 0;

    // subfat
    public double subfatRate = 0;

    // visceral fat
    public double visfat = 0;

    // water
    public double waterRate = 0;
    public double waterMass = 0;

    // bmr
    public int bmr = 0;

    // skeletal muscle
    public double skeletalMuscleRate = 0;
    public double skeletalMuscleMass = 0;

    // muscle mass
    public double muscleMass = 0;
    // muscle
    public double muscleRate = 0;

    // lbm
    public double lbm = 0;

    // bone mass
    public double bone = 0;

    // protein
    public double proteinRate = 0;
    public double proteinMass = 0;

    // score
    public double score = 0;

    // body age
    public int bodyAge = 0;

    // body shape
    public int bodyShape = 0;

    /**
     * generateBodyData must run after user and originData are assigned, because it reads both; a
     * null for either throws NullPointerException there.
     */
    public BravScaleData(BravScaleUser user, BravScaleOriginData originData, BravScaleUnit weightUnit) {
        this.user = user;
        this.originData = originData;
        this.weightUnit = weightUnit;
        this.weight = 0;

        generateBodyData();
    }

    /**
     * weightUnit keeps its kg default here.
     */
    public BravScaleData(BravScaleUser user, BravScaleOriginData originData) {
        this.user = user;
        this.originData = originData;
        this.weight = 0;

        generateBodyData();
    }

    public BravScaleUser getUser() {
        return user;
    }

    public BravScaleOriginData getOriginData() {
        return originData;
    }

    public BravScaleUnit getWeightUnit() {
        return weightUnit;
    }

    /**
     * Any method other than common, null included, gives model 2, and any gender other than
     * Female, null included, gives sex 1; e.g. a Male user on asia sends model 2, sex 1.
     */
    private void generateBodyData() {
        // algorithm model: 1 = common, 2 = asia
        int model = user.getScaleAlgorithmMethod() == BravScaleAlgorithmMethod.common?1:2;
        // sex: 0 = female, 1 = male
        int sex = user.getGender() == BravGender.Female?0:1;
        int height = user.getHeight();
        int age = user.getAge();
        // Any athleteType above zero gives 1 and zero or negative gives 0, so types 1 and 2 are
        // sent alike.
        int is_sport = user.getAthleteType() > 0 ? 1 : 0;
        double weight = originData.getWeight();
        // Both impedance arguments receive the one impedance value from originData.
        int adc = originData.getImpedance();
        int adc_r =  originData.getImpedance();
        ScaleMeasurement measurement = (new NativeLib()).buildScaleMeasurement(model, sex, height, age, is_sport, weight, adc, adc_r);
        // The stored weight comes from the native result, not straight from originData, replacing
        // the zero set in the constructor.
        this.weight = measurement.weight;

        this.bmi = measurement.bmi;
        this.bodyfatRate = measurement.bodyfatRate;
        this.bodyfatMass = measurement.bodyfatMass;
        this.subfatRate = measurement.subfatRate;
        this.visfat = measurement.visfat;
        this.waterRate = measurement.waterRate;
        this.waterMass = measurement.waterMass;
        this.bmr = measurement.bmr;
        this.skeletalMuscleRate = measurement.skeletalMuscleRate;
        this.skeletalMuscleMass = measurement.skeletalMuscleMass;
        this.muscleMass = measurement.muscleMass;
        this.muscleRate = measurement.muscleRate;
        this.lbm = measurement.lbm;
        this.bone = measurement.bone;
        this.proteinRate = measurement.proteinRate;
        this.proteinMass = measurement.proteinMass;
        this.score = measurement.score;
        this.bodyAge = measurement.bodyAge;
        this.bodyShape = measurement.bodyShape;
    }
}
