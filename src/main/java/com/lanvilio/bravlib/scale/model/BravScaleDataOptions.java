/*
 * Pairs a user profile with a weight unit; the constructor sets both and each setter replaces one,
 * with no check for null.
 */
package com.lanvilio.bravlib.scale.model;

import com.lanvilio.bravlib.scale.typs.BravScaleUnit;

public class BravScaleDataOptions {

    private BravScaleUser user;
    private BravScaleUnit unit;

    public BravScaleUser getUser() {
        return user;
    }

    public void setUser(BravScaleUser user) {
        this.user = user;
    }

    public BravScaleUnit getUnit() {
        return unit;
    }

    public void setUnit(BravScaleUnit unit) {
        this.unit = unit;
    }

    public BravScaleDataOptions(BravScaleUser user, BravScaleUnit unit) {
        this.user = user;
        this.unit = unit;
    }
}
