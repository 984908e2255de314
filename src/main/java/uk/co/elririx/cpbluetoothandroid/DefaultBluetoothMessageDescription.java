/*
 * Describes message framing, where a message ends at a single line feed by default or at the
 * two-byte CR LF sequence. The choice is made once in the constructor, and exactly one of the two
 * end markers is non-null. It gives no custom check and no fixed length, and it reports a maximum
 * length of ten million.
 */
package uk.co.elririx.cpbluetoothandroid;

import java.util.List;

import uk.co.elririx.cpbluetoothandroid.bluetooth.IMessageDescription;

public class DefaultBluetoothMessageDescription implements IMessageDescription {

    private static final byte[] crLf = new byte[] {(byte)0x0D, (byte)0x0A};
    private static final byte lf = (byte)0x0A;
    private final Byte endMessageByte;
    private final byte[] endMessageBytes;

    public DefaultBluetoothMessageDescription(){
        endMessageByte = lf;
        endMessageBytes = null;
    }

    public DefaultBluetoothMessageDescription(boolean useLineFeedOnly){
        if (useLineFeedOnly){
            endMessageByte = lf;
            endMessageBytes = null;
        } else {
            // When useLineFeedOnly is false, endMessageByte is null and the shared static crLf
            // array is returned without a copy.
            endMessageByte = null;
            endMessageBytes = crLf;
        }
    }

    @Override
    public Byte endMessageByte() {
        return endMessageByte;
    }

    @Override
    public byte[] endMessageBytes() {
        return endMessageBytes;
    }

    @Override
    public IMessageDescription.MessageCheckResult customMessageCheck(List<Byte> list) {
        return null;
    }

    @Override
    public Integer messageLength() {
        return null;
    }

    @Override
    public int maxMessageLength() {
        return 10000000;
    }
}
