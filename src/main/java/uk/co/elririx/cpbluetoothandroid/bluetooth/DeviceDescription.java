package uk.co.elririx.cpbluetoothandroid.bluetooth;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Bluetooth device description. Associates a Bluetooth service with a device address
 * and characteristics for reading and writing data.
 */
public class DeviceDescription
{
    /**
     * Null when the description came from the public constructor; withMacAddress supplies a value
     * later.
     */
    private final String macAddress;
    private final UUID serviceId;
    private final UUID readId;
    private final UUID writeId;

    /**
     * Constructor for DeviceDescription object
     *
     * @param serviceId UUID for the Bluetooth service
     * @param readId    UUID for the read characteristic
     * @param writeId   UUID for the write characteristic
     */
    public DeviceDescription(UUID serviceId,
                             UUID readId,
                             UUID writeId)
    {
        this(serviceId, readId, writeId, null);
    }

    /**
     * Package-private so only this package can bind a description to a specific device address.
     */
    DeviceDescription(UUID serviceId,
                      UUID readId,
                      UUID writeId,
                      String macAddress)
    {
        this.serviceId = serviceId;
        this.readId = readId;
        this.writeId = writeId;
        this.macAddress = macAddress;
    }

    /**
     * Service UUID wrapped in a ParcelUuid for use with the Android Bluetooth API.
     *
     * @return ParcelUuid to represent service UUID
     */
    public ParcelUuid getServiceIdParcel()
    {
        return new ParcelUuid(serviceId);
    }

    /**
     * Gets the read UUID
     *
     * @return read UUID
     */
    public UUID getReadId()
    {
        return readId;
    }

    /**
     * Gets the write UUID
     *
     * @return write UUID
     */
    public UUID getWriteId()
    {
        return writeId;
    }

    /**
     * Gets MAC address if available
     *
     * @return null if macAddress is not available, else the MAC address
     */
    public String getMacAddress()
    {
        return macAddress;
    }

    /**
     * Returns a new instance rather than mutating, so a description shared between devices keeps
     * its own address unchanged.
     */
    DeviceDescription withMacAddress(String macAddress)
    {
        return new DeviceDescription(serviceId, readId, writeId, macAddress);
    }

    /**
     * Stringified version of the DeviceDescription object. Used in exception messages for debugging.
     *
     * @return string representation of the device description
     */
    @Override
    public String toString()
    {
        // Each id line ends in a newline; the MAC line is appended last without one and only when
        // an address is set.
        String message = "";
        message += "Service id: " + serviceId.toString() + "\n";
        message += "Read id: " + readId.toString() + "\n";
        message += "Write id: " + writeId.toString() + "\n";
        if (macAddress != null)
        {
            message += "Mac address: " + macAddress;
        }
        return message;
    }
}
