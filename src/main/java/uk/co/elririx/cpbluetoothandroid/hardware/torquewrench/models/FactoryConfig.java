/*
 * Immutable holder for five identity values reported for the tool: serial, part and version
 * numbers, wireless and capacity. All are kept as raw strings, with no parsing.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models;

public final class FactoryConfig {
    private final String m_serialNumber;
    private final String m_partNumber;
    private final String m_versionNumber;
    private final String m_wireless;
    private final String m_capacity;

    /**
     * Arguments are stored as given and none is checked, so any of them may be null or empty.
     */
    public FactoryConfig(String serialNumber, String partNumber, String versionNumber, String wireless, String capacity) {
        m_serialNumber = serialNumber;
        m_partNumber = partNumber;
        m_versionNumber = versionNumber;
        m_wireless = wireless;
        m_capacity = capacity;
    }

    public String getSerialNumber() {
        return m_serialNumber;
    }

    public String getPartNumber() {
        return m_partNumber;
    }

    public String getVersionNumber() {
        return m_versionNumber;
    }

    public String getWireless() {
        return m_wireless;
    }

    public String getCapacity() {
        return m_capacity;
    }

    @Override
    public String toString() {
        // Builds one labelled line per field, so the result ends with a newline; a null field
        // prints as the text null.
        String reply = "Serial number: " + m_serialNumber + "\n";
        reply += "Part number: " + m_partNumber + "\n";
        reply += "Version number: " + m_versionNumber + "\n";
        reply += "Wireless: " + m_wireless + "\n";
        reply += "Capacity: " + m_capacity + "\n";
        return reply;
    }
}
