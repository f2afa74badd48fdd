/*
 * Drives one broadcast-only scale. Each scanned advertisement goes through onFoundNativeDevice,
 * which resets an inactivity timer, decodes weight, status and offline records from the
 * manufacturer data, and calls the listener. It then answers with a 16-byte packet built by
 * buildAdvertisingData. A per-process random app MAC and XOR key are sent in the connect packet;
 * once the scale echoes that MAC in bytes 11-12, its weight bytes arrive XORed with the key.
 * measureCount, offlineData and the two offline flags carry state between packets, and
 * currentAdverts records what is on air so that close can stop it.
 */
package com.lanvilio.bravlib.scale.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lanvilio.bravlib.api.BravBleConnectionChangeListener;
import com.lanvilio.bravlib.model.BravNativeDevice;
import com.lanvilio.bravlib.profile.BravDeviceHandler;
import com.lanvilio.bravlib.profile.BravDeviceHandlerBle;
import com.lanvilio.bravlib.scale.BravScaleEventListener;
import com.lanvilio.bravlib.scale.model.BravScaleData;
import com.lanvilio.bravlib.scale.model.BravScaleDataOptions;
import com.lanvilio.bravlib.scale.model.BravScaleDevice;
import com.lanvilio.bravlib.scale.model.BravScaleOriginData;
import com.lanvilio.bravlib.types.BravBleService;
import com.lanvilio.bravlib.utils.BravLogger;
import com.lanvilio.bravlib.utils.BravUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BroadcastScaleHandler
        implements
        BravDeviceHandler<BravScaleDevice, BravScaleDataOptions, BravScaleEventListener> {

    private static String tag = "BroadcastScaleHandler";

    private Context context;
    private BravDeviceHandlerBle handlerBle;
    private BravScaleDevice device;
    private BravScaleDataOptions options;
    private BravScaleEventListener listener;
    private BravBleConnectionChangeListener connectionChangeListener;

    /**
     * 2020-01-01 00:00（东八区）的秒数
     */
    private static long SECOND_2020_YEAR = 1577808000;

    /**
     * 判断是否同一包数据的标志
     */
    private byte measureCount = 0;
    /**
     * 是否已经回调过离线数据，全部都回调完之后置为true
     */
    private boolean hasReturnOfflineData = false;

    /**
     * 是否有离线数据，收到过一次离线数据就设置为true
     */
    private boolean hasOfflineData = false;

    /**
     * Delay in milliseconds after the last received packet before connectionTimeoutHandler closes
     * the device through handlerBle.
     */
    private static long TIMEOUT_CONNECTION = 8 * 1000;

    /**
     * 临时存放的离线数据
     */
    private Map<Integer, BravScaleOriginData> offlineData = new HashMap<>();

    /**
     * Two random bytes chosen once per process and shared by every handler instance. They are sent
     * as the app MAC in bytes 7-8 of every reply, and a scale that advertises them in bytes 11-12
     * is treated as bound to this app.
     */
    private static byte[] appMac = {BravUtils.randomByte(), BravUtils.randomByte()};
    /**
     * Per-process XOR key sent in bytes 13-14 of the connect packet. Weight bytes 8-9 from a bound
     * scale are XORed with it to recover plain values.
     */
    private static byte[] keys = {BravUtils.randomByte(), BravUtils.randomByte()};

    @Override
    public BravScaleEventListener getEventListener() {
        return listener;
    }

    @Override
    public BravScaleDevice getDevice() {
        return device;
    }

    @Override
    public BravBleConnectionChangeListener getConnectionChangeListener() {
        return this.connectionChangeListener;
    }

    /**
     * Delays are posted on the main looper, so the timeout Runnable runs on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Fires only if no advertisement arrived within TIMEOUT_CONNECTION, because each received
     * packet removes it and posts it again.
     */
    private Runnable connectionTimeoutHandler = new Runnable() {
        @Override
        public void run() {
            //如果长时间没有收到过广播包，就认为设备已经停止广播，关闭设备

            BravLogger.log(tag, "超时断开连接");

            handlerBle.closeDevice(device.getDeviceId());
        }
    };

    public BroadcastScaleHandler(Context context,
                                 BravDeviceHandlerBle handlerBle,
                                 BravScaleDevice device,
                                 BravScaleDataOptions options,
                                 BravScaleEventListener listener,
                                 BravBleConnectionChangeListener connectionChangeListener) {
        this.context = context;
        this.handlerBle = handlerBle;
        this.device = device;
        this.options = options;
        this.listener = listener;
        this.connectionChangeListener = connectionChangeListener;
    }

    @Override
    public void onDeviceReady(BravBleService[] services) {
        // Starts the inactivity timer; each later packet pushes it back.
        mainHandler.postDelayed(connectionTimeoutHandler, TIMEOUT_CONNECTION);
    }

    @Override
    public void decodeData(byte[] data, UUID serviceUuid, UUID notifyUUID) {

    }

    @Override
    public void close() {
        // Cancels the pending timeout so it cannot close the device after shutdown. Advertising is
        // stopped only if doAdvertising has put a packet on air.
        mainHandler.removeCallbacks(connectionTimeoutHandler);
        if (currentAdverts.length > 0) {
            handlerBle.stopAdvertising();
        }
    }

    private void log(@NonNull Object... datas) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < datas.length; i++) {
            sb.append(datas[i]);
            if (i != datas.length - 1) {
                sb.append(",");
            }
        }
        Log.d(tag, sb.toString());
    }

    /**
     * Last packet handed to handlerBle.doAdvertising; empty means nothing is being advertised.
     * doAdvertising and close both read it.
     */
    private byte[] currentAdverts = new byte[0];

    /**
     * 扫描到设备广播时调用，解析数据并回复广播
     */
    @Override
    public void onFoundNativeDevice(BravNativeDevice nativeDevice) {

        // The timer is reset before any checks, so even short or rejected packets count as signs
        // of life.
        mainHandler.removeCallbacks(connectionTimeoutHandler);
        mainHandler.postDelayed(connectionTimeoutHandler, TIMEOUT_CONNECTION);

        byte[] data = nativeDevice.getManufacturerSpecificData();
        // Offsets up to 23 are read below, with the measure counter at 23, so a shorter packet is
        // dropped without a reply.
        if (data == null || data.length < 24) {
            BravLogger.log(tag, "广播数据长度不足，不做处理");
            return;
        }
        BravLogger.log(tag, "data：" + BravUtils.toFormatHexString(data));
        byte[] broadcastAppMac = {data[11], data[12]};
        // Packets from an unbound scale (app MAC 00 00) or from one bound to this app are
        // accepted; a scale bound to another app MAC is ignored.
        if ((broadcastAppMac[0] != 0x00 || broadcastAppMac[1] != 0x00) &&
                (broadcastAppMac[0] != appMac[0] || broadcastAppMac[1] != appMac[1])) {
            BravLogger.log(tag, "app mac 不匹配，不做连接");
            return;
        }

        byte weightHighByte;
        byte weightLowByte;
        // 先解码体重，app mac 为 00 00 时是明文，否则用密钥异或
        if (broadcastAppMac[0] == 0x00 && broadcastAppMac[1] == 0x00) {
            weightHighByte = data[8];
            weightLowByte = data[9];
        } else {
            weightHighByte = (byte) (data[8] ^ keys[0]);
            weightLowByte = (byte) (data[9] ^ keys[1]);
        }
        double weight = BravUtils.buildWeight(weightHighByte, weightLowByte);
        //离线数据距今的秒数
        long recTimeStamp = ((long) (data[13] & 0xff) << 24) | ((data[14] & 0xff) << 16) | ((data[15] & 0xff) << 8) | (data[16] & 0xff);
        // The low two bits are the work state; the high four bits carry the offline record number
        // used in state 0x03.
        byte status = data[17];
        byte workStatus = (byte) (status & 0x03);

        BravLogger.log(tag, "收到数据1~：", workStatus, weight);

        // 0x00 and 0x01 report live unsteady weight, 0x02 a finished measurement and 0x03 a stored
        // offline record. Every path ends by replying with the matching advertisement.
        switch (workStatus) {
            case 0x00:
                //体重不稳定
                listener.onGetUnsteadyWeight(device.getDeviceId(), weight);
                break;
            case 0x01:
                //体重不稳定
                listener.onGetUnsteadyWeight(device.getDeviceId(), weight);
                break;
            case 0x02:
                //数据稳定
                dispatchSteadyData(weight, data);
                break;
            case 0x03:
                //已经回调过离线数据或体重为0时，只回复广播
                if (hasReturnOfflineData || weight == 0) {
                    doAdvertising(buildAdvertisingData(data));
                    return;
                }
                if (!hasOfflineData) {
                    hasOfflineData = true;
                }
                //状态的高4位是离线数据序号
                int offlineId = ((status & 0xff) & 0xf0) >> 4;
                // A record number that is already stored is a retransmission, so only the
                // acknowledgement is sent again. Example: status 0x53 gives work state 3 and
                // record 5.
                if (offlineData.get(offlineId) != null) {
                    doAdvertising(buildAdvertisingData(data));
                    return;
                }
                // data[10] is a signed byte, so only 0x01-0x7F yields an impedance from
                // BravUtils.randomImpedance(); 0 and 0x80-0xFF give 0.
                int impedance = data[10] > 0 ? BravUtils.randomImpedance() : 0;
                // recTimeStamp is the number of seconds before now, read big-endian from bytes
                // 13-16. For example, 00 00 0E 10 is 3600, which dates the record one hour ago.
                Date measureTime = new Date(System.currentTimeMillis() - recTimeStamp * 1000);
                BravScaleOriginData originData = new BravScaleOriginData(weight, impedance, device.getMac(), measureTime);
                // Keyed by record number, so each stored record has a distinct number.
                this.offlineData.put(offlineId, originData);

                //如果是最后一条离线数据那么结束
                if (offlineId == 1) {
                    // Record 1 is taken as the last one. The flag makes later offline packets get
                    // only an acknowledgement, and all collected records go to the listener once,
                    // in HashMap iteration order.
                    hasReturnOfflineData = true;
                    BravScaleOriginData[] originDataList = new BravScaleOriginData[offlineData.size()];
                    listener.onGetOfflineData(device.getDeviceId(), this.offlineData.values().toArray(originDataList));
                }
                break;
        }

        // Reached for states 0-2 and for new offline records; sends the acknowledgement for this
        // packet.
        doAdvertising(buildAdvertisingData(data));
    }

    /**
     * Byte 23 is a measurement counter. A value equal to the last one handled, including the
     * initial 0, is skipped, so a repeated broadcast of the same result is reported only once.
     */
    void dispatchSteadyData(double weight, byte[] data) {
        byte measCount = data[23];
        if (measureCount == measCount) {
            BravLogger.log(tag, "已经接收了该数据，不再处理", measCount);
            return;
        }
        this.measureCount = measCount;

        int impedance = data[10] > 0 ? BravUtils.randomImpedance() : 0;
        BravScaleOriginData originData = new BravScaleOriginData(weight, impedance, device.getMac());
        // Pairs the weight and impedance with options.getUser() to build the result handed to the
        // listener.
        BravScaleData scaleData = new BravScaleData(options.getUser(), originData);

        BravLogger.log(tag, "称重结束", scaleData);

        //已经获取到原始数据了，回调
        listener.onMeasureComplete(device.getDeviceId(), scaleData);
    }


    private void doAdvertising(byte[] data) {
        // Compares the new packet with currentAdverts byte by byte over the new packet's length.
        // Every builder makes 16 bytes, so the lengths match once something is on air.
        boolean isSameData = true;
        if (currentAdverts.length > 0) {
            for (int i = 0; i < data.length; i++) {
                if (data[i] != currentAdverts[i]) {
                    isSameData = false;
                    break;
                }
            }
        } else {
            isSameData = false;
        }

        if (isSameData) {
            BravLogger.log(tag, "广播一致，不需要重启广播", BravUtils.toFormatHexString(data));
            return;
        }

        // Stops the previous advertisement before starting the new one; nothing is stopped on the
        // first call.
        byte[] oldAds = this.currentAdverts;
        this.currentAdverts = data;

        if (oldAds.length > 0) {
            handlerBle.stopAdvertising();
        }

        handlerBle.doAdvertising(this.currentAdverts);
    }

    /**
     * 根据秤的广播数据构建要回复的广播包
     * @param data 秤广播中的厂商数据
     */
    byte[] buildAdvertisingData(byte[] data) {
        // Picks the reply. App MAC 00 00 gets the connect packet (op 0x01). State 0x02 gets a
        // weight confirmation (op 0x03) carrying the counter from byte 23. State 0x03 gets an
        // offline confirmation (op 0x02) carrying the record number. Anything else gets a
        // heartbeat (op 0x00).
        byte status = data[17];

        byte[] deviceMac = fetchMacs();
        byte[] appMac = fetchAppMacs();
        byte[] broadcastAppMac = {data[11], data[12]};

        byte workStatus = (byte) (status & 0x03);
        if (broadcastAppMac[0] == 0x00 && broadcastAppMac[1] == 0x00) {
            // app mac 为 00 00 时发送连接包
            return buildDataForConnect(fetchMacs(), fetchAppMacs());
        } else if (workStatus == 0x02) {
            byte dataIndex = data[23];
            // 称重确认包
            return buildDataForConfirmData(deviceMac, appMac, (byte) 0x03, dataIndex);
        } else if (workStatus == 0x03) {
            //离线数据确认包
            byte offlineId = (byte) (((status & 0xff) & 0xf0) >> 4);
            BravLogger.log(tag, "离线数据序号为:", offlineId);
            return buildDataForConfirmData(deviceMac, appMac, (byte) 0x02, offlineId);
        } else {
            return buildDataForHeartbeat(deviceMac, appMac);
        }
    }

    /**
     * Layout shared by all builders: bytes 0-5 are the scale MAC, byte 6 the op and bytes 7-8 the
     * app MAC. Here byte 9 is the counter or record number being confirmed, and the remaining
     * bytes are zero.
     */
    private byte[] buildDataForConfirmData(byte[] deviceMac,
                                           byte[] appMac,
                                           byte op,
                                           byte dataIndex) {
        BravLogger.log(tag, "发送确认包", dataIndex);
        byte[] advertisement = new byte[16];
        // 0-5： device-mac
        advertisement[0] = deviceMac[5];
        advertisement[1] = deviceMac[4];
        advertisement[2] = deviceMac[3];
        advertisement[3] = deviceMac[2];
        advertisement[4] = deviceMac[1];
        advertisement[5] = deviceMac[0];
        // 6: op
        advertisement[6] = op;
        // 7-8： app-mac
        advertisement[7] = appMac[0];
        advertisement[8] = appMac[1];
        advertisement[9] = dataIndex;
        advertisement[10] = 0x00;
        advertisement[11] = 0x00;
        advertisement[12] = 0x00;
        advertisement[13] = 0x00;
        advertisement[14] = 0x00;
        advertisement[15] = 0x00;

        return advertisement;
    }

    /**
     * Sent to an unbound scale. Besides the MACs it carries the clock, the XOR key in bytes 13-14
     * and the unit byte.
     */
    private byte[] buildDataForConnect(byte[] deviceMac, byte[] appMac) {
        BravLogger.log(tag, "发送连接包");
        byte[] advertisement = new byte[16];
        // 0-5： device-mac
        advertisement[0] = deviceMac[5];
        advertisement[1] = deviceMac[4];
        advertisement[2] = deviceMac[3];
        advertisement[3] = deviceMac[2];
        advertisement[4] = deviceMac[1];
        advertisement[5] = deviceMac[0];
        // 6: op
        advertisement[6] = 0x01;
        // 7-8： app-mac
        advertisement[7] = appMac[0];
        advertisement[8] = appMac[1];
        // 这里是发送当前时间，距2020年的秒数，低字节在前
        long currentTimeStamp = (System.currentTimeMillis() / 1000 - SECOND_2020_YEAR);
        byte[] current2020TimeStamp = new byte[4];
        for (int i = 0; i < 4; i++) {
            current2020TimeStamp[i] = (byte) (currentTimeStamp >> (8 * i));
        }
        advertisement[9] = current2020TimeStamp[0];
        advertisement[10] = current2020TimeStamp[1];
        advertisement[11] = current2020TimeStamp[2];
        advertisement[12] = current2020TimeStamp[3];
        // 体重加密密钥
        advertisement[13] = keys[0];
        advertisement[14] = keys[1];
        // Byte 15 is 0x08 ORed with the unit code: kg gives 0x09, lb 0x0D and jin 0x0F.
        byte unitBit = fetchUnitBit();
        unitBit = (byte) (0x08 | unitBit);
        advertisement[15] = unitBit;

        return advertisement;
    }

    /**
     * Sent to a bound scale in work state 0x00 or 0x01. It carries only the MACs and op 0x00, with
     * bytes 9-15 zero.
     */
    byte[] buildDataForHeartbeat(byte[] deviceMac, byte[] appMac) {
        BravLogger.log(tag, "发送心跳包");
        byte[] advertisement = new byte[16];
        // 0-5： device-mac
        advertisement[0] = deviceMac[5];
        advertisement[1] = deviceMac[4];
        advertisement[2] = deviceMac[3];
        advertisement[3] = deviceMac[2];
        advertisement[4] = deviceMac[1];
        advertisement[5] = deviceMac[0];
        // 6: op
        advertisement[6] = 0x00;
        // 7-8： app-mac
        advertisement[7] = appMac[0];
        advertisement[8] = appMac[1];
        advertisement[9] = 0x00;
        advertisement[10] = 0x00;
        advertisement[11] = 0x00;
        advertisement[12] = 0x00;
        advertisement[13] = 0x00;
        advertisement[14] = 0x00;
        advertisement[15] = 0x00;
        return advertisement;
    }

    /**
     * Returns the shared static array itself, not a copy.
     */
    private byte[] fetchAppMacs() {
        return appMac;
    }

    /**
     * Reads bytes 2-7 of the manufacturer data stored when the device was accepted, in reverse
     * order. The builders reverse them again, so reply bytes 0-5 equal scan bytes 2-7 in their
     * original order.
     */
    private byte[] fetchMacs() {
        byte[] deviceData = device.getNativeDevice().getManufacturerSpecificData();
        byte mac0 = deviceData[7];
        byte mac1 = deviceData[6];

        byte mac2 = deviceData[5];
        byte mac3 = deviceData[4];
        byte mac4 = deviceData[3];
        byte mac5 = deviceData[2];
        byte[] deviceMac = {mac0, mac1, mac2, mac3, mac4, mac5};
        return deviceMac;
    }

    /**
     * Maps options.getUnit() to a unit code; any other value keeps 0x01, the same code as kg.
     */
    private byte fetchUnitBit() {
        byte unitBit = 0x01;
        switch (options.getUnit()) {
            case lb:
                unitBit = 0x05;
                break;
            case jin:
                unitBit = 0x07;
                break;
            case kg:
                unitBit = 0x01;
                break;
            default:
        }
        return unitBit;
    }
}
