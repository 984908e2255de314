/*
 * Immutable pair of a torque value and an angle value, used both as live stream data and inside
 * final results.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models;

public final class TorqueResultResponse {
    private final float m_torque;
    private final float m_angle;

    public TorqueResultResponse(float torque, float angle) {
        m_torque = torque;
        m_angle = angle;
    }

    public float getTorque() {
        return m_torque;
    }

    public float getAngle() {
        return m_angle;
    }

    @Override
    public String toString() {
        // Produces two lines, Torque then Angle, with no trailing newline.
        String torqueResultInfo = "Torque: " + m_torque;
        torqueResultInfo += "\nAngle: " + m_angle;
        return torqueResultInfo;
    }
}
