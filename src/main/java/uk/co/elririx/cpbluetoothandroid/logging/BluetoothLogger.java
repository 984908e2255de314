package uk.co.elririx.cpbluetoothandroid.logging;

/**
 * The bluetooth logger
 *
 * Every instance delegates to one shared logger, which can be changed while the library is in use.
 */
public class BluetoothLogger implements IBluetoothDebugLog {

    private static final Object s_lock = new Object();

    /**
     * Guarded by s_lock; never null, since SetInstance substitutes an EmptyLogger for null.
     */
    private static IBluetoothDebugLog BluetoothDebugLog = new EmptyLogger();

    /**
     * Sets the logger instance that will be used.
     *
     * If the parameter is a null reference, no logging will occur.
     * @param debugger The debug logger.
     */
    public static void SetInstance(IBluetoothDebugLog debugger) {
        synchronized (s_lock)
        {
            if(debugger != null)
                BluetoothDebugLog = debugger;
            else
                BluetoothDebugLog = new EmptyLogger();
        }
    }

    /**
     * Each call returns a fresh wrapper, but every wrapper reads the shared static logger, so a
     * later SetInstance applies to loggers already handed out.
     */
    public static IBluetoothDebugLog GetInstance() {
        return new BluetoothLogger();
    }

    private BluetoothLogger() {
    }


    @Override
    public void verbose(String tag, String message) {
        // Holding the lock during the call serialises all log output and stops the delegate being
        // swapped mid-call.
        synchronized (s_lock) {
            BluetoothDebugLog.verbose(tag, message);
        }
    }

    @Override
    public void debug(String tag, String message) {
        synchronized (s_lock) {
            BluetoothDebugLog.debug(tag, message);
        }
    }

    @Override
    public void error(String tag, Throwable error, String message) {
        synchronized (s_lock) {
            BluetoothDebugLog.error(tag, error, message);
        }
    }
}
