/*
 * Writes one tool setting. A SetToolCommand turns a ToolSettings key and a parameter into an "SC:"
 * request, and a SetToolSettingResponseParser parses the reply into a String sent to the receiver.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.ToolSettings;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.SetToolSettingResponseParser;

public class SetToolSettingTransaction extends BaseTransaction<String> {

    private final ITorqueWrenchMessageConsumer<String> m_consumer;
    private final SetToolCommand m_command;

    public SetToolSettingTransaction(SetToolCommand command, ITorqueWrenchMessageConsumer.ParsedMessageReceiver<String> receiver, TorqueWrenchMessageListener.ErrorHandler errorHandler) {
        super(errorHandler);
        m_consumer = new SetToolSettingResponseParser();
        m_consumer.setResultReceiver(receiver);
        m_command = command;
    }

    @Override
    public String getRequestString() {
        // Built on each call from the command given at construction, so a null command only fails
        // here, not in the constructor.
        return m_command.request();
    }

    @Override
    public ITorqueWrenchMessageConsumer<String> getResponseConsumer() {
        return m_consumer;
    }

    public static class SetToolCommand {
        private final ToolSettings.Key key;
        private final String parameter;

        public SetToolCommand(ToolSettings.Key key, String parameter) {
            this.key = key;
            this.parameter = parameter;
        }

        public String request() {
            // The fields are joined with colons, so a key string of X and a parameter of 5 give
            // "SC:X:5". The parameter is inserted as given, without escaping.
            return "SC:"+ key.getKey() +":" + parameter;
        }
    }
}
