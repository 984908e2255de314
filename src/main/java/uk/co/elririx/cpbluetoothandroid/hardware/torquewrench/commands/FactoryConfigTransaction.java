/*
 * Pairs the fixed "RS" request with a FactoryConfigParser whose result goes to the receiver passed
 * in, while the base class keeps the error handler.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.FactoryConfig;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers.FactoryConfigParser;

public class FactoryConfigTransaction extends BaseTransaction<FactoryConfig> {
    private final ITorqueWrenchMessageConsumer<FactoryConfig> m_messageConsumer;

    public FactoryConfigTransaction( ITorqueWrenchMessageConsumer.ParsedMessageReceiver<FactoryConfig> receiver, TorqueWrenchMessageListener.ErrorHandler errorHandler) {
        super(errorHandler);
        // A new parser for each transaction keeps its receiver tied to this request only. The
        // receiver is attached before getResponseConsumer can hand the parser out.
        m_messageConsumer = new FactoryConfigParser();
        m_messageConsumer.setResultReceiver(receiver);
    }

    @Override
    public ITorqueWrenchMessageConsumer<FactoryConfig> getResponseConsumer() {
        return m_messageConsumer;
    }

    @Override
    public String getRequestString() {
        return "RS";
    }
}
