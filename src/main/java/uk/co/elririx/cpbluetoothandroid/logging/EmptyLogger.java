package uk.co.elririx.cpbluetoothandroid.logging;

/**
 * The bluetooth library will not log any debug information to the logger unless a logger has been defined.
 */
public class EmptyLogger implements IBluetoothDebugLog {

    /**
     * Every method is a no-op; used when no logger has been set or null is passed to SetInstance.
     */
    @Override
    public void verbose(String tag, String message) {

    }

    @Override
    public void debug(String tag, String message) {

    }

    @Override
    public void error(String tag, Throwable error, String message) {

    }

}
