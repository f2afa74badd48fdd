/*
 * Loads the scale_algorithm native library when the class is first initialized and declares its
 * JNI entry points.
 */
package com.lanvilio.bravlib.scale.algorithm;

public class NativeLib {
    static {
        System.loadLibrary("scale_algorithm");
    }
    /**
     * 计算体成分指标
     * @return 结果值
     */
    public native ScaleMeasurement buildScaleMeasurement(int model, int sex, int height, int age, int athlete, double weight, int impedance, int impedance2);

    public native String stringFromJNI();
}
