/*
 * Collects incoming byte chunks until the interpreter's message description says a whole message
 * is present. The whole buffer is then handed to the interpreter, and the buffer is emptied. A
 * buffer that grows past the maximum length is dropped and reported as a BufferRejected error.
 * Errors from the source are passed straight through to the interpreter.
 */
package uk.co.elririx.cpbluetoothandroid.bluetooth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BluetoothBufferedReader implements IBluetoothListener {

    private final ArrayList<Byte> m_buffer = new ArrayList<>(4096);
    private final IBluetoothInterpreter m_interpreter;

    public BluetoothBufferedReader(IBluetoothInterpreter interpreter) {
        m_interpreter = interpreter;
    }

    @Override
    public void onReceivedBytes(byte[] bytes) {
        // Bytes accumulate across calls; the buffer is cleared only on READY_FOR_MESSAGE or
        // REJECT_BUFFER.
        for (byte b : bytes) {
            m_buffer.add(b);
        }
        BufferActionResult result = bufferActionResult();
        switch (result) {
            case READY_FOR_MESSAGE:
                // The unmodifiable list is a live view of m_buffer, so it is empty once clear
                // runs. The interpreter must copy anything it keeps before received returns.
                final List<Byte> snapshot = getReadOnlyList();
                m_interpreter.received(snapshot);
                m_buffer.clear();
                break;
            case REJECT_BUFFER:
                m_buffer.clear();
                m_interpreter.receivedError(new BufferRejected());
        }
    }

    @Override
    public void onError(Throwable err) {
        m_interpreter.receivedError(err);
    }

    /**
     * The checks run in a fixed order: no description, maximum length, one end byte, an end byte
     * sequence, a fixed length, then the custom check. Only the first rule the description defines
     * decides the result. For example, with end byte 0x0A, the chunk 'O','K' continues buffering,
     * and a later chunk 0x0A delivers all three bytes.
     */
    private BufferActionResult bufferActionResult() {

        final IMessageDescription description = m_interpreter.messageDescription();
        // Without a description, every chunk is delivered as soon as it arrives.
        if(description == null) return BufferActionResult.READY_FOR_MESSAGE;
        if(m_buffer.size() > description.maxMessageLength()) return BufferActionResult.REJECT_BUFFER;

        final Byte singleEndMessageByte = description.endMessageByte();
        if(singleEndMessageByte != null) {
            return bufferHasEndMessageByte(singleEndMessageByte) ?
                BufferActionResult.READY_FOR_MESSAGE : BufferActionResult.CONTINUE_BUFFERING;
        }

        final byte[] multiEndMessageBytes = description.endMessageBytes();
        if(multiEndMessageBytes != null) {
            return bufferHasEndMessageBytes(multiEndMessageBytes) ?
                    BufferActionResult.READY_FOR_MESSAGE : BufferActionResult.CONTINUE_BUFFERING;
        }

        Integer messageLength = description.messageLength();
        if(messageLength != null) {
            return m_buffer.size() >= messageLength ?
                    BufferActionResult.READY_FOR_MESSAGE : BufferActionResult.CONTINUE_BUFFERING;
        }

        final List<Byte> snapshot = getReadOnlyList();
        IMessageDescription.MessageCheckResult customResult =
            description.customMessageCheck(snapshot);

        // A custom check that returns null counts as a complete message.
        return customResult == null ?
            BufferActionResult.READY_FOR_MESSAGE :
            customResult.toBufferActionResult();
    }

    private boolean bufferHasEndMessageBytes(byte[] endMessageBytes) {
        List<Byte> endMessage = new ArrayList<>(endMessageBytes.length);
        for (byte b : endMessageBytes) {
            endMessage.add(b);
        }
        // The sequence may appear anywhere in the buffer, not only at its end.
        return Collections.indexOfSubList(m_buffer, endMessage) != -1;
    }

    private boolean bufferHasEndMessageByte(Byte singleEndMessageByte) {
        //Optimise, because we care about to be quick with buffered characters coming in
        if(m_buffer.get(m_buffer.size() - 1).byteValue() == singleEndMessageByte.byteValue()) return true;
        // The whole buffer is scanned, so an end byte received earlier still completes the
        // message.
        for(int i = m_buffer.size() - 1; i >= 0; --i) {
            Byte currentCharHolder = m_buffer.get(i);
            if(currentCharHolder.byteValue() == singleEndMessageByte.byteValue()) return true;
        }
        return false;
    }

    private List<Byte> getReadOnlyList() {
        return Collections.unmodifiableList(m_buffer);
    }

    public enum BufferActionResult {
        CONTINUE_BUFFERING,
        READY_FOR_MESSAGE,
        REJECT_BUFFER
    }

    class BufferRejected extends Exception {}
}
