/*
 * Receives log and error messages, each with a type string.
 */
package com.lanvilio.bravlib.api;

/**
 * sdk's log message
 */
public interface BravLoggerListener {
    void onLog(String type, String message);
    void onError(String type, String message);
}
