/*
 * Holds the mutable profile of the person being weighed. BravScaleData reads each field through
 * its getter to build its native call: an athleteType above zero marks the user as sporty, and any
 * method other than common selects the second model. Of the three constructors, those that omit
 * athleteType or the method keep the defaults of 0 and common.
 */
package com.lanvilio.bravlib.scale.model;

import com.lanvilio.bravlib.scale.typs.BravScaleAlgorithmMethod;
import com.lanvilio.bravlib.types.BravGender;

public class BravScaleUser {

    private BravGender gender;
    private int height;
    private int age;
    /**
     * Zero means non-athlete to BravScaleData; every positive value is treated the same.
     */
    private int athleteType = 0;
    private BravScaleAlgorithmMethod scaleAlgorithmMethod = BravScaleAlgorithmMethod.common;


    public BravGender getGender() {
        return gender;
    }

    public void setGender(BravGender gender) {
        this.gender = gender;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    public BravScaleAlgorithmMethod getScaleAlgorithmMethod() {
        return scaleAlgorithmMethod;
    }

    public void setScaleAlgorithmMethod(BravScaleAlgorithmMethod scaleAlgorithmMethod) {
        this.scaleAlgorithmMethod = scaleAlgorithmMethod;
    }

    /**
     * The algorithm method stays at common.
     */
    public BravScaleUser(BravGender gender, int height, int age, int athleteType) {
        this.gender = gender;
        this.height = height;
        this.age = age;
        this.athleteType = athleteType;
    }

    /**
     * athleteType stays 0 and the method stays common.
     */
    public  BravScaleUser(BravGender gender, int height, int age) {
        this.gender = gender;
        this.height = height;
        this.age = age;
    }

    public  BravScaleUser(BravGender gender, int height, int age, int athleteType, BravScaleAlgorithmMethod scaleAlgorithmMethod) {
        this.gender = gender;
        this.height = height;
        this.age = age;
        this.athleteType = athleteType;
        this.scaleAlgorithmMethod = scaleAlgorithmMethod;
    }

}
