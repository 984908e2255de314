/*
 * Picks one of two fixed request strings from a direction and parses the reply into a TorqueTarget
 * through a TargetResponseParser wired to the caller's receiver. The error handler is kept by the
 * base class.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueTarget;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.TargetResponseParser;

public class ChangeTargetTransaction extends BaseTransaction<TorqueTarget> {

    private final String m_requestString;
    private final ITorqueWrenchMessageConsumer<TorqueTarget> m_consumer;

    public enum ChangeTargetDirection {
        NEXT,
        PREVIOUS
    }

    public ChangeTargetTransaction(ChangeTargetDirection direction, ITorqueWrenchMessageConsumer.ParsedMessageReceiver<TorqueTarget> receiver, TorqueWrenchMessageListener.ErrorHandler errorHandler) {
        super(errorHandler);
        // The request string is fixed once here; for example, PREVIOUS yields "TR:P". The default
        // branch lets the final field be assigned on every path and maps any unlisted direction to
        // the NEXT string. A null direction throws when the switch runs.
        switch (direction) {
            case NEXT:
                m_requestString = "TR:N";
                break;
            case PREVIOUS:
                m_requestString = "TR:P";
                break;
            default:
                m_requestString = "TR:N";
                break;
        }
        m_consumer = new TargetResponseParser();
        m_consumer.setResultReceiver(receiver);
    }


    @Override
    public String getRequestString() {
        return m_requestString;
    }

    @Override
    public ITorqueWrenchMessageConsumer<TorqueTarget> getResponseConsumer() {
        return m_consumer;
    }
}
