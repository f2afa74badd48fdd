/*
 * The two genders a user can have; BravScaleData sends Female as 0.
 */
package com.lanvilio.bravlib.types;

public enum BravGender {
    Male,
    Female
}
