/*
 * Immutable description of a tightening target: its unit, snug torque, angle target, final torque,
 * audit mode flag and number of readings. Every value is stored exactly as passed in, with no
 * validation.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models;

public final class TorqueTarget {
    private final Unit m_unit;
    private final float m_snugTorque;
    private final float m_angleTarget;
    private final float m_finalTorque;
    private final boolean m_auditMode;
    private final int m_numberOfReadings;

    /**
     * The float values are kept in whatever unit is given, and nothing converts them between
     * units.
     */
    public TorqueTarget(Unit unit, float snugTorque, float angleTarget, float finalTorque, boolean auditMode, int numberOfReadings) {
        m_unit = unit;
        m_snugTorque = snugTorque;
        m_angleTarget = angleTarget;
        m_finalTorque = finalTorque;
        m_auditMode = auditMode;
        m_numberOfReadings = numberOfReadings;
    }

    public Unit getUnit() {
        return m_unit;
    }

    public float getSnugTorqueValue() {
        return m_snugTorque;
    }

    public float getAngleTargetValue() {
        return m_angleTarget;
    }

    public float getFinalTorqueValue() {
        return m_finalTorque;
    }

    public boolean isInAuditMode() {
        return m_auditMode;
    }

    public int getNumberOfReadings() {
        return m_numberOfReadings;
    }

    @Override
    public String toString() {
        // Calls toString on the unit, so a null unit throws a NullPointerException here. The
        // remaining values are primitives and print directly, each on its own newline-terminated
        // line.
        String torqueInfo = "Unit: " + m_unit.toString() + "\n";
        torqueInfo += "Snug torque: " + m_snugTorque + "\n";
        torqueInfo += "Angle target: " + m_angleTarget + "\n";
        torqueInfo += "Final torque: " + m_finalTorque + "\n";
        torqueInfo += "Audit mode: " + m_auditMode + "\n";
        torqueInfo += "Number of readings: " + m_numberOfReadings + "\n";
        return torqueInfo;
    }
}
