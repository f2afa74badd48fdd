package com.lanvilio.bravlib.profile;

import java.util.UUID;

/**
 * Handler向Sdk可以发送的操作指令
 */
public interface BravDeviceHandlerBle {


    /**
     * 发送广播包，广播包是需要连续的发送出去的，直到被取消
     * （如果没开蓝牙或者其他的原因，则直接丢弃数据，不做报错操作）
     * @param cmdData 广播内容
     */
    public void doAdvertising(byte[] cmdData);

    /**
     * 停止发送广播包
     */
    public void stopAdvertising();

    /**
     * 关闭设备
     * @param mac mac地址
     */
    public void closeDevice(String mac);

    /**
     * 对某个serviceId下面的某个特征值发送订阅请求
     * @param mac mac地址
     * @param serviceId 服务ID
     * @param notifyId 特征值ID
     */
    public void notify(String mac, UUID serviceId, UUID notifyId);

    /**
     * 对某个serviceId下面的某个特征值发送订阅请求
     * @param mac mac地址
     * @param serviceId 服务ID
     * @param notifyId 特征值ID
     */
    public void indicate(String mac, UUID serviceId, UUID notifyId);

    /**
     * 对某个serviceId下面的某个特征值发送写请求
     * @param mac mac地址
     * @param serviceId 服务ID
     * @param notifyId 特征值ID
     */
    public void writeData(String mac, UUID serviceId, UUID notifyId, byte[] data);
}
