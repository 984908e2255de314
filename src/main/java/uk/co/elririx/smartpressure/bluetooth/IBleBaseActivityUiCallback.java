package uk.co.elririx.smartpressure.bluetooth;

/**
 * What a BleBaseDeviceManager tells its screen about the GATT link.
 */
public interface IBleBaseActivityUiCallback {

    void onUiConnecting();

    void onUiConnected();

    void onUiDisconnecting();

    /**
     * @param failReason the GATT status the link ended with; 0 when disconnect() ended it
     */
    void onUiDisconnected(int failReason);

    void onUiReadRemoteRssi(int rssi);

    /**
     * The battery level as decimal text, such as "87". Not called when the read fails.
     */
    void onUiBatteryRead(String value);
}
