/*
 * Final result of a reading: it wraps a TorqueResultResponse and adds pass flags for torque and
 * angle, the reading's number, and whether it is the last reading. getTorque and getAngle read
 * through to the wrapped result instead of keeping their own copies. toString nests that result's
 * text after four labelled lines of its own.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models;

public final class TorqueFinalResultResponse {
    private final TorqueResultResponse m_torqueResultResponse;
    private final boolean m_isTorqueOk;
    private final boolean m_isAngleOk;
    private final int m_readingNumber;
    private final boolean m_isLastReading;

    public TorqueFinalResultResponse(TorqueResultResponse torqueResultResponse, boolean torqueOk,
                                     boolean angleOk, int readingNumber, boolean isLastReading) {
        m_torqueResultResponse = torqueResultResponse;
        m_isTorqueOk = torqueOk;
        m_isAngleOk = angleOk;
        m_readingNumber = readingNumber;
        m_isLastReading = isLastReading;
    }

    public boolean isTorqueOk() {
        return m_isTorqueOk;
    }

    public boolean isAngleOk() {
        return m_isAngleOk;
    }

    public int getReadingNumber() {
        return m_readingNumber;
    }

    public boolean isLastReading() {
        return m_isLastReading;
    }

    /**
     * Delegates to the wrapped result, so a null torqueResultResponse given to the constructor
     * surfaces as a NullPointerException here, in getAngle and in toString.
     */
    public float getTorque() {
        return m_torqueResultResponse.getTorque();
    }

    public float getAngle() {
        return m_torqueResultResponse.getAngle();
    }

    @Override
    public String toString() {
        String torqueResultInfo = "Torque is ok: " + m_isTorqueOk + "\n";
        torqueResultInfo += "Angle is ok: " + m_isAngleOk + "\n";
        torqueResultInfo += "Reading number: " + m_readingNumber + "\n";
        torqueResultInfo += "Is last reading: " + m_isLastReading + "\n";
        // The nested text spans two lines, so the whole output is six lines, each ending in a
        // newline.
        torqueResultInfo += "Torque result: " + m_torqueResultResponse.toString() + "\n";
        return torqueResultInfo;
    }
}
