/*
 * Parses a live torque reading that starts with "RE:D:" into a TorqueResultResponse holding torque
 * and angle. It passes the result to the receiver set through setResultReceiver. consume strips
 * the prefix via getBody, splits the rest on commas and converts only the first two fields to
 * floats, ignoring any further fields. Input it cannot read throws instead of calling back, so a
 * failed parse is reported only by the exception.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers;

import uk.co.elririx.cpbluetoothandroid.StringHelper;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueResultResponse;
import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;

public class TorqueResultResponseParser implements ITorqueWrenchMessageConsumer<TorqueResultResponse> {

    private ITorqueWrenchMessageConsumer.ParsedMessageReceiver<TorqueResultResponse> m_receiver;

    private static final String MESSAGE_START = "RE:D:";

    @Override
    public void consume(String input) throws Throwable {

        String body = getBody(input).trim();
        if(body.isEmpty())
            throw new NoBodyException();

        // E.g. "RE:D: 12.5, 0.3" gives torque 12.5 and angle 0.3; a missing angle becomes 0.
        // Non-numeric text throws NumberFormatException.
        String[] payloadElements = body.split(",");

        // A body made only of commas, such as ",,", splits to zero elements because split drops
        // trailing empty strings.
        if(payloadElements.length == 0)
            throw new NoBodyException();

        String torque = payloadElements[0].trim();
        String angle = null;
        if(payloadElements.length > 1)
            angle = payloadElements[1].trim();

        float torqueFloat = Float.parseFloat(torque);
        float angleFloat = (angle == null ? 0 : Float.parseFloat(angle));

        TorqueResultResponse result = new TorqueResultResponse(torqueFloat, angleFloat);

        if (m_receiver != null) {
            BluetoothLogger.GetInstance().debug("TorqueResultResponseParser", "Successfully parsed message "+input);
            m_receiver.received(result);
        }
    }

    @Override
    public void setResultReceiver(ParsedMessageReceiver<TorqueResultResponse> receiver)
    {
        m_receiver = receiver;
    }

    private String getBody(String input)
    {
        // Input without the prefix gives an empty body, which consume turns into NoBodyException.
        if (input.startsWith(MESSAGE_START))
        {
            return StringHelper.removeStart(MESSAGE_START, input);
        }

        return "";
    }
}
