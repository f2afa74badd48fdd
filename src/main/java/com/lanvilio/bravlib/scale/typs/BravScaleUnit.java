/*
 * Units a weight can be shown in; BravScaleData defaults to kg.
 */
package com.lanvilio.bravlib.scale.typs;

public enum BravScaleUnit {
    kg,
    jin,
    lb,
    st
}
