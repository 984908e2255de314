/*
 * Sends the fixed "TR:#" request and decodes the reply with a GetReadingNumberResponseParser,
 * which passes a GetReadingNumberResponse to the receiver supplied at construction.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.GetReadingNumberResponse;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.GetReadingNumberResponseParser;

public class GetReadingNumberTransaction extends BaseTransaction<GetReadingNumberResponse> {
    /**
     * Set once in the constructor with the receiver already attached; getResponseConsumer returns
     * this same parser for the life of the transaction.
     */
    private ITorqueWrenchMessageConsumer<GetReadingNumberResponse> m_consumer;

    public GetReadingNumberTransaction(ITorqueWrenchMessageConsumer.ParsedMessageReceiver<GetReadingNumberResponse> receiver, TorqueWrenchMessageListener.ErrorHandler errorHandler) {
        super(errorHandler);
        m_consumer = new GetReadingNumberResponseParser();
        m_consumer.setResultReceiver(receiver);
    }

    @Override
    public ITorqueWrenchMessageConsumer<GetReadingNumberResponse> getResponseConsumer() {
        return m_consumer;
    }

    @Override
    public String getRequestString() {
        return "TR:#";
    }
}
