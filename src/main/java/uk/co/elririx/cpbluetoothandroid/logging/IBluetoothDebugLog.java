/*
 * Declares the three log levels that the library's loggers implement and forward to.
 */
package uk.co.elririx.cpbluetoothandroid.logging;

/**
 * The interface for debug.
 */
public interface IBluetoothDebugLog {
    void verbose(String tag, String message);
    void debug(String tag, String message);
    void error(String tag, Throwable error, String message);
}
