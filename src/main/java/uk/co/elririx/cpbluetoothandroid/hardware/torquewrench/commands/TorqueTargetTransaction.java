/*
 * Encodes a TorqueTarget into a single "TR:L:" request built from its unit, snug torque, angle,
 * final torque, audit flag and reading count. The reply is parsed by a TargetResponseParser that
 * reports to the receiver. The request string is rebuilt from the target on every call, so changes
 * to the target after construction show up in later requests.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands;

import java.util.Locale;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueTarget;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.TargetResponseParser;

public class TorqueTargetTransaction extends BaseTransaction<TorqueTarget> {

    private final TorqueTarget m_target;
    private final ITorqueWrenchMessageConsumer<TorqueTarget> m_messageConsumer;

    public TorqueTargetTransaction(TorqueTarget target, ITorqueWrenchMessageConsumer.ParsedMessageReceiver<TorqueTarget> receiver, TorqueWrenchMessageListener.ErrorHandler errorHandler) {
        super(errorHandler);
        m_target = target;
        m_messageConsumer = new TargetResponseParser();
        m_messageConsumer.setResultReceiver(receiver);

    }

    @Override
    public ITorqueWrenchMessageConsumer<TorqueTarget> getResponseConsumer() {
        return m_messageConsumer;
    }

    @Override
    public String getRequestString() {
        // Fields follow in a fixed order, separated by commas with no trailing comma. For example,
        // a unit whose value() is 1, snug 5, angle 0, torque 40, audit off and 3 readings give
        // "TR:L:UNT1,SNG5.0,ANG0,TRQ40.0,ADT0,NUM3".
        String command = "TR:L:";
        command += "UNT"+ m_target.getUnit().value()+",";

        command += getValueCommand("SNG", m_target.getSnugTorqueValue()) + ",";
        command += getValueCommand("ANG", m_target.getAngleTargetValue()) + ",";
        command += getValueCommand("TRQ", m_target.getFinalTorqueValue()) + ",";
        command += m_target.isInAuditMode() ? "ADT1," : "ADT0,";
        command += "NUM" + m_target.getNumberOfReadings();
        return command;
    }

    private String getValueCommand(String command, float value) {
        // Exact zero is written as a bare 0 rather than 0.0. Any other value is rounded to one
        // decimal place, so 2.46 becomes 2.5.
        if (value == 0) {
            return command + "0";
        } else {
            // Fixed locale so the decimal separator never clashes with the comma-separated fields
            return command + String.format(Locale.US, "%.1f", value);
        }
    }
}
