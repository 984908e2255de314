/*
 * Adapts a caller-supplied listener to the Bluetooth interpreter interface. It returns a message
 * description fixed at construction, and it forwards each received message or error unchanged to
 * the listener on the calling thread.
 */
package uk.co.elririx.cpbluetoothandroid;

import java.util.List;

import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothInterpreter;
import uk.co.elririx.cpbluetoothandroid.bluetooth.IMessageDescription;

public class DefaultBluetoothInterpreter implements IBluetoothInterpreter {

    public interface IMessageListener {
        void receivedMessage(List<Byte> message);
        void receivedError(Throwable error);
    }

    /**
     * This description is built once, and every messageDescription call returns it, so framing
     * cannot change after construction.
     */
    private final DefaultBluetoothMessageDescription m_defaultBluetoothDescription;
    private final IMessageListener m_messageListener;

    public DefaultBluetoothInterpreter(IMessageListener messageListener){
        m_messageListener = messageListener;
        m_defaultBluetoothDescription = new DefaultBluetoothMessageDescription();
    }

    public DefaultBluetoothInterpreter(boolean useLineFeedOnly, IMessageListener messageListener){
        m_messageListener = messageListener;
        m_defaultBluetoothDescription = new DefaultBluetoothMessageDescription(useLineFeedOnly);
    }

    @Override
    public IMessageDescription messageDescription() {
        return m_defaultBluetoothDescription;
    }

    @Override
    public void received(List<Byte> list) {
        // There is no null check here, so a null listener given to either constructor fails on the
        // first message.
        m_messageListener.receivedMessage(list);
    }

    @Override
    public void receivedError(Throwable throwable) {
        m_messageListener.receivedError(throwable);
    }
}
