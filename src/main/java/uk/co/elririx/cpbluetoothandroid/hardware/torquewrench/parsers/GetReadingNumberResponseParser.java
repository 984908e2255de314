/*
 * Parses a reply made of a prefix, a colon and two comma-separated integers into a
 * GetReadingNumberResponse holding the current reading code and the last reading number.
 * setResultReceiver must run before consume, because the receiver field is dereferenced without a
 * null check.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.GetReadingNumberResponse;

public class GetReadingNumberResponseParser implements ITorqueWrenchMessageConsumer<GetReadingNumberResponse>
{
    private ParsedMessageReceiver<GetReadingNumberResponse> m_parsedMessageReceiver;
    public void consume(final String message) throws Throwable
    {
        String[] byColon = message.trim().split(":");
        if (byColon.length < 2)
        {
            throw new NoBodyException();
        }

        // Only the text between the first and second colon is read, so "OK:3,17" gives code 3 and
        // last number 17.
        String[] byComma = byColon[1].split(",");
        if (byComma.length < 2)
        {
            throw new BodyParseException(message);
        }

        String readingCode = byComma[0];
        String lastNumberString = byComma[1];
        // Integer.parseInt does not trim, so a body like "3, 17" throws NumberFormatException on "
        // 17".
        int currentReadingCode = Integer.parseInt(readingCode);
        int lastReadingNumber = Integer.parseInt(lastNumberString);

        GetReadingNumberResponse readingNumberResponse = new GetReadingNumberResponse(currentReadingCode, lastReadingNumber);
        m_parsedMessageReceiver.received(readingNumberResponse);
    }

    public void setResultReceiver(ParsedMessageReceiver<GetReadingNumberResponse> parsedMessageReceiver)
    {
        m_parsedMessageReceiver = parsedMessageReceiver;
    }
}
