/*
 * Describes the "CD" request. It sends that fixed string and routes the reply through a
 * CalibrationDateParser, which hands the parsed CalibrationDate to the receiver given at
 * construction.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.CalibrationDate;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.CalibrationDateParser;

public class CalibrationDateTransaction extends BaseTransaction<CalibrationDate> {
    private final ITorqueWrenchMessageConsumer<CalibrationDate> m_consumer;

    public CalibrationDateTransaction( ITorqueWrenchMessageConsumer.ParsedMessageReceiver<CalibrationDate> receiver,
            TorqueWrenchMessageListener.ErrorHandler errorHandler) {
        super(errorHandler);
        // A new parser is created for each transaction, and its receiver is attached before
        // anything can fetch it, so a reply fed through getResponseConsumer reaches the receiver
        // given to this instance.
        m_consumer = new CalibrationDateParser();
        m_consumer.setResultReceiver(receiver);
    }

    @Override
    public ITorqueWrenchMessageConsumer<CalibrationDate> getResponseConsumer() {
        return m_consumer;
    }

    @Override
    public String getRequestString() {
        return "CD";
    }
}
