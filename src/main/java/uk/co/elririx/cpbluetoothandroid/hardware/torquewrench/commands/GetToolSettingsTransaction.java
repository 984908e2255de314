/*
 * Requests settings with the fixed "RC" string and turns the reply into ToolSettings through a
 * ToolSettingsParser, which forwards the result to the caller's receiver.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.ToolSettings;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.ToolSettingsParser;

public class GetToolSettingsTransaction extends BaseTransaction<ToolSettings> {

    private final ITorqueWrenchMessageConsumer<ToolSettings> m_consumer;

    public GetToolSettingsTransaction( ITorqueWrenchMessageConsumer.ParsedMessageReceiver<ToolSettings> receiver, TorqueWrenchMessageListener.ErrorHandler errorHandler) {
        super(errorHandler);
        // The receiver must be set before the transaction is handed out, because
        // getResponseConsumer returns the parser as is and adds nothing.
        m_consumer = new ToolSettingsParser();
        m_consumer.setResultReceiver(receiver);
    }

    @Override
    public ITorqueWrenchMessageConsumer<ToolSettings> getResponseConsumer() {
        return m_consumer;
    }

    @Override
    public String getRequestString() {
        return "RC";
    }
}
