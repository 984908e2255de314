/*
 * Sends the fixed "IDLE" request and expects an OkResponse, parsed by an IdleParser that reports
 * to the receiver passed in. The base class keeps the error handler.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.OkResponse;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.IdleParser;

public class IdleTransaction extends BaseTransaction<OkResponse> {
    private final ITorqueWrenchMessageConsumer<OkResponse> m_parser;

    public IdleTransaction(ITorqueWrenchMessageConsumer.ParsedMessageReceiver<OkResponse> receiver, TorqueWrenchMessageListener.ErrorHandler errorHandler) {
        super(errorHandler);
        // Only the receiver is attached here; the parser is not given the error handler, so error
        // reporting rests on whatever reads getErrorHandler.
        m_parser = new IdleParser();
        m_parser.setResultReceiver(receiver);
    }

    @Override
    public ITorqueWrenchMessageConsumer<OkResponse> getResponseConsumer() {
        return m_parser;
    }

    @Override
    public String getRequestString() {
        return "IDLE";
    }
}
