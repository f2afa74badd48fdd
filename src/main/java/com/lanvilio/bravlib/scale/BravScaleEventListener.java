package com.lanvilio.bravlib.scale;

import com.lanvilio.bravlib.scale.model.BravScaleData;
import com.lanvilio.bravlib.scale.model.BravScaleOriginData;

/**
 * 接受Scale设备的回调，包含体脂秤稳定数据的回调，离线数据的回调
 */
public interface BravScaleEventListener {

    /**
     * 体重不稳定的回调，肯定没有阻抗，每个设备只会回调当前这台秤的动作
     */
    void onGetUnsteadyWeight(String deviceId, double weight);

    /**
     * 当称重完成的时候返回数据，每个设备只会回调当前这台秤的动作
     */
    void onMeasureComplete(String deviceId, BravScaleData scaleData);

    /**
     * 蓝牙秤获取离线数据的回调，每个设备只会回调当前这台秤的动作
     * @param deviceId id
     * @param originDataList 离线数据
     */
    void onGetOfflineData(String deviceId, BravScaleOriginData originDataList[]);

}
