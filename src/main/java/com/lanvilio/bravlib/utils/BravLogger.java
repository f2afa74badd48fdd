package com.lanvilio.bravlib.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import com.lanvilio.bravlib.api.BravLoggerListener;

/**
 * The sdk's log: every line goes to android.util.Log and to the app's listener, if one is set.
 */
public class BravLogger {

    private static BravLoggerListener loggerListener;

    /**
     * The tag is passed to the listener as the message type.
     */
    public static void setLoggerListener(BravLoggerListener listener) {
        loggerListener = listener;
    }

    public static void log(String tag, @NonNull Object... datas) {
        String message = join(datas);
        Log.d(tag, message);
        if (loggerListener != null) {
            loggerListener.onLog(tag, message);
        }
    }

    public static void error(String tag, @NonNull Object... datas) {
        String message = join(datas);
        Log.e(tag, message);
        if (loggerListener != null) {
            loggerListener.onError(tag, message);
        }
    }

    private static String join(Object... datas) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < datas.length; i++) {
            sb.append(datas[i]);
            if (i != datas.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }
}
