/*
 * Checks the initial read reply. Only "OK:2" is accepted, ignoring case and surrounding
 * whitespace, and it is logged at debug level; anything else throws MessageParseException. No
 * result object is produced, and setResultReceiver always throws, so callers must not register a
 * receiver.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.OkResponse;
import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;

public class ReadInitialResponseParser implements ITorqueWrenchMessageConsumer<OkResponse>
{
    public void consume(final String message) throws Throwable
    {
        String trimmedMessage = message.trim();
        if (trimmedMessage.equalsIgnoreCase("OK:2"))
        {
            BluetoothLogger.GetInstance().debug("ReadInitialResponseParser", "Successfully parsed message " + message);
        }
        else
        {
            throw new MessageParseException("Message not valid");
        }
    }

    public void setResultReceiver(final ParsedMessageReceiver<OkResponse> parsedMessageReceiver)
    {
        throw new RuntimeException("Not implemented");
    }
}
