/*
 * Chooses the body-composition model; BravScaleData sends common as 1 and asia as 2.
 */
package com.lanvilio.bravlib.scale.typs;

public enum BravScaleAlgorithmMethod {
    common,
    asia
}
