package com.lanvilio.bravlib.profile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvilio.bravlib.api.BravBleConnectionChangeListener;
import com.lanvilio.bravlib.model.BravDevice;
import com.lanvilio.bravlib.model.BravNativeDevice;

/**
 * 蓝牙设备类型，描述了蓝牙对象如何被连接、操作、关闭。
 */
public interface BravDeviceProfile<Device extends BravDevice, Options, EventListener> {

    /**
     * Stored as profileId on the devices this profile accepts. Two profiles returning the same
     * value cannot be told apart by that field.
     */
    public String getProfileId();
    /**
     * 决定本代理的设备要不要这个蓝牙对象。
     * 因为profile需要根据所有的信息对当前的device做不同的操作，所以扫描到
     * 设备的类型正确与否需要由代理来决定。比如这个扫描到的是个智能手表，收到的
     * 广播不是体脂仪的，那么就不应该解析成体脂仪对象。
     * 一般来说，直接根据MAC、Service、服务的标识来决定就行。
     * @param nativeDevice 蓝牙对象信息
     * @return 接受则返回设备对象，否则为null
     */
    @Nullable
    public Device acceptDevice(BravNativeDevice nativeDevice);

    /**
     * 生成一个Handler，专门用于自己的设备
     * @param handlerBle 该Handler可以调用的安卓SDK内Profile依赖的功能
     * @param device 当前处理的设备
     * @param options 设备的用户设置
     * @param listener 该设备处理完数据后的回调接口
     * @return Handler 请注意只能通过profile生成，每个处理器只处理一个设备的逻辑
     */
    public BravDeviceHandler<Device, Options, EventListener> generateHandler(
            @NonNull Context context,
            @NonNull BravDeviceHandlerBle handlerBle,
            @NonNull Device device,
            @NonNull Options options,
            @NonNull EventListener listener,
            @Nullable BravBleConnectionChangeListener connectionChangeListener);
}
