package uk.co.elririx.smartpressure.bluetooth;

/**
 * What a SerialManager tells its screen about the device's serial (VSP) service.
 */
public interface SerialManagerUiCallback extends IBleBaseActivityUiCallback {

    /**
     * False when the device lacks the VSP service or either characteristic. The link is then
     * disconnected.
     */
    void onUiVspServiceFound(boolean hasVspService);

    /** Notifications from the device are on: data can be sent and received. */
    void onUiVspReady();

    void onUiReceiveData(String data);

    /** One piece of a transfer was written. */
    void onUiSendDataSuccess(String data);

    /** The whole of a transfer was written. */
    void onUiUploaded();
}
