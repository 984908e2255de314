package uk.co.elririx.cpbluetoothandroid.bluetooth;

import java.util.List;

/**
 * Interface to determine message protocol and format.
 */
public interface IMessageDescription
{
    /**
     * Fixed length of a message.
     *
     * @return Length of message to read, or null.
     */
    Integer messageLength();

    /**
     * Maximum message length
     *
     * @return Maximum length of message to read.
     */
    int maxMessageLength();

    /**
     * Byte marking the end of a message, e.g. 0x00.
     * See also {@link #endMessageBytes()}
     *
     * @return Byte which signifies the end of a message, or null
     */
    Byte endMessageByte();

    /**
     * Series of bytes marking the end of a message.
     * See also {@link #endMessageByte()}
     *
     * @return Byte array for end message
     */
    byte[] endMessageBytes();

    /**
     * Custom check of the currently buffered bytes.
     *
     * @param bytes Currently received bytes
     * @return MessageCheckResult determines the outcome and follow up action
     */
    MessageCheckResult customMessageCheck(final List<Byte> bytes);

    /**
     * Values returned by (implementations of) custom message checkers.
     */
    enum MessageCheckResult
    {
        /**
         * Buffered data is a complete message
         */
        VALID_MESSAGE,
        /**
         * Buffer more data and check again
         */
        MESSAGE_NOT_READY,
        /**
         * Buffered data is not a valid message. Dispose data and start again.
         */
        INVALID_MESSAGE;

        /**
         * Converts a MessageCheckResult to a value understood by {@link BluetoothBufferedReader}
         *
         * @return value understood by {@link BluetoothBufferedReader}
         */
        public BluetoothBufferedReader.BufferActionResult toBufferActionResult()
        {
            // Maps each check result to the buffer action with the same meaning, so custom checks
            // drive the reader directly.
            switch (this)
            {
                case VALID_MESSAGE:
                    return BluetoothBufferedReader.BufferActionResult.READY_FOR_MESSAGE;

                case MESSAGE_NOT_READY:
                    return BluetoothBufferedReader.BufferActionResult.CONTINUE_BUFFERING;

                case INVALID_MESSAGE:
                    return BluetoothBufferedReader.BufferActionResult.REJECT_BUFFER;
            }

            // Unreachable for the current constants; rejecting the buffer is the fallback if a new
            // constant lacks a case.
            return BluetoothBufferedReader.BufferActionResult.REJECT_BUFFER;
        }
    }
}
