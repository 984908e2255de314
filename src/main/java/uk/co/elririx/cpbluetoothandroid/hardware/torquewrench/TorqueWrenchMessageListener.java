/*
 * Decodes each complete byte message from the interpreter as UTF-8 and feeds it to the consumer of
 * the currently prepared transaction. Anything the consumer throws, and errors the interpreter
 * reports, go to that transaction's error handler. prepareTransaction swaps both at once, and
 * until it is first called messages and errors are dropped.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench;

import java.nio.charset.StandardCharsets;
import java.util.List;

import uk.co.elririx.cpbluetoothandroid.DefaultBluetoothInterpreter;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.commands.ITorqueWrenchTransaction;

public class TorqueWrenchMessageListener implements DefaultBluetoothInterpreter.IMessageListener
{
    private String m_eotPattern;
    private ITorqueWrenchMessageConsumer m_messageConsumer = null;
    private ErrorHandler m_errorHandler = null;

    TorqueWrenchMessageListener(String eotPattern)
    {
        m_eotPattern = eotPattern;
    }

    public void prepareTransaction(ITorqueWrenchTransaction trans)
    {
        prepareTransaction(trans.getResponseConsumer(), trans.getErrorHandler());
    }

    /**
     * Replaces the previous consumer and handler together, so a late reply for an earlier
     * transaction is parsed by the new one.
     */
    public void prepareTransaction(ITorqueWrenchMessageConsumer stateMonitor, ErrorHandler errorHandler)
    {
        m_messageConsumer = stateMonitor;
        m_errorHandler = errorHandler;
    }

    @Override
    public void receivedMessage(List<Byte> message)
    {
        // The list of boxed Bytes is copied into a byte array because String decoding needs a
        // primitive array.
        byte[] byteMsg = new byte[message.size()];

        for(int i=0; i<message.size(); i++)
        {
            byteMsg[i] = message.get(i);
        }

        String response = new String(byteMsg, StandardCharsets.UTF_8);

        if(m_messageConsumer != null)
        {
            try
            {
                m_messageConsumer.consume(response);
            }
            catch (Throwable e)
            {
                receivedError(e);
            }
        }
    }

    @Override
    public void receivedError(Throwable e)
    {
        if(m_errorHandler != null)
            m_errorHandler.receivedError(e);
    }

    @FunctionalInterface
    public interface ErrorHandler
    {
        void receivedError(Throwable e);
    }
}
